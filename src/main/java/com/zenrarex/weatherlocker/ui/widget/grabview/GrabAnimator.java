package com.zenrarex.weatherlocker.ui.widget.grabview;

import com.zenrarex.weatherlocker.util.LogUtils;

/**
 * Forwards grab and release events of a {@link GrabView} to the
 * {@link GrabAnimation} matching the configured complexity level.
 */
public class GrabAnimator{
	
	private static final String TAG = LogUtils.makeLogTag(GrabAnimator.class);
	
	private GrabView mGrabView;
	private GrabAnimation mAnimation;
	public static final String LOW = "LOW";
	public static final String MID = "MID";
	public static final String HIGH = "HIGH";

	public GrabAnimator(GrabView grabView) {
		mGrabView = grabView;
	}
	

	public void onGrabbed() {
		if(mGrabView == null) return;
		
		if(mAnimation != null){
			mAnimation.onGrabbed();
		}
	}


	public void onRelease(boolean isAnimate) {
		if(mGrabView == null) return;
		
		if(mAnimation != null){
			mAnimation.onRelease(isAnimate);
		}
	}

	/**
	 * Requires setAnimationComplexity to have run first; before that mAnimation is null.
	 */
	public void onStart() {
		mAnimation.onStart();
	}

	public void onStop() {
		mAnimation.onStop();
	}
	
	/**
	 * Replaces the current animation with the one for the given complexity level
	 * and starts it, unless the level is unchanged.
	 *
	 * @param configuration one of {@link #LOW}, {@link #MID} or {@link #HIGH}
	 */
	public void setAnimationComplexity(String configuration){
		if(mAnimation != null){
			String previousConfig = mAnimation.animationComplexity;
			
			// Configuration must not be null.
			if(configuration.equals(previousConfig)){
				LogUtils.LOGV(TAG, "Same animation configuration, ignore");
				return;
			}else{
				LogUtils.LOGV(TAG, previousConfig + " is changed to "+ configuration);
				// Stops the old animation before replacing it so its endlessly repeating animators
				// are cancelled.
				mAnimation.onStop();
				mAnimation.onDestroy();
			}
		}
		
		if(configuration.equals(LOW)){
			mAnimation = new VoidGrabAnimation();
		}else if(configuration.equals(HIGH)){
			mAnimation = new ComplexGrabAnimation();
		}else{ //mid
			mAnimation = new SimpleGrabAnimation();
		}
		
		// Recorded so the next call can compare against it.
		mAnimation.animationComplexity = configuration;
		mAnimation.onCreate(mGrabView);
		// Already started here, so callers need not call onStart after switching.
		mAnimation.onStart();
	}
}
