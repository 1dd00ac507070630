// Stand-in: replaces CameraView 1.x's CameraListener (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview;

/**
 * Receives the camera's events on the main thread; override the ones needed.
 */
public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onPictureTaken(byte[] jpeg) {
    }
}
