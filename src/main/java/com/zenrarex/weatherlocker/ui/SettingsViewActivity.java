/*
 * Builds the view settings screen from the settings_view preference XML and listens for changes to
 * status bar, battery status and ongoing notification. Every change is logged and sent to
 * EasyTracker. A status bar change restarts the activity through a posted task, so setWindowFlag
 * runs again and applies or clears full-screen mode. Turning the ongoing notification on starts
 * WeatherUpdateService with the UPDATE_WEATHER action. Turning it off cancels notification id 1.
 * Battery status changes are only tracked here.
 */
package com.zenrarex.weatherlocker.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.inmobi.monetization.IMBanner;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

/**
 * Settings screen for status bar, battery status and ongoing notification preferences.
 */
public class SettingsViewActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = LogUtils.makeLogTag(SettingsDataActivity.class);
	
	/**
	 * Request codes for startActivityForResult; startLocationActivity passes REQ_CODE_LOCATION.
	 */
	public static final int REQ_CODE_ASK_DATA_NETWORK = 1;
	private static final int REQ_CODE_ABOUT_DIALOG = 2;
	private static final int REQ_CODE_LOCATION = 3;
	private static final int REQ_CODE_USE_PASSWORD = 4;
	private static final int REQ_CODE_NONE = 0;
	private static final int REQ_CODE_SHARE = 5;
	private static final int REQ_CODE_SHOP = 6;
	private static final int REQ_CODE_FEEDBACK = 7;
	private static final int REQ_CODE_REFERRAL = 8;
	private static final int REQ_CODE_BUTTON = 9;
	private static final int REQ_CODE_WALLPAPER = 10;

	private Context mContext;
	private WLApplication mApplication;
	private DatabaseHelper mDatabaseHelper = null;
	private int mRequestCode = REQ_CODE_NONE;

	/**
	 * Set by setWindowFlag to whether FLAG_FULLSCREEN was applied; a restart from recreateActivity
	 * sets it again.
	 */
	private boolean isFullScreen;
	private boolean mDebugMode;

	// preference
	private ListPreference mTemperatureType;
	private ListPreference mRefreshFrequency;
	private ListPreference mAnimationEffect;
	private Preference mReferralCodePreference;
	private Preference mForceToUpdatePreference;
	private Preference mShopPreference;
	private Preference mSharePreference;
	private Preference mTutorialPreference;
	private Preference mClearImageCachePreference;
	private Preference mDebugInfoPreference;
	private Preference mAboutPreference;

	// AdMob Ad View
	private AdView mAdView;

	// Inmobi Ad View
	private IMBanner mIMBanner;
	private RelativeLayout mAdLayout;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGI(TAG, "onCreate()");

		mContext = this;
		mApplication = (WLApplication) getApplicationContext();
		// Runs before the content is set, so the first frame uses the status-bar mode that is
		// stored when the activity is created.
		setWindowFlag();

		addPreferencesFromResource(R.xml.settings_view);
		// The layout must contain a ListView with id android.R.id.list for PreferenceActivity to
		// show the preferences.
		setContentView(R.layout.settings_depth2);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Status Bar
		Preference statusBar = findPreference(getString(R.string.pref_key_status_bar));
		// findPreference returns null when the key is missing from settings_view, so each key here
		// must exist in that XML.
		statusBar.setOnPreferenceChangeListener(this);

		// Battery Status
		Preference batteryStatus = findPreference(getString(R.string.pref_key_battery_status));
		batteryStatus.setOnPreferenceChangeListener(this);

		// Ongoing Notification
		Preference ongoingNoti = findPreference(getString(R.string.pref_key_ongoing_noti));
		// The ongoing notification branch in onPreferenceChange casts its value to Boolean, so
		// this must be a two-state preference.
		ongoingNoti.setOnPreferenceChangeListener(this);

	}

	private void setWindowFlag() {
		if (PrefUtils.isStatusBarVisible(this) == false) {
			// No status bar.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isFullScreen = true;
		} else {
			// Status bar on
			isFullScreen = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.LOGI(TAG, "onStart()");
		// Paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().getTracker().sendEvent("settingsData", "initialize", "onStart", 0L);
	}

	@Override
	public void onPause() {
		super.onPause();
		EasyTracker.getTracker().setSampleRate(1.0);
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.LOGI(TAG, "onStop()");
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		LogUtils.LOGV(TAG, "onPreferenceChange(" + preference.getKey() + ", " + newValue + ")");

		EasyTracker.getInstance().getTracker().sendEvent("settingsData", "change", preference.getKey() + "_" + newValue, 0L);
		if (preference.getKey().equals(getString(R.string.pref_key_status_bar))) {
			// The restart is posted rather than run at once, so this method first returns true and
			// the value is stored before the new instance calls setWindowFlag.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					recreateActivity();
				}
			}, 1);
		} else if (preference.getKey().equals(getString(R.string.pref_key_ongoing_noti))) {
			// A ClassCastException results if this preference delivers anything but a Boolean.
			if (((Boolean) newValue)) {
				Intent i = new Intent(this, WeatherUpdateService.class);
				// The service is started with this action to post or refresh the ongoing weather
				// notification.
				i.setAction("com.zenrarex.weatherlocker.UPDATE_WEATHER");
				startService(i);
			} else {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Cancels only the untagged notification with id 1; a notification posted under
				// another id or tag stays.
				notificationManager.cancel(1); // remove the ongoing weather notification
			}
		}

		// Returning true stores each change, which the delayed restart relies on.
		return true;
	}

	private void startLocationActivity() {
		Intent intent = new Intent(this, LocationActivity.class);
		startActivityForResult(intent, REQ_CODE_LOCATION);

	}

	/**
	 * Update SettingsActivity when there is any change in settings.
	 */
	public void updateListPreferenceSummary(ListPreference listPreference) {
		String key = listPreference.getKey();
		String value = listPreference.getValue();

		LogUtils.LOGV(TAG, listPreference + " // " + (value != null ? value : "null"));
		// Only the temperature type and refresh frequency keys have defaults here, and the other
		// overload calls toString on the value, so any other key must already hold a value.
		if (value == null) {
			String valueDefault = null;

			if (key.equals(getString(R.string.pref_key_temperature_type))) {
				valueDefault = getString(R.string.pref_temperature_type_default);
			} else if (key.equals(getString(R.string.pref_key_refresh_frequency))) {
				valueDefault = getString(R.string.pref_refresh_frequency_default);
			}

			if (valueDefault != null) {
				listPreference.setValue(valueDefault);
				value = listPreference.getValue();
			}

			// isChanged is true because a default was just written, so a refresh frequency default
			// also schedules its alarm.
			updateListPreferenceSummary(listPreference, value, true);
		} else {
			updateListPreferenceSummary(listPreference, value, false);
		}
	}

	/**
	 * Update ListPreference summary.
	 * @param listPreference
	 * @param value
	 * @param isChanged
	 */
	public void updateListPreferenceSummary(ListPreference listPreference, Object value, boolean isChanged) {
		listPreference.setSummary(value.toString());

		String key = listPreference.getKey();
		// The weather alarm is rescheduled only for a new refresh frequency value.
		if (key.equals(getString(R.string.pref_key_refresh_frequency)) && isChanged) {
			mApplication.setAlarmForUpdatingWeather((String) value); // 업데이트 시기가 변경된 경우에는 알람매니저를 재설정함.
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			isSelected = true;
			// The up arrow enabled in onCreate arrives as android.R.id.home and closes this
			// screen.
			finish();
			break;
		default:
			isSelected = super.onOptionsItemSelected(item);
			break;
		}

		return isSelected;
	}

	@Override
	public void onDestroy() {
		LogUtils.LOGI(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Sets the result to RESULT_OK so the caller refreshes the weather view.
	 */
	private void refreshWeatherFragment() {
		// Once set, RESULT_OK is returned whenever this activity finishes.
		setResult(RESULT_OK);
	}

	/**
	 * Restarts this activity with its own intent, without transition animations.
	 */
	private void recreateActivity() {
		// Reuses the launch intent, so the restarted screen gets the same extras; the added flag
		// stays on this intent object.
		Intent intent = getIntent();
		// Called both before and after finish so that no exit animation plays, while
		// FLAG_ACTIVITY_NO_ANIMATION suppresses the entry animation of the new instance.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
}
