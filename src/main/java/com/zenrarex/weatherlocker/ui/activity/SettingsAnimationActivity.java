package com.zenrarex.weatherlocker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

@SuppressWarnings("deprecation")
public class SettingsAnimationActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = LogUtils.makeLogTag(SettingsAnimationActivity.class);

    private static final int REQ_CODE_NONE = 0;
    public static final int REQ_CODE_ASK_DATA_NETWORK = 1 ;
    private static final int REQ_CODE_ABOUT_DIALOG = 2 ;
    private static final int REQ_CODE_LOCATION = 3 ;
    private static final int REQ_CODE_USE_PASSWORD = 4 ;
    private static final int REQ_CODE_SHARE = 5 ;
    private static final int REQ_CODE_SHOP = 6 ;
    private static final int REQ_CODE_FEEDBACK = 7 ;
    private static final int REQ_CODE_REFERRAL = 8 ;
    private static final int REQ_CODE_BUTTON = 9 ;
    private static final int REQ_CODE_WALLPAPER = 10 ;

	private boolean isFullScreen;



    private DatabaseHelper mDatabaseHelper = null;

	private int mRequestCode = REQ_CODE_NONE;

	private Context mContext;

	private WLApplication mApplication;
	private boolean mDebugMode;
	
	
	private ListPreference mAnimationEffect;
	
	
	/**
     * refresh weather fragment
     */
    private void refreshWeatherFragment() {
		// Only sets RESULT_OK, which the caller takes as a signal to refresh.
		setResult(RESULT_OK);
    }
    
    /**
     * change window flags depending on whether status bar is visible or not
     */
    private void setWindowFlag() {
    	// make window full screen
		if (!PrefUtils.isStatusBarVisible(this)) {
			// Set before setContentView so the window starts without the status bar.
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			isFullScreen = true;
		} else
			isFullScreen = false;
	}

	/**
	 * start location activity
	 */
	private void startLocationActivity() {
		Intent intent = new Intent(this, LocationActivity.class);
		startActivityForResult(intent, REQ_CODE_LOCATION);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		LogUtils.LOGI(TAG, "onCreate()");

		// Set context
		mContext = this;
		
        // Retrieve Application object
        mApplication = (WLApplication) getApplicationContext();
        
        // Set windows flag
		setWindowFlag();

		// The preferences must be loaded before any findPreference call below, or those lookups
		// would find nothing.
		addPreferencesFromResource(R.xml.settings_anim);
		setContentView(R.layout.settings_depth2);
		
		// ActionBar
        if (getActionBar() != null) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Option for background animation
        findPreference(getString(R.string.pref_key_bg_animation)).setOnPreferenceChangeListener(this);
        
		// Option for animation complexity
        mAnimationEffect = (ListPreference) findPreference(getString(R.string.pref_key_animation_complexity));
        mAnimationEffect.setOnPreferenceChangeListener(this);
		LogUtils.LOGV(TAG, "mAnimationEffect => " + mAnimationEffect);
		// Fills in the summary from the stored value when the screen opens.
		updateListPreferenceSummary(mAnimationEffect);
		
		findPreference(getString(R.string.pref_key_vibrate)).setOnPreferenceChangeListener(this);
    }

    @Override
	public void onDestroy() {
		LogUtils.LOGI(TAG, "onDestroy()");

		super.onDestroy();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		LogUtils.LOGV(TAG, "onPreferenceChange(" + preference.getKey() + ", " + newValue + ")");
		
		// update list preference
        if (preference.getKey().equals(getString(R.string.pref_key_animation_complexity))) {
            // The new value is not stored yet at this point, so the summary uses newValue. Passing
            // true also lets a refresh-frequency change reset the alarm.
            updateListPreferenceSummary(mAnimationEffect, newValue, true);
        }
		
		// Returning true lets every change be saved.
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
	 * Defaults are applied here only for the temperature type and refresh frequency keys. A value
	 * filled in from a default counts as newly set.
	 */
	public void updateListPreferenceSummary(ListPreference listPref) {
		// (1) get key, current value
		String key = listPref.getKey();
		String value = listPref.getValue();
		
		LogUtils.LOGV(TAG, listPref + " // " + (value == null ? "null" : value));
		
		// (2) if value is null, set default value according to key
		if (value == null) {
			String defaultValue = null;
			
			if (key.equals(getString(R.string.pref_key_temperature_type))) { // temperature type
				defaultValue = getString(R.string.pref_temperature_type_default);
			} else if (key.equals(getString(R.string.pref_key_refresh_frequency))) { // refresh frequency
				defaultValue = getString(R.string.pref_refresh_frequency_default);
			}
			
			// (2-1) if there is corresponding default value, set that value and update it
			if (defaultValue != null) {
				listPref.setValue(defaultValue);
				value = listPref.getValue();
			}
			
			// (2-2) update summary as a newly set value
			updateListPreferenceSummary(listPref, value, true);
		} else { // (3) if value is not null, update
			updateListPreferenceSummary(listPref, value, false);
		}
    }
	
	/**
	 * Update ListPreference and reset the alarm for updating weather if key is refresh frequency
	 * 
	 * @param listPref ListPreference to update
	 * @param value value to set
	 * @param set whether the value was newly set
	 */
	public void updateListPreferenceSummary(ListPreference listPref, Object value, boolean set) {
		// set listPref summary to value
		listPref.setSummary(value.toString());

		// set alarm only when key is refresh frequency
		if ((listPref.getKey().equals(getString(R.string.pref_key_refresh_frequency))) && set) {
			// The alarm is reset only for refresh frequency and only when the value was newly set,
			// so just opening the screen leaves the alarm alone. ListPreference values are
			// Strings, which makes the cast hold.
			mApplication.setAlarmForUpdatingWeather((String) value);
		}
    }
}
