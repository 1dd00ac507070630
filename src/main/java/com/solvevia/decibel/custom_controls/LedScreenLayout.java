/*
 * Frames the LED readout area. The frame bitmap is loaded and sliced once in the constructor, and
 * every onDraw stretches it over the layout's current size with SPScale9ImageView's nine-slice
 * drawing.
 */
package com.solvevia.decibel.custom_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

import com.solvevia.decibel10pro.R;

/**
 * The LED screen box: a RelativeLayout that paints the led_screen_hole_ninepatch frame nine-sliced
 * behind its children.
 */
public class LedScreenLayout extends RelativeLayout {

    private final Bitmap frameBitmap;
    private final int[] insets;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LedScreenLayout(Context context) {
        super(context);
        // The cast requires the resource to decode as a plain bitmap drawable.
        frameBitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.led_screen_hole_ninepatch)).getBitmap();
        insets = SPScale9ImageView.sliceInsets(frameBitmap);
        // A layout skips onDraw by default; without this line the frame would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // View.draw runs onDraw before dispatchDraw, so the frame lies under the children.
        SPScale9ImageView.drawScale9(canvas, frameBitmap, insets, getWidth(), getHeight(), paint);
    }
}
