/*
 * Live wallpaper that draws the background photos with an OpenGL renderer. Each engine loads the
 * image list for the stored photo type and renders continuously. A double tap toggles blur, and
 * five seconds later a delayed SET_BLURRED message forces blur back on. Horizontal scroll offsets
 * pan the image, and while a blur message is pending they push it back another five seconds.
 * Weather-update events from EventBus reshuffle the images on the GL thread. The engine registers
 * with the bus in onCreate, and in onDestroy it unregisters and releases the database helper.
 */
package com.zenrarex.weatherlocker.service;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.ui.background.BackgroundRenderer;
import com.zenrarex.weatherlocker.util.PrefUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Random;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class WLWallpaperService extends GLES20WallpaperService {
	private static final String TAG = makeLogTag(WLWallpaperService.class);

	/**
	 * Message code that the handler uses to force blur on.
	 */
	public static final int SET_BLURRED = 1;

	/**
	 * The engine created last, or the last one double-tapped; the handler applies blur to this
	 * engine's renderer.
	 */
	private WallpaperEngine mEngine;

	/**
	 * Handler tied to the looper of the thread that constructs the service, so delayed blur
	 * messages arrive there and not on the GL thread.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_BLURRED:
					mEngine.mRenderer.setBlurMode(true);
					break;
			}
		}
	};

	@Override
	public Engine onCreateEngine() {
		mEngine = new WallpaperEngine();
		return mEngine;
	}

	public class WallpaperEngine extends GLWallpaperService.GLEngine {
		BackgroundRenderer mRenderer;

		GestureDetector mGestureDetector;

		private DatabaseHelper mDatabaseHelper;

		/**
		 * Gets the OrmLite helper lazily. onDestroy calls releaseHelper only when the helper was
		 * actually obtained, which keeps the helper manager's reference count balanced.
		 */
		private DatabaseHelper getHelper() {
			if (mDatabaseHelper == null) {
				mDatabaseHelper =
						OpenHelperManager.getHelper(WLWallpaperService.this, DatabaseHelper.class);
			}
			return mDatabaseHelper;
		}

		private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Points the service at this engine, so the delayed blur reaches the renderer that
				// was tapped.
				mEngine = WallpaperEngine.this;
				// Runs the toggle on the GL render thread, where the renderer's state is used.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						mRenderer.toggleBlurMode();

						// Reset timer for the blur mode
						mHandler.removeMessages(SET_BLURRED);
						// Any earlier pending message is removed first, so only one blur is
						// scheduled, five seconds after the latest tap.
						mHandler.sendEmptyMessageDelayed(SET_BLURRED, 5000L);
					}
				});
				return true;
			}
		};

		public WallpaperEngine() {
			super();

			setEGLContextFactory(new ContextFactory());
			setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0));

			int photoType = PrefUtils.getPhotoType(WLWallpaperService.this);
			// Refreshes the application's image list for the current photo type before the
			// renderer takes it.
			getHelper().updateImageResources(photoType);

			mRenderer = new BackgroundRenderer(WLWallpaperService.this, true);
			// The renderer receives the application's own list, the same list that onEvent later
			// reshuffles.
			mRenderer.setImageResources(((WLApplication) getApplicationContext()).imageResources);

			setRenderer(mRenderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			LOGV(TAG, "onCreate(" + surfaceHolder + ")");

			mGestureDetector = new GestureDetector(WLWallpaperService.this, mGestureListener);
			setTouchEventsEnabled(true);

			// EventBus finds onEvent by its name; this registration is undone in onDestroy.
			EventBus.getDefault().register(this);
		}

		public void onDestroy() {
			super.onDestroy();
			LOGV(TAG, "onDestroy()");

			if (mDatabaseHelper != null) {
				OpenHelperManager.releaseHelper();
				mDatabaseHelper = null;
			}

			EventBus.getDefault().unregister(this);
		}

		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, //
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			LOGV(TAG, "onOffsetsChanged(" + xOffset + ", " + yOffset + ", "
					+ xOffsetStep + ", " + yOffsetStep + ", "
					+ xPixelOffset + ", " + yPixelOffset);

			// Only restarts a timer that is already pending, so scrolling delays the return to
			// blur but never starts one.
			if (mHandler.hasMessages(SET_BLURRED)) {
				mHandler.removeMessages(SET_BLURRED);
				mHandler.sendEmptyMessageDelayed(SET_BLURRED, 5000L);
			}
			// Only the horizontal offset is used; the vertical values are just logged.
			mRenderer.setOffsetX(xOffset);
		}

		/**
		 * EventBus calls this on the posting thread by default, so the renderer work is queued
		 * onto the GL thread.
		 */
		public void onEvent(WeatherUpdateService.WeatherUpdatedEvent event) {
            LOGV(TAG, "onEvent(" + event + ")");

            // Skips the event if no renderer exists yet.
            if (mRenderer == null) {
                return;
            }

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    WLApplication application = (WLApplication) getApplicationContext();
                    // With a missing or empty list, the renderer keeps its current images.
                    if (application.imageResources == null
                            || application.imageResources.size() == 0) {
                        return;
                    }

                    // Shuffles the shared application list in place with a time-based seed, so
                    // each weather update shows the photos in a new order.
                    Collections.shuffle(application.imageResources,
                            new Random(System.nanoTime()));
                    mRenderer.setImageResources(application.imageResources);
                    mRenderer.invalidateResources();
                }
            });
        }

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			LOGV(TAG, "onSurfaceChanged(" + holder + ", " + format + ", "
					+ width + ", " + height + ")");
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			LOGV(TAG, "onSurfaceCreated(" + holder + ")");
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);

			// Passes touches to the detector so double taps reach the gesture listener.
			mGestureDetector.onTouchEvent(event);
		}
	}
}
