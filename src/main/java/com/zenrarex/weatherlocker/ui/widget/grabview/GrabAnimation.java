/*
 * Base for the grab view's animation strategies at each complexity level. Subclasses implement six
 * lifecycle callbacks and reuse shared helpers that run 100 ms animator sets per view: spreading
 * or pulling back targets, popping rings in or shrinking them out, and spinning views endlessly.
 * The owner tags each instance with the complexity string it was built for.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

public abstract class GrabAnimation {
	
	/**
	 * Private, so subclasses that need the same 100 ms declare their own copy.
	 */
	private static final int EXPAND_DURATION = 100;

	public static final float CYCLING_ROTATION_END = 360f;

	public static final float BLACK_VIEW_ALPHA_END = 0.7f;

	/**
	 * Starts from the current translation and alpha, so releasing during a spread retracts
	 * smoothly from wherever the target is instead of jumping.
	 */
	protected void compressOptions(List<Target> targetList) {
		for (Target target : targetList) {
			final ImageView image = target.getImageView();

			AnimatorSet set = new AnimatorSet();
			// play().with() makes all three property animators run together under the set's
			// duration.
			set.play(
					ObjectAnimator.ofFloat(image,
							"translationX",
							ViewHelper.getTranslationX(image), 0.0F)).with(
					ObjectAnimator.ofFloat(image,
							"translationY",
							ViewHelper.getTranslationY(image), 0.0F)).with(
					ObjectAnimator.ofFloat(image, "alpha",
							ViewHelper.getAlpha(image), 0.0F));

			set.setDuration(EXPAND_DURATION);
			set.start();
		}
	}
	
	/**
	 * The overshoot interpolator lets scale pass slightly above 1 before settling, giving the
	 * rings a pop.
	 */
	protected void fadeInScaleUp(ImageView[] views) {
		for (ImageView ringView : views) {
			AnimatorSet set = new AnimatorSet();
			set.play(
					ObjectAnimator.ofFloat(ringView,
							"scaleX", 0.0F,
							1.0F)).with(
					ObjectAnimator.ofFloat(ringView,
							"scaleY", 0.0F,
							1.0F)).with(
					ObjectAnimator.ofFloat(ringView,
							"alpha", 0.0F,
							1.0F));
			set.setDuration(EXPAND_DURATION);
			set.setInterpolator(new OvershootInterpolator());
			set.start();
		}
	}

	protected void fadeOutScaleDown(ImageView[] views) {
		for (ImageView ringView : views) {
			AnimatorSet set = new AnimatorSet();
			set.play(
					ObjectAnimator.ofFloat(ringView,
							"scaleX",
							ViewHelper.getScaleX(ringView), 0.0F)).with(
					ObjectAnimator.ofFloat(ringView,
							"scaleY",
							ViewHelper.getScaleY(ringView), 0.0F)).with(
					ObjectAnimator.ofFloat(ringView, "alpha",
							ViewHelper.getAlpha(ringView), 0.0F));
			set.setDuration(EXPAND_DURATION);
			set.start();
		}
	}


	public abstract void onCreate(GrabView grabView);
	public abstract void onDestroy();
	public abstract void onGrabbed();
	public abstract void onRelease(boolean isAnimate);
	public abstract void onStart();
	public abstract void onStop();

	/**
	 * Throws if the arrays differ in length; unlike ComplexGrabAnimation.onStart, these rotations
	 * are started at once and returned so the caller can cancel them.
	 */
	protected ObjectAnimator[] rotateEllipse(ImageView[] ellipseViews, int[] ellipsePeriods) {
		if (ellipseViews.length != ellipsePeriods.length) {
			throw new IllegalArgumentException(
					"the length of EllipseViews is different to the ones of EllipsePeriods");
		}

		ObjectAnimator[] animators = new ObjectAnimator[ellipseViews.length];
		for (int i = 0; i < ellipseViews.length; i++) {
			animators[i] = ObjectAnimator
					.ofFloat(ellipseViews[i], "rotation",
							0.0F, CYCLING_ROTATION_END);
			animators[i].setDuration(ellipsePeriods[i]);
			animators[i].setRepeatCount(ObjectAnimator.INFINITE);
			animators[i].start();
		}
		return animators;
	}

	protected void spreadOptions(List<Target> targetList) {
		for (Target target : targetList) {
			final ImageView image = target.getImageView();
			
			AnimatorSet set = new AnimatorSet();
			// Moves each target from its layout position (offset 0) out to its own position offset
			// while fading it in.
			set.play(
					ObjectAnimator.ofFloat(image,
							"translationX", 0.0F, target.getPositionX())).with(
					ObjectAnimator.ofFloat(image,
							"translationY", 0.0F, target.getPositionY())).with(
					ObjectAnimator.ofFloat(image, "alpha", 0.0F, 1.0F));

			set.setDuration(EXPAND_DURATION);
			set.setInterpolator(new OvershootInterpolator());
			set.start();
		}
	}

	/**
	 * Null until GrabAnimator.setAnimationComplexity assigns the level; a later call with an equal
	 * string leaves this instance in place.
	 */
	public String animationComplexity = null;
}
