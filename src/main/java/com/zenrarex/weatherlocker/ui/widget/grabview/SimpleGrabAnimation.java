/*
 * Drives the grab view's visual states with short animations: onStart builds one endless rotation
 * animator per outer ring and gives each target its background, onGrabbed restarts those rotations
 * and fades rings, targets and the dark overlay in, onRelease stops the rotations and either fades
 * everything out or hides it at once, and onStop cancels and drops the animators. The grab view is
 * read through a weak reference set in onCreate, so onCreate must come first, because onStart,
 * onGrabbed and onRelease all dereference it. Once the view is collected, those callbacks leave
 * the views alone.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import android.widget.ImageView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class SimpleGrabAnimation extends GrabAnimation {

    private static final String TAG = LogUtils.makeLogTag(SimpleGrabAnimation.class);

    private static final int EXPAND_DURATION = 100;
    private static final int UNLOCK_BUTTON_ROTATE_DURATION = 3000;

    /**
     * Weak, so this animation does not keep the view alive; after the reference clears, the
     * callbacks below skip all view work.
     */
    private WeakReference<GrabView> mGrabView;

    /**
     * Built in onStart, started in onGrabbed, cancelled in onRelease and cleared in onStop; it is
     * null before onStart and after onStop, which the null checks below rely on.
     */
    private ValueAnimator[] mRotateRingAnimators;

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

        if (mRotateRingAnimators != null) {
            for (ValueAnimator animator : mRotateRingAnimators) {
                // Cancel then start restarts each ring at rotation 0 instead of continuing a
                // running cycle; if onStart has not built the animators, the rings stay still.
                animator.cancel();
                animator.start();
            }
        }

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            // Scale is reset to 1 because a release without animation leaves the rings at scale 0.
            for (ImageView imageView : grabView.mOuterRingViews) {
                ViewHelper.setScaleX(imageView, 1);
                ViewHelper.setScaleY(imageView, 1);

                // Starts from 0 whatever the current alpha, so on a regrab each ring snaps to
                // transparent before fading in over EXPAND_DURATION (100 ms).
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
                alphaAnimator.setDuration(EXPAND_DURATION);
                alphaAnimator.start();
            }

            for (Target target : grabView.mTargetList) {
                ImageView imageView = target.getImageView();

                // Targets move out to their circle positions here. A release without animation
                // pulls them back to 0,0.
                ViewHelper.setTranslationX(imageView, target.getPositionX());
                ViewHelper.setTranslationY(imageView, target.getPositionY());

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
                alphaAnimator.setDuration(EXPAND_DURATION);
                alphaAnimator.start();
            }

            // The dark overlay fades to BLACK_VIEW_ALPHA_END from GrabAnimation rather than to 1,
            // on the same 100 ms timing as rings and targets.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(grabView.mBlackView, "alpha", 0, BLACK_VIEW_ALPHA_END);
            alphaAnimator.setDuration(EXPAND_DURATION);
            alphaAnimator.start();
        }
    }

    @Override
    public void onRelease(boolean isAnimate) {
        LogUtils.LOGV(TAG, "onRelease(" + isAnimate + ")");

        if (mRotateRingAnimators != null) {
            for (ValueAnimator animator : mRotateRingAnimators) {
                // Cancelled, not ended, so each ring keeps whatever angle it reached until the
                // next grab restarts it at 0.
                animator.cancel();
            }
        }

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            // An animated release fades each view from its current alpha, so an unfinished
            // fade-in does not jump to full before fading out. A release without animation hides
            // everything at once.
            if (isAnimate) {
                for (ImageView imageView : grabView.mOuterRingViews) {
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", ViewHelper.getAlpha(imageView), 0);
                    alphaAnimator.setDuration(EXPAND_DURATION);
                    alphaAnimator.start();
                }

                for (Target target : grabView.mTargetList) {
                    ImageView imageView = target.getImageView();

                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", ViewHelper.getAlpha(imageView), 0);
                    alphaAnimator.setDuration(EXPAND_DURATION);
                    alphaAnimator.start();
                }

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(grabView.mBlackView, "alpha", ViewHelper.getAlpha(grabView.mBlackView), 0);
                alphaAnimator.setDuration(EXPAND_DURATION);
                alphaAnimator.start();
            } else {
                ViewHelper.setAlpha(grabView.mBlackView, 0);

                for (Target target : grabView.mTargetList) {
                    ImageView imageView = target.getImageView();

                    ViewHelper.setTranslationX(imageView, 0);
                    ViewHelper.setTranslationY(imageView, 0);
                    ViewHelper.setAlpha(imageView, 0);
                }

                for (ImageView imageView : grabView.mOuterRingViews) {
                    ViewHelper.setScaleX(imageView, 0);
                    ViewHelper.setScaleY(imageView, 0);
                    ViewHelper.setAlpha(imageView, 0);
                }

                // Only the immediate release raises the handle within its parent's child order;
                // the animated branch leaves that order unchanged.
                grabView.mHandleView.bringToFront();
            }
        }
    }

    @Override
    public void onStart() {
        LogUtils.LOGV(TAG, "onStart()");

        GrabView grabView = mGrabView.get();
        if (grabView != null) {
            // Rotation of outer ring images
            mRotateRingAnimators = new ObjectAnimator[grabView.mOuterRingViews.length];
            for (int i = 0; i < grabView.mOuterRingViews.length; i++) {
                mRotateRingAnimators[i] = ObjectAnimator.ofFloat(grabView.mOuterRingViews[i], "rotation", 0, CYCLING_ROTATION_END);
                // Durations pair with mOuterRingPeriods by index, so that array must be at least
                // as long as mOuterRingViews or this loop throws. The animators are only created
                // here; onGrabbed starts them.
                mRotateRingAnimators[i].setDuration(grabView.mOuterRingPeriods[i]);
                mRotateRingAnimators[i].setRepeatCount(ValueAnimator.INFINITE);
            }

            for (Target target : grabView.mTargetList) {
                // Targets get btn_bg_target here, while VoidGrabAnimation gives them
                // btn_bg_target_no_anim.
                target.getImageView().setBackgroundResource(R.drawable.btn_bg_target);
            }
        }
    }

    @Override
    public void onStop() {
        LogUtils.LOGV(TAG, "onStop()");

        if (mRotateRingAnimators != null) {
            for (int i = 0; i < mRotateRingAnimators.length; i++) {
                if (mRotateRingAnimators[i] != null) {
                    mRotateRingAnimators[i].cancel();
                    mRotateRingAnimators[i] = null;
                }
            }
            // With the array gone, later onGrabbed and onRelease calls skip rotation until onStart
            // builds new animators.
            mRotateRingAnimators = null;
        }
    }
}
