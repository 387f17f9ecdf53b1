package com.zenrarex.weatherlocker.ui.widget;

/**
 * Receives the scroll changes of an {@link ObservableScrollView}.
 */
public interface OnScrolledListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
