/*
 * Builds the animation settings screen from the settings_anim preference XML and makes this
 * activity the change listener for the background animation, animation complexity and vibration
 * entries. onCreate sets the window's full-screen flag before it loads the preferences and layout.
 * Every accepted change is logged and sent to the EasyTracker analytics tracker. The two
 * updateListPreferenceSummary overloads share the summary work: the one-argument form fills in a
 * default when no value is stored, then calls the three-argument form, which writes the summary
 * and reschedules the weather alarm for the refresh frequency key.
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

import com.google.analytics.tracking.android.EasyTracker;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

/**
 * Settings screen for animation and vibration preferences.
 */
public class SettingsAnimationActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = LogUtils.makeLogTag(SettingsAnimationActivity.class);
	
	/**
	 * Request codes for startActivityForResult; REQ_CODE_LOCATION is the one this class passes, in
	 * startLocationActivity.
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
	 * Records whether setWindowFlag hid the status bar.
	 */
	private boolean isFullScreen;
	private boolean mDebugMode;

	// preference
	private ListPreference mAnimationEffect;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGI(TAG, "onCreate()");

		mContext = this;
		mApplication = (WLApplication) getApplicationContext();
		// Runs before the preferences and layout are added, so the screen is first drawn in the
		// chosen status-bar mode.
		setWindowFlag();

		addPreferencesFromResource(R.xml.settings_anim);
		// The custom layout replaces the default; PreferenceActivity binds the preferences into
		// the ListView with id android.R.id.list, which this layout must contain.
		setContentView(R.layout.settings_depth2);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// 1. Animation
		// Background Animation Effect
		Preference bgAnimation = findPreference(getString(R.string.pref_key_bg_animation));
		// findPreference returns null for a key missing from settings_anim, so each key read here
		// must exist in that XML or this line throws.
		bgAnimation.setOnPreferenceChangeListener(this);

		// Animation Complexity
		mAnimationEffect = (ListPreference) findPreference(getString(R.string.pref_key_animation_complexity));
		mAnimationEffect.setOnPreferenceChangeListener(this);
		LogUtils.LOGV(TAG, "mAnimationEffect => " + mAnimationEffect);
		// Fills the summary with the raw stored value, so a stored value of "2" shows as "2" and
		// not as its entry label.
		updateListPreferenceSummary(mAnimationEffect);

		// Vibration
		Preference vibration = findPreference(getString(R.string.pref_key_vibrate));
		vibration.setOnPreferenceChangeListener(this);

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
		// Paired with activityStop in onStop, so every visible period is reported.
		EasyTracker.getInstance().activityStart(this);
		// Fires each time the screen becomes visible, including on return from another screen.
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

		// The label joins key and value, so key k set to true is sent as "k_true".
		EasyTracker.getInstance().getTracker().sendEvent("settingsData", "change", preference.getKey() + "_" + newValue, 0L);
		if (preference.getKey().equals(getString(R.string.pref_key_animation_complexity))) {
			// newValue is passed because the preference still holds the old value here; it is
			// saved only after this method returns true.
			updateListPreferenceSummary(mAnimationEffect, newValue, true);
		}

		// Returning true lets every change be saved; false would reject it.
		return true;
	}

	private void startLocationActivity() {
		Intent intent = new Intent(SettingsAnimationActivity.this, LocationActivity.class);
		startActivityForResult(intent, REQ_CODE_LOCATION);

	}

	/**
	 * Update SettingsActivity when there is any change in settings.
	 */
	public void updateListPreferenceSummary(ListPreference listPreference) {
		String key = listPreference.getKey();
		String value = listPreference.getValue();

		LogUtils.LOGV(TAG, listPreference + " // " + (value != null ? value : "null"));
		// No stored value exists yet; only the temperature type and refresh frequency keys get a
		// default here, and the three-argument overload calls toString on the value, so any other
		// key needs a stored or XML default.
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

			// isChanged is true because a default was just written, so for the refresh frequency
			// key the alarm is scheduled for that default.
			updateListPreferenceSummary(listPreference, value, true);
		} else {
			// A value was already stored, so only the summary is refreshed and the alarm is left
			// as it is.
			updateListPreferenceSummary(listPreference, value, false);
		}
	}

	/**
	 * Update ListPreference summary.
	 * 
	 * @param listPreference
	 * @param value
	 * @param isChanged
	 */
	public void updateListPreferenceSummary(ListPreference listPreference, Object value, boolean isChanged) {
		listPreference.setSummary(value.toString());

		String key = listPreference.getKey();
		// The alarm is rescheduled only for the refresh frequency key and only when the value is
		// new.
		if (key.equals(getString(R.string.pref_key_refresh_frequency)) && isChanged) {
			mApplication.setAlarmForUpdatingWeather((String) value); // 업데이트 시기가 변경된 경우에는 알람매니저를
																										// 재설정함.
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			isSelected = true;
			// The up arrow enabled in onCreate arrives here as android.R.id.home and closes the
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
		// Once set, RESULT_OK stays the result for the rest of this activity's life.
		setResult(RESULT_OK);
	}
}
