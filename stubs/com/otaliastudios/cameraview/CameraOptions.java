// Stand-in: replaces CameraView 1.x's CameraOptions (com.otaliastudios:cameraview).
// The stand-in camera reports no capabilities; the app reads none.
package com.otaliastudios.cameraview;

/**
 * What the opened camera supports; handed to CameraListener.onCameraOpened.
 */
public class CameraOptions {

    CameraOptions() {
    }
}
