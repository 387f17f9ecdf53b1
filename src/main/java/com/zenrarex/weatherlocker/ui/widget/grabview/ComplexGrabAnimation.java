/*
 * Runs the grab view's animations for the highest complexity level. onStart builds endless
 * rotations for the handle and for each outer ring without starting them. onGrabbed restarts those
 * rotations, pops the rings in, spreads the targets outward and darkens the black overlay.
 * onRelease cancels the rotations and pulls everything back, either animated or at once. Views are
 * reached through a weak reference set in onCreate, and onGrabbed relies on onStart having built
 * the animators; onStop cancels them and drops them.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class ComplexGrabAnimation extends GrabAnimation {

	private static final String TAG = LogUtils.makeLogTag(ComplexGrabAnimation.class);
	/**
	 * Length of one sweep of the handle; with REVERSE repeat mode a full swing out and back takes
	 * 6000 ms.
	 */
	private static final int UNLOCK_BUTTON_ROTATE_DURATION = 3000;
	private static final int EXPAND_DURATION = 100;
	/**
	 * Held weakly so the animation does not keep the view alive; every use checks get() for null
	 * and skips view work if it is gone.
	 */
	private WeakReference<GrabView> mGrabView;
	private ValueAnimator mRotateHandleAnimator;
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
		LogUtils.LOGD(TAG, "onGrabbed()");

		// Cancelling first makes a grab during a running rotation restart it from angle 0 instead
		// of being ignored.
		mRotateHandleAnimator.cancel();
		mRotateHandleAnimator.start();

		for (ValueAnimator animator : mRotateRingAnimators) {
			animator.cancel();
			animator.start();
		}

		GrabView grabView = mGrabView.get();

		if (grabView != null) {
			fadeInScaleUp(grabView.mOuterRingViews);

			spreadOptions(grabView.mTargetList);

			// Always starts from fully transparent and rises to 0.7 over 100 ms.
			ObjectAnimator blackViewAlphaAnimator = ObjectAnimator.ofFloat(
					grabView.mBlackView, "alpha",
					0.0F, BLACK_VIEW_ALPHA_END).setDuration(EXPAND_DURATION);
			blackViewAlphaAnimator.start();
		}
	}

	@Override
	public void onRelease(boolean isAnimate) {
		LogUtils.LOGD(TAG, "onRelease(" + isAnimate + ")");

		// Null checks let release arrive before onStart or after onStop without touching the
		// animators.
		if (mRotateHandleAnimator != null) {
			mRotateHandleAnimator.cancel();
		}

		if (mRotateRingAnimators != null) {
			for (ValueAnimator animator : mRotateRingAnimators) {
				animator.cancel();
			}
		}

		GrabView grabView = mGrabView.get();

		if (grabView != null) {
			if (isAnimate) {
				fadeOutScaleDown(grabView.mOuterRingViews);

				compressOptions(grabView.mTargetList);

				// Fades from the current alpha down to transparent
				ObjectAnimator blackViewAlphaAnimator = ObjectAnimator.ofFloat(
						grabView.mBlackView, "alpha",
						0.0F).setDuration(EXPAND_DURATION);
				blackViewAlphaAnimator.start();
			} else {
				// Without animation every property is snapped to its retracted value: overlay and
				// targets hidden and at zero offset, rings scaled to nothing.
				ViewHelper.setAlpha(grabView.mBlackView, 0.0F);

				for (Target target : grabView.mTargetList) {
					ImageView image = target.getImageView();
					ViewHelper.setTranslationX(image, 0.0F);
					ViewHelper.setTranslationY(image, 0.0F);
					ViewHelper.setAlpha(image, 0.0F);
				}

				for (ImageView image : grabView.mOuterRingViews) {
					ViewHelper.setScaleX(image, 0.0F);
					ViewHelper.setScaleY(image, 0.0F);
					ViewHelper.setAlpha(image, 0.0F);
				}
			}
		}
	}

	@Override
	public void onStart() {
		LogUtils.LOGD(TAG, "onStart()");

		GrabView grabView = mGrabView.get();
		if (grabView != null) {
			// Handle turns 0 to 360 degrees; with REVERSE mode it then turns back 360 to 0, easing
			// at both ends of each sweep.
			mRotateHandleAnimator = ObjectAnimator.ofFloat(grabView.mHandleView,
					"rotation", 0.0F,
					CYCLING_ROTATION_END);
			mRotateHandleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mRotateHandleAnimator.setDuration(UNLOCK_BUTTON_ROTATE_DURATION);
			mRotateHandleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			mRotateHandleAnimator.setRepeatMode(ObjectAnimator.REVERSE);

			ObjectAnimator[] animators = new ObjectAnimator[grabView.mOuterRingViews.length];
			// mOuterRingPeriods is read by the same index, so it needs at least as many entries as
			// mOuterRingViews.
			for (int i = 0; i < grabView.mOuterRingViews.length; i++) {
				animators[i] = ObjectAnimator.ofFloat(grabView.mOuterRingViews[i],
						"rotation",
						0.0F, CYCLING_ROTATION_END);
				animators[i].setDuration(grabView.mOuterRingPeriods[i]);
				// Default RESTART mode with 0 and 360 being the same angle gives a steady spin in
				// one direction with no visible jump.
				animators[i].setRepeatCount(ObjectAnimator.INFINITE);
			}

			// Stored but not started; only onGrabbed starts these.
			mRotateRingAnimators = animators;

			for (Target target : grabView.mTargetList) {
				target.getImageView().setBackgroundResource(R.drawable.btn_bg_target);
			}
		}

	}

	@Override
	public void onStop() {
		LogUtils.LOGD(TAG, "onStop()");

		if (mRotateHandleAnimator != null) {
			mRotateHandleAnimator.cancel();
			mRotateHandleAnimator = null;
		}

		if (mRotateRingAnimators != null) {
			// Each slot is cancelled and cleared before the array itself is dropped.
			for (int i = 0; i < mRotateRingAnimators.length; i++) {
				if (mRotateRingAnimators[i] != null) {
					mRotateRingAnimators[i].cancel();
					mRotateRingAnimators[i] = null;
				}
			}

			mRotateRingAnimators = null;
		}

	}
}
