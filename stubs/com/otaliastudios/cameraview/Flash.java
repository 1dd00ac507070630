// Stand-in: replaces CameraView 1.x's Flash (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview;

/**
 * The flash mode for pictures.
 */
public enum Flash {
    OFF,
    ON,
    AUTO
}
