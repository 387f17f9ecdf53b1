package com.zenrarex.weatherlocker.service;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zenrarex.weatherlocker.receiver.ScreenReceiver;

/**
 * Keeps ScreenReceiver registered for screen off and screen on while it runs. These broadcasts
 * reach only receivers registered at runtime, not ones declared in the manifest.
 */
public class ScreenService extends Service {
	private static final String TAG = makeLogTag(ScreenService.class);

	private ScreenReceiver mScreenReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOGI(TAG, "onCreate()");

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenReceiver = new ScreenReceiver();
		registerReceiver(mScreenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOGV(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LOGI(TAG, "onDestroy()");
		unregisterReceiver(mScreenReceiver);

		super.onDestroy();
	}
}
