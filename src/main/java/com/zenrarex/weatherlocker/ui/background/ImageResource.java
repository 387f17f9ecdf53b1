/*
 * Base for images shown by the background renderer. Subclasses fill width, height, ratio and
 * normalized, and implement decoding to a Bitmap or an OpenGL texture handle. The renderer reads
 * ratio for layout and author for display.
 */
package com.zenrarex.weatherlocker.ui.background;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Definition for image resource
 */
public abstract class ImageResource {
    public String author;
    protected Context context;
    public float ratio;
    public String title;

    public boolean normalized;
    public int height;
    public int width;

    public ImageResource(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public ImageResource(Context context, String title, String author) {
        this(context, title);
        this.author = author;
    }

    public abstract Bitmap loadBitmap(boolean mipmap);

    public abstract int loadTexture(boolean mipmap);
}
