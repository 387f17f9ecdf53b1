/*
 * Intent service that records the stats timestamp in preferences for every intent it handles. The
 * work runs on the IntentService worker thread, one intent at a time.
 */
package com.zenrarex.weatherlocker.service;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.content.Intent;
import android.os.IBinder;

import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.db.OrmLiteBaseIntentService;
import com.zenrarex.weatherlocker.util.PrefUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ReportStatsService extends OrmLiteBaseIntentService<DatabaseHelper> {
	private static final String TAG = makeLogTag(ReportStatsService.class);

	public ReportStatsService() {
		super("ReportStatsService");
	}

	public ReportStatsService(String name) {
		super(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound, so binding returns no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		LOGV(TAG, "onCreate()");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		LOGI(TAG, "onHandleIntent(intent = " + intent + ")");

		try {
			// The broad catch logs any failure instead of letting it escape the worker thread.
			PrefUtils.updateStatsTimestamp(this);
		} catch (Exception e) {
			LOGE(TAG, "Failed to send report statistics", e);
		}
	}
}
