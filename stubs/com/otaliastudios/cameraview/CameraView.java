// Stand-in: replaces CameraView 1.x's CameraView (com.otaliastudios:cameraview).
// No camera device is used: the view shows a plain dark fill, start() opens at once, and
// capturePicture() delivers a JPEG of a plain frame the view's size. Facing and flash keep their
// state only.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera preview view, declared in a layout. Listener calls arrive on the main thread.
 */
public class CameraView extends View {

    // Frame colours of the two cameras, so a switch shows.
    private static final int BACK_FRAME_COLOR = Color.rgb(40, 40, 40);
    private static final int FRONT_FRAME_COLOR = Color.rgb(30, 40, 60);

    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Opens the camera; listeners get onCameraOpened. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        invalidate();
        final CameraOptions options = new CameraOptions();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onCameraOpened(options);
                }
            }
        });
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        started = false;
        invalidate();
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    /** Takes a picture of the current frame; listeners get its JPEG bytes. Ignored while stopped. */
    public void capturePicture() {
        if (!started) {
            return;
        }
        final int color = frameColor();
        final Size size = getSnapshotSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(color);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                frame.recycle();
                byte[] bytes = jpeg.toByteArray();
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onPictureTaken(bytes);
                }
            }
        });
    }

    /** Switches between the back and front camera and returns the new facing. */
    public Facing toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        invalidate();
        return facing;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Flash getFlash() {
        return flash;
    }

    /** The size of the frames, which is the view's size (at least 1 x 1). */
    public Size getSnapshotSize() {
        return new Size(Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    private int frameColor() {
        return facing == Facing.FRONT ? FRONT_FRAME_COLOR : BACK_FRAME_COLOR;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(started ? frameColor() : Color.BLACK);
    }
}
