/*
 * Both values are fixed in the constructor and are only read back through the getters.
 * ResizeAnimation uses the flag to pick which dimension changes and the size to pick where it
 * stops.
 */
package com.privemex.camera;

/**
 * Layout facts of the camera preview that ResizeAnimation needs: whether the preview is laid out
 * vertically (so its height is animated, else its width) and the size to animate to.
 */
public class ImageParameters {

    private final boolean vertical;
    private final int targetSize;

    public ImageParameters(boolean vertical, int targetSize) {
        this.vertical = vertical;
        this.targetSize = targetSize;
    }

    public boolean isVertical() {
        return vertical;
    }

    public int getTargetSize() {
        return targetSize;
    }
}
