/*
 * Static bitmap helpers that each return a new Bitmap or an array of insets. mirror and
 * flipVertical both go through the private flip, choosing a direction with the two constants at
 * the end of the class. applyAlpha draws the source at a fixed alpha onto a transparent copy. The
 * two inset methods scan an edge row and an edge column for pixels that are not fully zero.
 */
package com.solvevia.decibel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class ImageUtility {

    public static Bitmap mirror(Bitmap source) {
        return flip(source, FLIP_HORIZONTAL);
    }

    public static Bitmap applyAlpha(Bitmap source, int alpha) {
        // alpha is a Paint alpha from 0 to 255. The new bitmap is cleared to fully transparent
        // before the source is drawn at the origin, so the result keeps the source's size.
        Bitmap bmpWithAlpha = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmpWithAlpha);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(source, 0f, 0f, paint);
        return bmpWithAlpha;
    }

    public static Bitmap flipVertical(Bitmap source) {
        return flip(source, FLIP_VERTICAL);
    }

    private static Bitmap flip(Bitmap source, int direction) {
        Matrix matrix = new Matrix();

        if (direction == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (direction == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            Log.i("ImageUtility", "Invalid flip type");
            // Only the two class constants reach this method from the public wrappers, so this
            // branch is hit only by new callers passing another value.
            return null;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // Insets from the first non-transparent pixels in the top row and the left column
    public static int[] getTopLeftInsets(Bitmap source) {
        // Index layout: 0 left, 1 top, 2 right, 3 bottom. Any nonzero ARGB value counts as a hit.
        // On a 10-wide row whose first hit is at x=3 and last at x=7, left=3-1=2 and
        // right=10-7-2=1. A hit at x=0 gives -1, and a scan with no hit leaves its slot at 0.
        int[] insets = new int[]{0, 0, 0, 0};

        for (int x = 0; x < source.getWidth(); x++) {
            int pixel = source.getPixel(x, 0);
            if (pixel != 0) {
                insets[0] = x - 1;
                break;
            }
        }

        for (int x = source.getWidth() - 1; x >= 0; x--) {
            int pixel = source.getPixel(x, 0);
            if (pixel != 0) {
                insets[2] = source.getWidth() - x - 2;
                break;
            }
        }

        for (int y = 0; y < source.getHeight(); y++) {
            int pixel = source.getPixel(0, y);
            if (pixel != 0) {
                insets[1] = y - 1;
                break;
            }
        }

        for (int y = source.getHeight() - 1; y >= 0; y--) {
            int pixel = source.getPixel(0, y);
            if (pixel != 0) {
                insets[3] = source.getHeight() - y - 2;
                break;
            }
        }

        return insets;
    }

    // Insets from the first non-transparent pixels in the bottom row and the right column
    public static int[] getBottomRightInsets(Bitmap source) {
        // Same index layout and arithmetic as getTopLeftInsets, except that the bottom row and the
        // rightmost column are scanned.
        int[] insets = new int[]{0, 0, 0, 0};

        for (int x = 0; x < source.getWidth(); x++) {
            int pixel = source.getPixel(x, source.getHeight() - 1);

            if (pixel != 0) {
                insets[0] = x - 1;
                break;
            }
        }

        for (int x = source.getWidth() - 1; x >= 0; x--) {
            int pixel = source.getPixel(x, source.getHeight() - 1);
            if (pixel != 0) {
                insets[2] = source.getWidth() - x - 2;
                break;
            }
        }

        for (int y = 0; y < source.getHeight(); y++) {
            int pixel = source.getPixel(source.getWidth() - 1, y);
            if (pixel != 0) {
                insets[1] = y - 1;
                break;
            }
        }

        for (int y = source.getHeight() - 1; y >= 0; y--) {
            int pixel = source.getPixel(source.getWidth() - 1, y);
            if (pixel != 0) {
                insets[3] = source.getHeight() - y - 2;
                break;
            }
        }

        return insets;
    }

    private final static int FLIP_VERTICAL = 1;
    private final static int FLIP_HORIZONTAL = 2;
}
