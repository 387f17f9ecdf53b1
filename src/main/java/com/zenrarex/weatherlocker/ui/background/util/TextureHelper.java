package com.zenrarex.weatherlocker.ui.background.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenrarex.weatherlocker.util.LogUtils;

/**
 * Loads images into OpenGL ES 2.0 textures; call on the GL thread. Each loadTexture returns the
 * new texture's handle, or 0 when GL gives no texture object.
 * <p>
 * With mipmap set (the wallpaper's blur mode) the texture holds a smaller mip level of the image,
 * each side divided by MIPMAP_SCALE; drawn at full size with linear filtering it shows blurred.
 * A real mip chain is not built: images are rarely power-of-two sized, and ES 2.0 allows no
 * mipmaps on such textures.
 */
public final class TextureHelper {
    private static final String TAG = LogUtils.makeLogTag(TextureHelper.class);

    private static final int MIPMAP_SCALE = 8;

    private TextureHelper() {
    }

    /**
     * @throws IllegalArgumentException when the resource cannot be decoded
     */
    public static int loadTexture(Context context, int resourceId, boolean mipmap) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId,
                options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Resource " + resourceId + " could not be decoded");
        }
        final int texture = loadTexture(context, bitmap, mipmap);
        bitmap.recycle();
        return texture;
    }

    /**
     * @throws IllegalArgumentException when the file cannot be decoded
     */
    public static int loadTexture(Context context, String filePath, boolean mipmap) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("File " + filePath + " could not be decoded");
        }
        final int texture = loadTexture(context, bitmap, mipmap);
        bitmap.recycle();
        return texture;
    }

    /**
     * The bitmap stays the caller's; it is not recycled here.
     *
     * @throws IllegalArgumentException when the bitmap is null or recycled
     */
    public static int loadTexture(Context context, Bitmap bitmap, boolean mipmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("No bitmap to load: " + bitmap);
        }

        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        if (textureObjectIds[0] == 0) {
            LogUtils.LOGE(TAG, "Could not generate a new OpenGL texture object");
            return 0;
        }

        Bitmap source = bitmap;
        if (mipmap) {
            source = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, bitmap.getWidth() / MIPMAP_SCALE),
                    Math.max(1, bitmap.getHeight() / MIPMAP_SCALE), true);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        // Non-power-of-two textures need clamped edges in ES 2.0
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (source != bitmap) {
            source.recycle();
        }
        return textureObjectIds[0];
    }
}
