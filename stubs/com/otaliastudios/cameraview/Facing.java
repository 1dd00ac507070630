// Stand-in: replaces CameraView 1.x's Facing (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview;

/**
 * Which camera the view uses.
 */
public enum Facing {
    BACK,
    FRONT
}
