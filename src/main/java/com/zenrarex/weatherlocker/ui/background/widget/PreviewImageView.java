/*
 * Draws one bitmap from an ImageResource stretched over the whole view. It uses a source rectangle
 * whose shape follows the view's aspect ratio, starting from the image's top-left corner.
 * setImageResource stores the resource and loads it at once if the view has been measured.
 * Otherwise loading waits for onDraw, which runs applyImageResource on every draw while a resource
 * is set. hide and show only switch visibility.
 */
package com.zenrarex.weatherlocker.ui.background.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenrarex.weatherlocker.ui.background.ImageResource;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

public class PreviewImageView extends View {

    private static final String TAG = makeLogTag(PreviewImageView.class);

    private Bitmap mBitmap;
    private int mDrawableHeight;
    private int mDrawableWidth;
    private Paint mPaint;

    private ImageResource mImageResource;
    /**
     * The resource's ratio. It is used only as an extra divisor for normalized resources.
     */
    private float mRatio;

    @SuppressWarnings("unused")
    public PreviewImageView(Context context) {
        super(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Loads the bitmap and sizes the crop. The height is the resource's full height, and the width
     * is chosen so the crop has the view's aspect ratio. For example, a 1080x1920 view and a
     * resource height of 1600 give 1080*1600/1920 = 900. getHeight() must be non-zero.
     */
    private void applyImageResource() {
        try {
            mBitmap = mImageResource.loadBitmap(false);
        } catch (OutOfMemoryError e) {
            mBitmap = null;
        }

        mDrawableHeight = mImageResource.height;
        mRatio = mImageResource.ratio;

        // Float division by the ratio. With the same numbers and a ratio of 2, this gives
        // 1080*1600/2.0/1920 = 450.
        if (mImageResource.normalized) {
            // Consider height only
            mDrawableWidth = (int) (getWidth() *
                    mImageResource.height / mRatio / getHeight());
        } else {
            mDrawableWidth = (getWidth() * mImageResource.height / getHeight());
        }

        LOGV(TAG, "mDrawableHeight => " + mDrawableHeight);
        LOGV(TAG, "mDrawableWidth => " + mDrawableWidth);
    }

    public void hide() {
        LOGI(TAG, "Hiding PreviewImage...");
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This covers a resource that was set before layout. The bitmap is loaded again on each
        // draw.
        if (mImageResource != null) {
            applyImageResource();
        }

        if (mBitmap != null) {
            // The crop starts at the top-left corner of the bitmap, and dst scales it to fill the
            // view.
            Rect src = new Rect(0, 0, mDrawableWidth, mDrawableHeight);
            Rect dst = new Rect(0, 0, getWidth(), getHeight());

            canvas.drawBitmap(mBitmap, src, dst, mPaint);
        }
    }

    public void setImageResource(ImageResource resource) {
        LOGV(TAG, "setImageResource(" + resource + ") with getHeight() => "
                + getHeight() + ", getWidth() => " + getWidth());

        mImageResource = resource;

        // Means, this view has not been measured
        if ((getHeight() == 0) || (getWidth() == 0)) { return; }

        applyImageResource();
        invalidate();

        // The view becomes visible only after a load made with a measured size.
        setVisibility(View.VISIBLE);
    }

    public void show() {
        LOGI(TAG, "Showing PreviewImage...");
        setVisibility(View.VISIBLE);
    }
}
