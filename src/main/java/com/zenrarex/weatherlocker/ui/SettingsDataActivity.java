/*
 * Builds the data settings screen from the settings_data preference XML and listens for changes to
 * temperature type, 24-hour format, Wi-Fi only and refresh frequency. Each change is logged and
 * sent to EasyTracker before it is accepted. A change to temperature type or time format calls
 * refreshWeatherFragment, which sets RESULT_OK for the calling screen. A change to refresh
 * frequency reschedules the weather update alarm through WLApplication. The two list preferences
 * show their raw stored values as summaries. When no value is stored yet, the one-argument
 * updateListPreferenceSummary writes a default first and then hands off to the three-argument
 * form, which also sets the alarm for a new refresh frequency.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

/**
 * Settings screen for temperature type, time format, Wi-Fi only and refresh frequency preferences.
 */
public class SettingsDataActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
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
	 * Set by setWindowFlag to whether the status bar was hidden.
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
		// Applied before the preferences and layout load, so the first frame already has the
		// chosen status-bar mode.
		setWindowFlag();

		addPreferencesFromResource(R.xml.settings_data);
		// The layout must provide a ListView with id android.R.id.list, because PreferenceActivity
		// puts the preferences into it.
		setContentView(R.layout.settings_depth2);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Temperature Type
		mTemperatureType = (ListPreference) findPreference(getString(R.string.pref_key_temperature_type));
		mTemperatureType.setOnPreferenceChangeListener(this);
		// If no temperature type is stored, the default is written and shown; no alarm is touched
		// because the key is not refresh frequency.
		updateListPreferenceSummary(mTemperatureType);

		// 24 Hour Format
		Preference twentyFourHourFormat = findPreference(getString(R.string.pref_key_24hour_format));
		twentyFourHourFormat.setOnPreferenceChangeListener(this);
		
		// WiFi Only
		Preference wifiOnly = findPreference(getString(R.string.pref_key_wifi_only));
		// Wi-Fi only has no branch in onPreferenceChange, so its changes are only logged and
		// tracked.
		wifiOnly.setOnPreferenceChangeListener(this);
		
		// Refresh Frequency
		mRefreshFrequency = (ListPreference) findPreference(getString(R.string.pref_key_refresh_frequency));
		mRefreshFrequency.setOnPreferenceChangeListener(this);
		// If nothing is stored, the default frequency is saved and the alarm is scheduled for it;
		// otherwise only the summary is set.
		updateListPreferenceSummary(mRefreshFrequency);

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

		// The event label is key, underscore, value: key k set to false is sent as "k_false".
		EasyTracker.getInstance().getTracker().sendEvent("settingsData", "change", preference.getKey() + "_" + newValue, 0L);
		if (preference.getKey().equals(getString(R.string.pref_key_temperature_type))) {
			// Sets the result before the summary update, so leaving the screen reports RESULT_OK
			// even though the value is saved only after this method returns.
			refreshWeatherFragment();
			updateListPreferenceSummary(mTemperatureType, newValue, true);
		} else if (preference.getKey().equals(getString(R.string.pref_key_refresh_frequency))) {
			// Uses newValue because the list still holds the old value; the alarm is rescheduled
			// at once with the new frequency string.
			updateListPreferenceSummary(mRefreshFrequency, newValue, true);
		} else if (preference.getKey().equals(getString(R.string.pref_key_24hour_format))) {
			// The 24-hour switch needs no summary update, only the result flag for the caller.
			refreshWeatherFragment();
		}

		// Returning true accepts and stores each change; none is vetoed.
		return true;
	}

	private void startLocationActivity() {
		Intent intent = new Intent(SettingsDataActivity.this, LocationActivity.class);
		startActivityForResult(intent, REQ_CODE_LOCATION);

	}

	/**
	 * Update SettingsActivity when there is any change in settings.
	 */
	public void updateListPreferenceSummary(ListPreference listPreference) {
		String key = listPreference.getKey();
		String value = listPreference.getValue();

		LogUtils.LOGV(TAG, listPreference + " // " + (value != null ? value : "null"));
		// Only temperature type and refresh frequency have defaults here; because the other
		// overload calls value.toString, any other key must already hold a value.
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

			// isChanged is true since a default was just stored, so a missing refresh frequency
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
		// The alarm is reset only when the refresh frequency value is new, not each time the
		// screen opens.
		if (key.equals(getString(R.string.pref_key_refresh_frequency)) && isChanged) {
			mApplication.setAlarmForUpdatingWeather((String) value); // 업데이트 시기가 변경된 경우에는 알람매니저를 재설정함.
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;

		switch (item.getItemId()) {
		// Home is the up arrow enabled in onCreate; it finishes the screen, and any result set
		// earlier is returned.
		case android.R.id.home:
			isSelected = true;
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
		// RESULT_OK stays set until the activity finishes, so one change is enough to make the
		// caller refresh.
		setResult(RESULT_OK);
	}
}
