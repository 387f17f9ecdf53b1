/*
 * Shows the data settings screen built from the settings_data XML and reacts when the user edits
 * it. onCreate loads the preferences and registers this activity as change listener on temperature
 * type, 24-hour format, Wi-Fi only and refresh frequency. It then fills the two list summaries
 * through updateListPreferenceSummary. onPreferenceChange keeps each list summary equal to the
 * chosen value and sets RESULT_OK when the change affects how weather is shown. For refresh
 * frequency it also reschedules the weather update alarm through the application object. The
 * one-argument summary overload supplies a default when nothing is stored yet, and the
 * three-argument overload writes the summary and reschedules the alarm.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class SettingsDataActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = LogUtils.makeLogTag(SettingsDataActivity.class);

    private DatabaseHelper mDatabaseHelper = null;
    private Context mContext;
    private WLApplication mApplication;

    // Checking debug mode
    private boolean mDebugMode;
    private Preference mDebugInfoPreference;
    private Preference mSharePreference;
    private Preference mShopPreference;
    private Preference mForceToUpdatePreference;
    private Preference mClearImageCachePreference;

    private Preference mTutorialPreference;
    private Preference mReferralCodePreference;
    private Preference mAboutPreference;

    /**
     * Records whether setWindowFlag switched the window to fullscreen.
     */
    private boolean isFullScreen;

    private ListPreference mTemperatureType;
    private ListPreference mAnimationEffect;
    private ListPreference mRefreshFrequency;

    private int mRequestCode = REQ_CODE_NONE;
    private static final int REQ_CODE_NONE = 0;
    public static final int REQ_CODE_ASK_DATA_NETWORK = 1;
    private static final int REQ_CODE_ABOUT_DIALOG = 2;
    private static final int REQ_CODE_LOCATION = 3;
    private static final int REQ_CODE_USE_PASSWORD = 4;
    private static final int REQ_CODE_SHARE = 5;
    private static final int REQ_CODE_SHOP = 6;
    private static final int REQ_CODE_FEEDBACK = 7;
    private static final int REQ_CODE_REFERRAL = 8;
    private static final int REQ_CODE_BUTTON = 9;
    private static final int REQ_CODE_WALLPAPER = 10;

    private RelativeLayout mAdLayout;
    private AdView mAdView;

    /**
     * Only sets RESULT_OK and does not finish. An activity that started this screen with
     * startActivityForResult sees the result once the user leaves.
     */
    private void refreshWeatherFragment() {
        setResult(RESULT_OK);
    }

    /**
     * Fullscreen is applied only when the stored preference says the status bar is hidden.
     * Otherwise the window keeps its default flags.
     */
    private void setWindowFlag() {
        if (!PrefUtils.isStatusBarVisible(this)) {
            // This app should become fullscreen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isFullScreen = true;
        } else {
            isFullScreen = false;
        }
    }

    /**
     * The request code lets onActivityResult tell this launch apart from others.
     */
    private void startLocationActivity() {
        Intent intent = new Intent(this, LocationActivity.class);
        startActivityForResult(intent, REQ_CODE_LOCATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGI(TAG, "onCreate()");
        mContext = this;
        // The cast requires the manifest to declare WLApplication as the application class, or it
        // throws ClassCastException.
        mApplication = (WLApplication) getApplicationContext();

        setWindowFlag();

        // Preferences are inflated before the custom layout is set. PreferenceActivity shows them
        // in the list with id android.R.id.list, so settings_depth2 has to provide that list.
        addPreferencesFromResource(R.xml.settings_data);

        setContentView(R.layout.settings_depth2);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The key must exist in settings_data as a ListPreference, or the cast or the listener
        // call fails.
        mTemperatureType = (ListPreference) findPreference(getString(R.string.pref_key_temperature_type));
        mTemperatureType.setOnPreferenceChangeListener(this);
        // On opening, a stored value only refreshes the summary, with refreshViews false, so the
        // alarm is not rescheduled each time the screen is shown.
        updateListPreferenceSummary(mTemperatureType);

        // The Wi-Fi only preference has no branch in onPreferenceChange. Registering it only
        // routes its changes through the logging and the accept-all return.
        findPreference(getString(R.string.pref_key_24hour_format)).setOnPreferenceChangeListener(this);

        findPreference(getString(R.string.pref_key_wifi_only)).setOnPreferenceChangeListener(this);

        mRefreshFrequency = (ListPreference) findPreference(getString(R.string.pref_key_refresh_frequency));
        mRefreshFrequency.setOnPreferenceChangeListener(this);
        updateListPreferenceSummary(mRefreshFrequency);
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGI(TAG, "onDestroy()");

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The action bar up arrow closes this screen instead of navigating up a parent chain.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The framework calls this before it stores the value, so the branches use newValue rather
        // than reading the preference.
        LogUtils.LOGV(TAG, "onPreferenceChange(" + preference.getKey() + ", " + newValue + ")");

        if (preference.getKey().equals(getString(R.string.pref_key_temperature_type))) {
            refreshWeatherFragment();
            // The result is set before the summary so the caller refreshes even though the summary
            // step does no weather work for this key.
            updateListPreferenceSummary(mTemperatureType, newValue, true);
        } else if (preference.getKey().equals(getString(R.string.pref_key_refresh_frequency))) {
            updateListPreferenceSummary(mRefreshFrequency, newValue, true);
        } else if (preference.getKey().equals(getString(R.string.pref_key_24hour_format))) {
            refreshWeatherFragment();
        }

        // Returning true for every key lets the framework store each new value.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.LOGI(TAG, "onStart()");


    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.LOGI(TAG, "onStop()");


    }

    /**
     * For example, if refresh frequency has nothing stored, the default string is written with
     * setValue and read back. The summary is then set with refreshViews true, so the update alarm
     * is scheduled for the first time. A stored value takes the else branch and only updates the
     * summary.
     */
    public void updateListPreferenceSummary(ListPreference listPreference) {

        String key = listPreference.getKey();
        String value = listPreference.getValue();
        LogUtils.LOGV(TAG, "" + listPreference + " // " + (value == null ? "null" : value));

        if (value == null) {
            // No value stored yet: fall back to the known default for this key.

            String defaultValue = null;

            if (key.equals(getString(R.string.pref_key_temperature_type))) {
                defaultValue = getString(R.string.pref_temperature_type_default);
            } else if (key.equals(getString(R.string.pref_key_refresh_frequency))) {
                defaultValue = getString(R.string.pref_refresh_frequency_default);
            }

            if (defaultValue != null) {
                listPreference.setValue(defaultValue);
                value = listPreference.getValue();
            }

            updateListPreferenceSummary(listPreference, value, true);
        } else {
            updateListPreferenceSummary(listPreference, value, false);
        }
    }

    /**
     * Shows the raw stored value as the summary, not the entry's display label. The cast to String
     * holds because ListPreference values are strings. The alarm is rescheduled only for the
     * refresh frequency key and only when refreshViews is true.
     */
    public void updateListPreferenceSummary(ListPreference listPreference, Object newValue, boolean refreshViews) {

        // summary's value always have same value with the preference's value.
        listPreference.setSummary(newValue.toString());

        if (listPreference.getKey().equals(getString(R.string.pref_key_refresh_frequency)) && refreshViews == true) {
            mApplication.setAlarmForUpdatingWeather((String) newValue);
        }
    }
}
