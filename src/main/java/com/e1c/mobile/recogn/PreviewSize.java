package com.e1c.mobile.recogn;

/**
 * The size of the box that preview contours are given in.
 */
public final class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int width, int height, int i) {
        this.width = width;
        this.height = height;
    }
}
