/*
 * Supplies an ImageResource from an app drawable id, whose decimal string becomes the title. The
 * constructor decodes only the bounds to get width, height and the aspect ratio. The full image is
 * decoded only when loadBitmap or loadTexture is called, the latter through TextureHelper.
 */
package com.zenrarex.weatherlocker.ui.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrarex.weatherlocker.ui.background.util.TextureHelper;
import com.zenrarex.weatherlocker.util.LogUtils;

public class AssetImageResource extends ImageResource {
    private static final String TAG = LogUtils.makeLogTag(AssetImageResource.class);
    private int mAssetResId;

    public AssetImageResource(Context context, int assetResId, String author, float ratio) {
        super(context, Integer.toString(assetResId), author);
        mAssetResId = assetResId;
        // only decode the bounds, not the whole bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), assetResId, options);
        height = options.outHeight;
        width = options.outWidth;
        LogUtils.LOGV(TAG, "ratio = " + ratio);
        // A ratio at or below 0.0001 means none was given. The ratio is then taken from the bounds
        // (1920x1080 gives 1.778) and normalized is false; otherwise the passed ratio is kept and
        // normalized is true.
        if (ratio <= .0001f) {
            this.ratio = (float) width / height;
            normalized = false;
        } else {
            this.ratio = ratio;
            normalized = true;
        }
    }

    @Override
    public Bitmap loadBitmap(boolean mipmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // no prescaling
        return BitmapFactory.decodeResource(context.getResources(), mAssetResId, options);
    }

    @Override
    public int loadTexture(boolean mipmap) {
        long start = System.currentTimeMillis();
        // Stays -1 if TextureHelper throws IllegalArgumentException, which is logged rather than
        // rethrown.
        int result = -1;
        try {
            result = TextureHelper.loadTexture(context, mAssetResId, mipmap);
            LogUtils.LOGV(TAG, "Loading texture(resId=" + mAssetResId + ") ==> result: " + result
                    + " and ratio => " + ratio + " for " + (System.currentTimeMillis() - start)
                    + "ms");
        } catch (IllegalArgumentException ex) {
            LogUtils.LOGE(TAG, "Can't load texture of given resource", ex);
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mAssetResId=" + mAssetResId + ", author=" + author
                + ", ratio=" + ratio + "]";
    }
}
