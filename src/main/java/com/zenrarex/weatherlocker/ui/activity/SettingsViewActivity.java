/*
 * Shows the view settings screen from the settings_view XML and listens to the status bar and
 * ongoing notification switches. Toggling the status bar setting restarts this activity right
 * after the change is stored, so setWindowFlag reads the new value and adds fullscreen or leaves
 * the window with its default flags. Turning the ongoing notification on starts
 * WeatherUpdateService with its update action, and turning it off cancels the notification with id
 * 1. The list summary helpers work the same way as on the data screen, but this screen's onCreate
 * does not call them.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class SettingsViewActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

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
     * Set by setWindowFlag, which runs again after every restart triggered by the status bar
     * switch.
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
     * Restarts with the same intent, so the action and extras survive. Both
     * overridePendingTransition calls and FLAG_ACTIVITY_NO_ANIMATION suppress the exit and enter
     * animations, so the swap looks like an in-place refresh.
     */
    private void recreateActivity() {
        Intent intent = this.getIntent();
        this.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        this.overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Only sets RESULT_OK, for a caller that started this screen for a result.
     */
    private void refreshWeatherFragment() {
        setResult(RESULT_OK);
    }

    /**
     * The fullscreen decision comes from the stored preference, so after a restart it reflects the
     * latest status bar setting.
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

    private void startLocationActivity() {
        Intent intent = new Intent(this, LocationActivity.class);
        startActivityForResult(intent, REQ_CODE_LOCATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added to the window, so this
        // comes first in onCreate.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        LogUtils.LOGI(TAG, "onCreate()");
        mContext = this;
        mApplication = (WLApplication) getApplicationContext();

        setWindowFlag();

        // Preferences are inflated before the custom layout. PreferenceActivity needs a list with
        // id android.R.id.list in settings_depth2 to show them.
        addPreferencesFromResource(R.xml.settings_view);

        setContentView(R.layout.settings_depth2);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // Only these two keys are listened to, so other preferences on this screen are stored
        // without any extra action.
        findPreference(getString(R.string.pref_key_status_bar)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.pref_key_ongoing_noti)).setOnPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGI(TAG, "onDestroy()");

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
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
        LogUtils.LOGV(TAG, "onPreferenceChange(" + preference.getKey() + ", " + newValue + ")");

        // The listener runs before the new value is stored, and returning true below stores it.
        // Posting the restart with a 1 ms delay lets that storage happen first, so the recreated
        // activity reads the new status bar value.
        if (preference.getKey().equals(getString(R.string.pref_key_status_bar))) {
            // Recreate the activity on the next message loop turn so the
            // new status bar setting is applied.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreateActivity();
                }
            }, 1);
        } else if (preference.getKey().equals(getString(R.string.pref_key_ongoing_noti))) {
            // The cast assumes a two-state preference, whose new value arrives as a Boolean.
            boolean onoffStatus = ((Boolean) newValue).booleanValue();

            if (onoffStatus) {
                Intent intentWeatherUpdateService = 
                        new Intent(this, WeatherUpdateService.class);
                intentWeatherUpdateService.setAction("com.zenrarex.weatherlocker.UPDATE_WEATHER");
                // The service is started with its update action. This only starts the service and
                // does not show any notification here.
                startService(intentWeatherUpdateService);
            } else {
                NotificationManager notificationMgr = 
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling an id that has no notification showing does nothing, so switching off
                // twice is harmless.
                notificationMgr.cancel(1);
            }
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
     * For example, with no value stored for the temperature type, the default string is written,
     * read back and shown as the summary with refreshViews true. A key matching neither default
     * keeps a null value. A stored value only updates the summary.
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
     * The summary shows the raw stored string, not the display label. The update alarm is
     * rescheduled only for the refresh frequency key and only when refreshViews is true.
     */
    public void updateListPreferenceSummary(ListPreference listPreference, Object newValue, boolean refreshViews) {

        // summary's value always have same value with the preference's value.
        listPreference.setSummary(newValue.toString());

        if (listPreference.getKey().equals(getString(R.string.pref_key_refresh_frequency)) && refreshViews == true) {
            mApplication.setAlarmForUpdatingWeather((String) newValue);
        }
    }
}
