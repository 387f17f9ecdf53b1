package com.zenrarex.weatherlocker.ui.widget;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of another AnimationDrawable once and calls {@link #onFinished()} when the last
 * frame has been shown for its duration. As with any one-shot AnimationDrawable, stop() followed by
 * start() plays it again from the first frame.
 */
public abstract class InteractiveAnimationDrawable extends AnimationDrawable {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            onFinished();
        }
    };

    public InteractiveAnimationDrawable(AnimationDrawable aniDrawable) {
        for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
            addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
        }
        setOneShot(true);
    }

    /**
     * Called on the main thread after the last frame of a run.
     */
    public abstract void onFinished();

    /**
     * Advances to the next frame. Once the last frame is up no further frame is scheduled, so the
     * end of the run is scheduled here instead.
     */
    @Override
    public void run() {
        super.run();
        int last = getNumberOfFrames() - 1;
        if (getCurrent() == getFrame(last)) {
            mHandler.removeCallbacks(mFinishRunnable);
            mHandler.postDelayed(mFinishRunnable, getDuration(last));
        }
    }

    @Override
    public void stop() {
        super.stop();
        mHandler.removeCallbacks(mFinishRunnable);
    }
}
