/*
 * Gives the grab view the same lifecycle callbacks as SimpleGrabAnimation but without animators.
 * onGrabbed sets the dark overlay, targets and outer rings straight to their shown state,
 * onRelease hides them by alpha alone, and onStart gives each target the btn_bg_target_no_anim
 * background. The grab view is held weakly and set in onCreate, which must run before the
 * callbacks that read it. Once the view is collected, they do nothing.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import android.widget.ImageView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class VoidGrabAnimation extends GrabAnimation {

    private static final String TAG = LogUtils.makeLogTag(VoidGrabAnimation.class);

    private static final int EXPAND_DURATION = 100;

    private WeakReference<GrabView> mGrabView;

    @Override
    public void onCreate(GrabView grabView) {
        LogUtils.LOGV(TAG, "onCreate(ImageView, ImageView[])");
        mGrabView = new WeakReference<GrabView>(grabView);
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGV(TAG, "onDestroy()");
    }

    @Override
    public void onGrabbed() {
        LogUtils.LOGV(TAG, "onGrabbed()");

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            // Jumps straight to the overlay's end alpha from GrabAnimation, with no fade.
            ViewHelper.setAlpha(grabView.mBlackView, BLACK_VIEW_ALPHA_END);

            for (Target target : grabView.mTargetList) {
                ImageView imageView = target.getImageView();

                // Translation and scale are set here as well as alpha, so the shown state does not
                // depend on what an earlier release left behind.
                ViewHelper.setTranslationX(imageView, target.getPositionX());
                ViewHelper.setTranslationY(imageView, target.getPositionY());
                ViewHelper.setAlpha(imageView, 1);
            }

            for (ImageView imageView : grabView.mOuterRingViews) {
                ViewHelper.setScaleX(imageView, 1);
                ViewHelper.setScaleY(imageView, 1);
                ViewHelper.setAlpha(imageView, 1);
            }
        }
    }

    @Override
    public void onRelease(boolean isAnimate) {
        LogUtils.LOGV(TAG, "onRelease(" + isAnimate + ")");

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            // Both kinds of release are handled alike. Only alpha is reset, and onGrabbed() sets
            // translation and scale again.
            ViewHelper.setAlpha(grabView.mBlackView, 0);

            for (Target target : grabView.mTargetList) {
                ImageView imageView = target.getImageView();
                ViewHelper.setAlpha(imageView, 0);
            }

            for (ImageView imageView : grabView.mOuterRingViews) {
                ViewHelper.setAlpha(imageView, 0);
            }
        }
    }

    @Override
    public void onStart() {
        LogUtils.LOGV(TAG, "onStart()");

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            for (Target target : grabView.mTargetList) {
                // No ring rotation is prepared here, so onStop has nothing to cancel.
                target.getImageView().setBackgroundResource(R.drawable.btn_bg_target_no_anim);
            }
        }
    }

    @Override
    public void onStop() {
        LogUtils.LOGV(TAG, "onStop()");
    }
}
