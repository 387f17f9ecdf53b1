package com.zenrarex.weatherlocker.ui.background.objects;

/**
 * Small square quad for the 64x64 frame-rate bitmap, at -1..-0.75 in X and 0.75..1 in Y. Both
 * lie inside the projection whatever the surface's shape. No GL calls until bindData().
 */
public class FPS extends Background {

    public FPS() {
        setQuad(-1f, -.75f, .75f, 1f);
    }
}
