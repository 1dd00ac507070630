/*
 * Turns a raw nine-patch bitmap into a stretched frame. sliceInsets reads the fixed corner sizes
 * from the marker pixels, and drawScale9 splits both the bitmap and the target area into a 3 by 3
 * grid from those sizes. Corner cells keep their pixel size, so the insets are applied unscaled in
 * view pixels.
 */
package com.solvevia.decibel.custom_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.solvevia.decibel.utils.ImageUtility;

/**
 * Draws a bitmap nine-sliced over the whole view: corners kept, edges and centre stretched.
 * LedScreenLayout paints its frame with the same drawScale9.
 */
public class SPScale9ImageView extends View {

    private Bitmap bitmap = null;
    /**
     * Recomputed whenever the bitmap changes, so drawing never rescans the markers.
     */
    private int[] insets = null;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SPScale9ImageView(Context context) {
        super(context);
    }

    public SPScale9ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        insets = sliceInsets(bitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            drawScale9(canvas, bitmap, insets, getWidth(), getHeight(), paint);
        }
    }

    /**
     * The bitmaps are raw nine-patches: a one-pixel border whose marked run in the top row and
     * the left column is the stretchable part. Returns the fixed parts left, top, right and bottom
     * of that run, inside the border. A side without markers keeps nothing fixed.
     */
    static int[] sliceInsets(Bitmap bitmap) {
        int[] insets = ImageUtility.getTopLeftInsets(bitmap);
        for (int i = 0; i < insets.length; i++) {
            // Any negative value becomes 0, which leaves that side with no fixed part.
            insets[i] = Math.max(0, insets[i]);
        }
        return insets;
    }

    /**
     * insets must hold at least left, top, right and bottom. Take a 22 by 22 bitmap, insets of 5
     * and a 100 by 50 view: srcX is 1, 6, 16, 21, dstX is 0, 5, 95, 100 and dstY is 0, 5, 45, 50.
     * Each 5-pixel corner is copied as is, and the 10 by 10 centre is stretched to 90 by 40.
     */
    static void drawScale9(Canvas canvas, Bitmap bitmap, int[] insets, int width, int height, Paint paint) {
        // Slice edges in the bitmap, inside its marker border, and in the view.
        int[] srcX = {1, 1 + insets[0], bitmap.getWidth() - 1 - insets[2], bitmap.getWidth() - 1};
        int[] srcY = {1, 1 + insets[1], bitmap.getHeight() - 1 - insets[3], bitmap.getHeight() - 1};
        int[] dstX = {0, insets[0], width - insets[2], width};
        int[] dstY = {0, insets[1], height - insets[3], height};
        Rect src = new Rect();
        Rect dst = new Rect();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                src.set(srcX[column], srcY[row], srcX[column + 1], srcY[row + 1]);
                dst.set(dstX[column], dstY[row], dstX[column + 1], dstY[row + 1]);
                // Skips the empty cells of a zero inset. It also skips the middle cells when the
                // view is narrower or lower than the two fixed parts together, since those cells
                // come out inside out.
                if (!src.isEmpty() && !dst.isEmpty()) {
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }
        }
    }
}
