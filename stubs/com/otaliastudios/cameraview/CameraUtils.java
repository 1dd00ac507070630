// Stand-in: replaces CameraView 1.x's CameraUtils (com.otaliastudios:cameraview).
// Decodes with BitmapFactory; EXIF rotation is not applied (the stand-in camera writes none).
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

/**
 * Picture helpers.
 */
public class CameraUtils {

    /**
     * Receives a decoded picture; null when the bytes are not an image.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private CameraUtils() {
    }

    /**
     * Decodes source and scales it, keeping its aspect ratio, to fit within maxWidth x maxHeight.
     * The result reaches callback on the main thread.
     */
    public static void decodeBitmap(final byte[] source, final int maxWidth, final int maxHeight,
                                    final BitmapCallback callback) {
        // Decoding runs on the main thread here, whereas CameraView's CameraUtils decodes on a
        // worker thread and posts only the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapReady(decodeBitmap(source, maxWidth, maxHeight));
            }
        });
    }

    private static Bitmap decodeBitmap(byte[] source, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
