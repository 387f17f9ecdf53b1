/*
 * Reacts to boot, package-replaced and screen on/off broadcasts. At boot, or when this app's own
 * package is replaced, it starts ScreenService, and for a replace it runs the application's
 * upgrade step first. On screen off, or on screen on while the lock screen is not already in
 * front, it opens LockScreenActivity. It skips that step during a call, when the locker is
 * disabled, or when the top task is an alarm app.
 */
package com.zenrarex.weatherlocker.receiver;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.service.ScreenService;
import com.zenrarex.weatherlocker.ui.activity.LockScreenActivity;

public class ScreenReceiver extends BroadcastReceiver {
	private static final String TAG = makeLogTag(ScreenReceiver.class);

	public ScreenReceiver() {
	}

	/**
	 * Returns true only for a package-replaced broadcast whose data string contains this app's
	 * package name; a null action or null data gives false.
	 */
	private boolean isPackageUpdated(Intent i) {
		String action = i.getAction();
		String data = i.getDataString();

		return (action != null && data != null
				&& action.equals(Intent.ACTION_PACKAGE_REPLACED)
				&& data.contains("com.zenrarex.weatherlocker"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LOGI(TAG, "onReceive(" + context + ", " + intent + ") in " + this);

		String action = intent.getAction();
		WLApplication wlApp = (WLApplication) context.getApplicationContext();

		if (isPackageUpdated(intent)) {
			wlApp.upgrade();
		}

		// The package check runs again here, so a replaced package gets both the upgrade above and
		// a service restart.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || isPackageUpdated(intent)) {
			LOGI(TAG, "Restarting Screen Service...");
			context.startService(new Intent(context, ScreenService.class));
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)
				|| (action.equals(Intent.ACTION_SCREEN_ON) && !WLApplication.isLockScreenOnTop(context))) {
			if (!wlApp.isCallingState() && wlApp.isWeatherLockerEnabled()
					&& !WLApplication.isAlarmApp(context, WLApplication.getTopTaskName(context))) {
				LOGI(TAG, "Launch lockscreen...");
				wlApp.disableKeyguard();

				// The received broadcast intent is reused and pointed at the lock screen, so its
				// screen on/off action goes along to the activity.
				intent.setClass(context, LockScreenActivity.class);
				// NEW_TASK is needed because a receiver's context is not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeatherLocker WakeLock");
				// A partial wake lock with a one-second timeout keeps the CPU running briefly
				// while the activity starts, and it releases itself.
				wl.acquire(1000L);
			}
		}
	}

}
