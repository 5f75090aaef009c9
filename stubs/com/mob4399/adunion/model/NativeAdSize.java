package com.mob4399.adunion.model;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): the size of a native ad's
 * view, as layout params values.
 */
public class NativeAdSize {
    public final int width;
    public final int height;

    public NativeAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
