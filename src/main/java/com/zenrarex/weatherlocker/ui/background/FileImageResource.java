/*
 * Supplies an ImageResource from an image file path, which also serves as its title. The
 * constructor reads only the file's bounds for width, height and ratio, as the drawable-backed
 * variant does. loadBitmap and loadTexture decode the whole file on each call.
 */
package com.zenrarex.weatherlocker.ui.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrarex.weatherlocker.ui.background.util.TextureHelper;
import com.zenrarex.weatherlocker.util.LogUtils;

public class FileImageResource extends ImageResource {
    private static final String TAG = LogUtils.makeLogTag(FileImageResource.class);
    private String mFilePath;

    public FileImageResource(Context context, String filePath, String author, float ratio) {
        super(context, filePath, author);
        mFilePath = filePath;
        LogUtils.LOGV(TAG, "ratio = " + ratio);
        // only decode the bounds, not the whole bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath, options);
        height = options.outHeight;
        width = options.outWidth;
        // Ratios up to 0.0001 count as absent, so the bounds decide: a 1200x1600 file gives 0.75
        // with normalized false. Any larger ratio is used as given, with normalized true.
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
        return BitmapFactory.decodeFile(mFilePath, options);
    }

    @Override
    public int loadTexture(boolean mipmap) {
        long start = System.currentTimeMillis();
        // Returned unchanged as -1 when TextureHelper rejects the file with
        // IllegalArgumentException; the error is logged with the path.
        int result = -1;
        try {
            result = TextureHelper.loadTexture(context, mFilePath, mipmap);
            LogUtils.LOGV(TAG, "Loading texture(resId=" + mFilePath + ") ==> result: " + result
                    + " and ratio => " + ratio + " for " + (System.currentTimeMillis() - start)
                    + "ms");
        } catch (IllegalArgumentException ex) {
            LogUtils.LOGE(TAG, "Can't load texture of " + mFilePath, ex);
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mFilePath=" + mFilePath + ", author=" + author
                + ", ratio=" + ratio + "]";
    }
}
