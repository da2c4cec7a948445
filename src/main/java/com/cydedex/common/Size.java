package com.cydedex.common;

/**
 * A width and height in pixels, such as a video stream's resolution.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
