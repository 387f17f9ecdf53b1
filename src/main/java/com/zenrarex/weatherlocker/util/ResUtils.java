/*
 * Converts typed-array resources into plain Java arrays of resource IDs, integers, floats,
 * drawables or views; getResIdArray is the base that the drawable and view helpers build on. Each
 * method that obtains a TypedArray recycles it before returning, and entries that can't be read
 * fall back to 0 or 0.0f.
 */
package com.zenrarex.weatherlocker.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A set of utility methods for res folder.
 */
public final class ResUtils {
    private static final String TAG = LogUtils.makeLogTag(ResUtils.class);

    private ResUtils() {
    }

    public static Drawable[] getDrawableArray(final Context context, final int resId) {

        // Resolves the array resource to drawable IDs first, then loads each ID with the int[]
        // overload.
        return getDrawableArray(context, getResIdArray(context, resId));
    }

    public static Drawable[] getDrawableArray(final Context context, final int[] drawableList) {
        Drawable[] drawables = new Drawable[drawableList.length];
        for (int i = 0; i < drawableList.length; i++) {
            // Uses the theme-less getDrawable(int); an ID of 0 from getResIdArray throws
            // Resources.NotFoundException.
            drawables[i] = context.getResources().getDrawable(drawableList[i]);
        }

        return drawables;
    }

    public static float[] getFloatArray(final Context context, final int resId) {
        TypedArray imgs = context.getResources().obtainTypedArray(resId);
        int len = imgs.length();
        LogUtils.LOGV(TAG, "len => " + len);
        float[] values = new float[len];
        for (int i = 0; i < len; i++) {
            values[i] = imgs.getFloat(i, 0.0f);
        }
        // recycle() must come after all reads, because the TypedArray must not be used once it is
        // recycled.
        imgs.recycle();
        return values;
    }

    public static ImageView[] getImageViewArray(Activity activity, final int resId) {
        // Resources come from the application context but views come from the activity, so the IDs
        // must exist in its current layout; unmatched IDs leave null entries.
        int[] resIds = ResUtils.getResIdArray(activity.getApplicationContext(), resId);
        ImageView[] imageViewArray = new ImageView[resIds.length];

        for (int i = 0; i < resIds.length; i++) {
            imageViewArray[i] = (ImageView) activity.findViewById(resIds[i]);
        }

        return imageViewArray;
    }

    public static int[] getIntegerArray(final Context context, final int resId) {
        TypedArray imgs = context.getResources().obtainTypedArray(resId);
        int len = imgs.length();
        int[] values = new int[len];
        for (int i = 0; i < len; i++) {
            values[i] = imgs.getInteger(i, 0);
        }
        imgs.recycle();
        return values;
    }

    public static int[] getResIdArray(final Context context, final int resId) {
        TypedArray imgs = context.getResources().obtainTypedArray(resId);
        int len = imgs.length();
        int[] resIds = new int[len];
        for (int i = 0; i < len; i++) {
            // Entries that aren't resource references become 0.
            resIds[i] = imgs.getResourceId(i, 0);
        }
        imgs.recycle();
        return resIds;
    }
}
