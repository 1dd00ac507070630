// Stand-in: replaces CameraView 1.x's Size (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview;

/**
 * A width and height in pixels.
 */
public class Size {

    private final int width;
    private final int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
