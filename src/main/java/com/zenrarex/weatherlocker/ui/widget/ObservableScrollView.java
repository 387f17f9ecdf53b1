/*
 * Passes each scroll position change on to an optional OnScrolledListener, so another view can
 * follow the scrolling.
 */
package com.zenrarex.weatherlocker.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to one listener.
 */
public class ObservableScrollView extends ScrollView {

    private OnScrolledListener mOnScrolledListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnScrolledListener(OnScrolledListener listener) {
        mOnScrolledListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs before the listener is told; l and t are the new x and y offsets,
        // oldl and oldt the previous ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrolledListener != null) {
            mOnScrolledListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
