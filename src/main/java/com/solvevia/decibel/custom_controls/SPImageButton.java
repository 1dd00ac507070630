/*
 * The bitmap decides both size and look. setBackgroundBitmap triggers a new layout, onMeasure asks
 * for half the bitmap's height, and onDraw copies the half that matches the pressed state into the
 * whole view. The icon only affects drawing.
 */
package com.solvevia.decibel.custom_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A button drawn from one bitmap that holds both states stacked: normal in the top half, pressed
 * in the bottom half. It measures to the bitmap's width and half its height, and draws an optional
 * icon centred over it. Clicks go through View's own listener.
 */
public class SPImageButton extends View {

    private Bitmap backgroundBitmap = null;
    private Bitmap iconBitmap = null;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every onDraw, so drawing allocates nothing.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    public SPImageButton(Context context) {
        super(context);
    }

    public SPImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // The measured size depends on the bitmap, so layout has to run again, not just a redraw.
        requestLayout();
        invalidate();
    }

    public void setIconBitmapId(int drawableId) {
        // The cast requires a plain bitmap drawable; the icon does not change the size, so a
        // redraw is enough.
        iconBitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), drawableId)).getBitmap();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (backgroundBitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize honours the parent's limits. A 120x80 bitmap asks for 120 by 40, is cut to
        // 100 under an at-most width of 100, and takes the given size under an exact spec.
        setMeasuredDimension(resolveSize(backgroundBitmap.getWidth(), widthMeasureSpec),
                resolveSize(backgroundBitmap.getHeight() / 2, heightMeasureSpec));
    }

    // The pressed state picks the half that onDraw shows.
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundBitmap != null) {
            int half = backgroundBitmap.getHeight() / 2;
            // The pressed state is set on touch only while the view is clickable, which setting a
            // click listener makes it.
            int top = isPressed() ? half : 0;
            // With an odd height, say 81, half is 40 and the last pixel row is never drawn.
            srcRect.set(0, top, backgroundBitmap.getWidth(), top + half);
            dstRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, paint);
        }
        if (iconBitmap != null) {
            // Halving as floats keeps the centre exact, e.g. (100 - 33) / 2f gives 33.5.
            canvas.drawBitmap(iconBitmap, (getWidth() - iconBitmap.getWidth()) / 2f,
                    (getHeight() - iconBitmap.getHeight()) / 2f, paint);
        }
    }
}
