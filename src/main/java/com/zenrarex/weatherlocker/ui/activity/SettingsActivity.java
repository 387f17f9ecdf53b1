/*
 * Drives the main settings screen: a grid of text buttons whose clicks, routed through onClick,
 * toggle values kept by PrefUtils, open sub-screens, or start background HTTP tasks. Several
 * actions (share, shop, feedback, referral code, button customization) need a stored account
 * first. When none is stored, the requested action is saved in mRequestCode and a Google account
 * picker is shown; after a choice, the referral info is fetched and the saved action is run again.
 * Forecast and referral data come from AsyncTasks whose onPostExecute writes results to
 * preferences on the main thread. A Handler turns the two-page feature pager every five seconds
 * between onResume and onPause, and the ad banner is checked again on each window focus change.
 */
package com.zenrarex.weatherlocker.ui.activity;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.model.ReferralInfo;
import com.zenrarex.weatherlocker.service.ScreenService;
import com.zenrarex.weatherlocker.service.WLWallpaperService;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class SettingsActivity extends Activity implements View.OnClickListener {

	// Android-related
	private static int pageInterval = 5000;
	private AdView mAdView;
	/**
	 * Stays null until getHelper first opens it; onDestroy releases it only when non-null, so each
	 * OpenHelperManager acquire is matched by one release.
	 */
	private DatabaseHelper mDatabaseHelper = null;
	private RelativeLayout mAdLayout;
	private WLApplication mApplication;
	private boolean mDebugMode;
	private TextView mLockscreenView;
	private TextView mAboutTextView;
	private TextView mShareTextView;
	private TextView mReferralCodeTextView;
	private TextView mShortcutTextView;
	private TextView mAnimationTextView;
	private TextView mPasswordTextView;
	private TextView mTutorialTextView;
	private TextView mShopTextView;
	private ListPreference mRefreshFrequency;
	private ListPreference mTemperatureType;
	private ListPreference mAnimationEffect;
	/**
	 * Set by setWindowFlag from the status bar preference; true when the window was made full
	 * screen.
	 */
	private boolean isFullScreen;
	
	private ViewPager mViewPager;
	/**
	 * Created in onCreate on the main thread; it carries the pager auto-advance runnable, which is
	 * posted in onResume and removed in onPause.
	 */
	private Handler mHandler;
	/**
	 * Holds this activity so the anonymous listeners and AsyncTask callbacks can pass it where a
	 * Context is needed.
	 */
	private Context mContext;
	
	// Constants
	private static final String TAG = makeLogTag(SettingsActivity.class);
	/**
	 * These codes serve both as startActivityForResult request codes and as values of
	 * mRequestCode, the action to run again once an account is chosen; the two public ones are
	 * visible to other classes.
	 */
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
	public static final int REQ_CODE_ASK_LOCATION = 11;
	
	/**
	 * Action waiting for an account choice; it is set just before checkUserAccountExist, then
	 * consumed and reset to REQ_CODE_NONE by redoQuest.
	 */
	private int mRequestCode = REQ_CODE_NONE;

	/**
	 * Time of the last onPageSelected call; mStatusChecker skips an advance while less than
	 * pageInterval has passed since then.
	 */
	private long lastPageSelectedMillis = 0;
	
	/**
	 * Only the listed request codes get handling here; results for share, shop and any other code
	 * are only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    LOGV(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		switch (requestCode) {
		case REQ_CODE_ASK_DATA_NETWORK:
			if (prefs.getBoolean(getString(R.string.pref_key_wifi_only), true)) {
	    	}
			
			break;
		case REQ_CODE_ABOUT_DIALOG:
			// Refreshes the cached debug flag from preferences when the about screen returns.
			mDebugMode = PrefUtils.isDebugMode(this);
			break;
		case REQ_CODE_LOCATION:
			// When the user selects a location, its data is retrieved asynchronously.
			if (resultCode == RESULT_OK) {
				retrieveForecast();
				mApplication.callUpdateWeatherIntent();
			}
			break;
		case REQ_CODE_USE_PASSWORD:
			// Runs whatever the result code, so a cancelled password screen still leaves the icon
			// matching the stored password state.
			setPasswordEnabled(PrefUtils.existPassword(this));
			break;
		case REQ_CODE_WALLPAPER:
			// Only an OK result from the wallpaper screen shows the success toast; a cancel is
			// silent.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.successfully_set), Toast.LENGTH_SHORT).show();
			}
			break; 
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		
		// The transition is set right after finish, so this screen fades out instead of using the
		// default exit animation.
		overridePendingTransition(0, R.anim.abc_fade_out);
	}
	
	@Override
	public void onClick(View v) {
		LOGV(TAG, "onClick(" + v + ")");
		boolean isEnabled;
		
		// Dispatches by view id. Plain screens open with startActivity, while screens whose return
		// matters use startActivityForResult with a REQ_CODE that onActivityResult handles.
		switch (v.getId()) {
		case R.id.tv_settings_btn_view:
			startActivity(new Intent(this, SettingsViewActivity.class));
			break;
		case R.id.tv_settings_btn_data:
			startActivity(new Intent(this, SettingsDataActivity.class));
			break;
		case R.id.tv_settings_btn_ani:
			startActivity(new Intent(this, 
					SettingsAnimationActivity.class));
			break;
		case R.id.tv_settings_btn_info:
			Intent i = new Intent(this, SettingsFragmentActivity.class);
	    	i.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ABOUT");
	    	startActivityForResult(i, REQ_CODE_ABOUT_DIALOG);
			break;
		case R.id.tv_settings_btn_shortcut:
			showButtonCustomizationActivity();
			break;
		case R.id.tv_settings_btn_lockscreen:
			// Flips the stored flag, then reads it back so the button shows what was actually
			// saved; setLockscreenEnabled also enables or disables the dependent buttons.
			isEnabled = PrefUtils.isWLEnabled(this);
			isEnabled = !isEnabled;
			PrefUtils.setWLEnabled(this, isEnabled);
			setLockscreenEnabled(PrefUtils.isWLEnabled(this));
			break;
		case R.id.tv_settings_btn_tut:
			// Only sets the flag and closes this screen; the tutorial is not started from here.
			PrefUtils.setNeedTutorial(this, true);
			finish();
			break;
		case R.id.tv_settings_btn_shop:
			handleBtnShopClicked();
			break;
		case R.id.tv_settings_btn_password:
			// With a password stored, a tap clears it at once. Without one, UsePasswordActivity
			// opens and its return is handled under REQ_CODE_USE_PASSWORD in onActivityResult.
			if (PrefUtils.existPassword(this)) {
				PrefUtils.clearPassword(this);
				setPasswordEnabled(PrefUtils.existPassword(this));
			} else {
				startActivityForResult(new Intent(this,
					UsePasswordActivity.class), REQ_CODE_USE_PASSWORD);
			}
			break;
		case R.id.tv_settings_btn_location:
		{
			// Row order matters: position 0 is the current-location entry and position 1 the
			// exact-location entry, which the branch in the listener below depends on.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        			android.R.layout.select_dialog_item);
			adapter.add(getString(R.string.always_use_current_location));
			adapter.add(getString(R.string.use_exact_location));
			new AlertDialog.Builder(this)
	    		.setTitle(R.string.pref_location_title)
	    		.setAdapter(adapter, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog,int position) {
	    				// The current-location choice drops any custom location before
	    				// retrieveForecast reads the location, then asks for a weather update; the
	    				// other choice opens LocationActivity, and its refresh happens later in
	    				// onActivityResult.
	    				if(position == 0){
	    					PrefUtils.removeCustomLocation(SettingsActivity.this);
							retrieveForecast();
							mApplication.callUpdateWeatherIntent();
							Toast.makeText(SettingsActivity.this, getString(R.string.successfully_set), Toast.LENGTH_SHORT).show();

	    				} else {
	    					startLocationActivity();
	    				}
	    			}
	    		}).show();	
			break;
		}
		case R.id.tv_settings_btn_share:
			showShareFragment();
			break;
		case R.id.tv_settings_btn_feedback:
			showUserFeedbackActivity();
			break;
		case R.id.tv_settings_btn_code:
			showReferralCodeInputDialog();
			break;
		case R.id.tv_settings_btn_wallpaper:
			handleBtnWallpaperClicked();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGI(TAG, "onCreate()");

		mContext = this;
		
		// The flag is read before it is marked so a first launch is detected; it is stored before
		// the prompt starts, so the upgrade and prompt do not repeat on later creations.
		boolean askedDataNetworkUsage = PrefUtils.isAskedDataNetworkUsage(this);
		mDebugMode = PrefUtils.isDebugMode(this);
		mApplication = (WLApplication) getApplicationContext();
		
		LOGV(TAG, "DEBUG MODE ====> " + mDebugMode);
		
		if (!askedDataNetworkUsage) {
			mApplication.upgrade();
			PrefUtils.markAskedDataNetworkUsage(this, true);
			Intent i = new Intent(this, SettingsFragmentActivity.class);
	    	i.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_DIALOG");
	    	startActivityForResult(i, REQ_CODE_ASK_DATA_NETWORK);
		}
		
		startService(new Intent(this, ScreenService.class));
		// Window flags are applied before setContentView inflates the layout.
		setWindowFlag();
		setContentView(R.layout.settings);

		/* 
		 * view 
		 */
		TextView tv = (TextView) findViewById(R.id.tv_settings_btn_data);
		tv.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.tv_settings_btn_view);
		tv.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.tv_settings_btn_ani);
		tv.setOnClickListener(this);
		/*
		 * setting
		 */ 
		mAboutTextView = (TextView) findViewById(R.id.tv_settings_btn_info);
		mAboutTextView.setOnClickListener(this);
		
		mTutorialTextView = (TextView) findViewById(R.id.tv_settings_btn_tut);
		mTutorialTextView.setOnClickListener(this);
		
		mShareTextView = (TextView) findViewById(R.id.tv_settings_btn_share);
		mShareTextView.setOnClickListener(this);
		
		tv = (TextView) findViewById(R.id.tv_settings_btn_wallpaper);
		tv.setOnClickListener(this);
		
		mReferralCodeTextView = (TextView) findViewById(R.id.tv_settings_btn_code);
		mReferralCodeTextView.setOnClickListener(this);
		
		mShortcutTextView = (TextView) findViewById(R.id.tv_settings_btn_shortcut);
		mShortcutTextView.setOnClickListener(this);
		
		mAnimationTextView = (TextView) findViewById(R.id.tv_settings_btn_ani);
		mAnimationTextView.setOnClickListener(this);
		
		mPasswordTextView = (TextView) findViewById(R.id.tv_settings_btn_password);
		mPasswordTextView.setOnClickListener(this);
		setPasswordEnabled(PrefUtils.existPassword(this));
		
		mLockscreenView = (TextView) findViewById(R.id.tv_settings_btn_lockscreen);
		mLockscreenView.setOnClickListener(this);
		// setLockscreenEnabled updates the shortcut, animation and password views, so it has to
		// run after all three are found, as they are above.
		setLockscreenEnabled(PrefUtils.isWLEnabled(this));	
		
		mShopTextView = (TextView) findViewById(R.id.tv_settings_btn_shop);
		mShopTextView.setOnClickListener(this);
		
		tv = (TextView) findViewById(R.id.tv_settings_btn_feedback);
		tv.setOnClickListener(this);

		tv = (TextView) findViewById(R.id.tv_settings_btn_location);
		tv.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.new_feature_pager);
		// Pages are inflated with the application context passed to the adapter.
		mViewPager.setAdapter(new NewFeatureAdapter(getApplicationContext()));
		// Math.random() is below 1.0, so the cast always yields 0 and the pager starts on the
		// first page.
		mViewPager.setCurrentItem((int)(Math.random() * 1.0));
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				LOGV(TAG, "onPageSelected(" + position + ")");
				// Recording the time lets mStatusChecker hold off an automatic advance right after
				// a page change.
				lastPageSelectedMillis = System.currentTimeMillis();
			}
		});
		mHandler = new Handler();

		// Asks only when the permission is missing and Android does not call for a rationale;
		// request code 0 is not one of this class's REQ_CODE values.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission only when no explanation is to be shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        0);
            }
        }
	}	

	/**
	 * Does nothing when an account is already stored. Otherwise it lists the Google accounts from
	 * getUserAccounts with the first row pre-checked; picking one stores that name, fetches
	 * referral info for it, and runs the action saved in mRequestCode again.
	 */
	private void checkUserAccountExist(){
		 String account = PrefUtils.getUserAccountExist(this);

		 
		 if (account.equals("ACCOUNT_NOT_EXIST")){
			 new AlertDialog.Builder(this)
		    	.setTitle(getString(R.string.select_user_account_dialog_title))
		    	.setSingleChoiceItems(getUserAccounts(), 0, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						
						// Get selected email
						int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						// getUserAccounts is called again here, so the checked index is applied to
						// a fresh list; this assumes the account list did not change while the
						// dialog was open.
						PrefUtils.setUserAccount(getApplicationContext(), getUserAccounts()[selectedPosition]);
						
						// After register User Account to Shared Reference,
						// retrieve user's referral data from WL server 
						// and redo previous action which is asked by user before.
						updateUserReferralInfo();
						// The action runs again only after the account is stored, so it finds the
						// account and takes its normal branch instead of prompting again.
						redoQuest();
					}
		    	})
		    	.show();
		 }
	}
	
	/**
	 * The AdView is built and added to mAdLayout only once, but every call still loads a new ad.
	 * mAdLayout has to be set already, which updateAd does just before calling this.
	 */
	private void createAdView() {
		if (mAdView == null) {
			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			mAdView.setAdSize(AdSize.SMART_BANNER);
			mAdLayout.addView(mAdView);
		}
		
		AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {
		LOGI(TAG, "onDestroy()");
		
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
		
		// Removing the runnable here pairs with the post in onResume; without it each resume would
		// start another advance chain and the pager would turn faster.
		stopRepeatingTask();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		startRepeatingTask();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LOGI(TAG, "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		LOGI(TAG, "onStop()");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");
		// Runs when focus is gained and when it is lost, so ad visibility is checked each time
		// and, where ads apply, a new ad request is made.
		updateAd();
	}
	
	public void retrieveForecast() {
		// getCheckLocation(false) supplies the coordinates and getDayNight(-1) the day/night tag
		// sent to the server. The OK result is set before the request starts because the network
		// call finishes later on another thread.
		Location loc = mApplication.getCheckLocation(false);
		String dayNight = TimeUtils.getDayNight(-1);
		refreshWeatherFragment();
		ForecastParams params = new ForecastParams(loc.latitude, loc.longitude, dayNight);
		(new ForecastTask()).execute(params);
	}
	
	/**
	 * Fills a missing value with its resource default for the temperature, refresh frequency and
	 * animation keys, then calls the three-argument form with force set; a value already present
	 * only updates the summary. Example: an unset refresh frequency gets its default, the summary
	 * shows it, and because force is true the update alarm is scheduled from it.
	 */
	public void updateListPreferenceSummary(ListPreference preference) {
		String key = preference.getKey();
		String value = preference.getValue();
		
		LOGV(TAG, preference + " // " + (value == null ? "null" : value));
		
		if (value == null) {
			String defaultValue = null;
			if (key.equals(getString(R.string.pref_key_temperature_type))) {
				defaultValue = getString(R.string.pref_temperature_type_default);
			} else if (key.equals(getString(R.string.pref_key_refresh_frequency))) {
				defaultValue = getString(R.string.pref_refresh_frequency_default);
			} else if (key.equals(getString(R.string.pref_key_animation_complexity))) {
				defaultValue = getString(R.string.pref_animation_complexity_default);
			}
			if (defaultValue != null) {
				preference.setValue(defaultValue);
				value = preference.getValue();
			}
			updateListPreferenceSummary(preference, value, true);
		} else {
			updateListPreferenceSummary(preference, value, false);
		}
	}
	
	/**
	 * Writes the value's text as the summary. Only the refresh frequency key with force set
	 * reschedules the weather alarm, passing the value as a String.
	 */
	public void updateListPreferenceSummary(ListPreference preference, Object newValue, boolean force) {
		preference.setSummary(newValue.toString());		
		if (preference.getKey().equals(getString(R.string.pref_key_refresh_frequency))) {
			if (force) {
				WLApplication app = (WLApplication)getApplicationContext();
				app.setAlarmForUpdatingWeather((String) newValue);
			}
		}
	}
	
	
	/**
	 * ON restores the normal icon and text colour and starts WeatherUpdateService with the update
	 * action; OFF greys the button. In both cases the shortcut, animation and password buttons
	 * follow the lockscreen state, and while it is off the password icon is greyed even if a
	 * password is stored.
	 */
	private void setLockscreenEnabled(boolean enabled) {
		if (enabled) {
			mLockscreenView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_lockscreen, 0, 0);
			mLockscreenView.setTextColor(getResources().getColor(R.color.setting_option_text));
			mLockscreenView.setText("Lock Screen: ON");
			Intent i = new Intent(this, WeatherUpdateService.class);
			i.setAction("com.zenrarex.weatherlocker.UPDATE_WEATHER");
			startService(i);
		} else {
			mLockscreenView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_lockscreen_disabled, 0, 0);
			mLockscreenView.setTextColor(0xffc8c8c8);
			mLockscreenView.setText("Lock Screen: OFF");
		}
		mShortcutTextView.setEnabled(enabled);
		mAnimationTextView.setEnabled(enabled);
		mPasswordTextView.setEnabled(enabled);
		if (!enabled) {
			setPasswordEnabled(false);
		} else {
			setPasswordEnabled(PrefUtils.existPassword(this));
		}
	}
	
	/**
	 * Changes only the icon and text colour; whether the button can be clicked is set by
	 * setLockscreenEnabled.
	 */
	private void setPasswordEnabled(boolean enabled) {
		if (enabled) {
			mPasswordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_password, 0, 0);
			mPasswordTextView.setTextColor(getResources().getColor(R.color.setting_option_text));
		} else {
			mPasswordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_password_disabled, 0, 0);
			mPasswordTextView.setTextColor(0xffc8c8c8);
		}
	}

	/**
	 * Hidden for premium users; a tap opens the shop flow, which asks for an account first if none
	 * is stored.
	 */
	private void setPremiumBanner() {
		RelativeLayout premium = (RelativeLayout) findViewById(R.id.rl_premium);
		premium.setVisibility(PrefUtils.isPremium(this) ? View.GONE : View.VISIBLE);
		premium.setOnClickListener(mPremiumClickListner);
	}
	
	/**
	 * Full screen is applied only when the status bar preference says hidden, and isFullScreen
	 * records that choice.
	 */
	private void setWindowFlag() {
		if (!PrefUtils.isStatusBarVisible(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isFullScreen = true;
		} else {
			isFullScreen = false;
		}
	}
	
	/**
	 * Same pattern as the other account-gated actions: without a stored account the request is
	 * saved and the picker shown; with one, the screen opens directly.
	 */
	private void showButtonCustomizationActivity(){
		String userAccount = PrefUtils.getUserAccountExist(this);
		 
		 if (userAccount.equals("ACCOUNT_NOT_EXIST")){
			mRequestCode = REQ_CODE_BUTTON;
			checkUserAccountExist();
		 } else {
			startActivity(new Intent(this, ButtonCustomizationActivity.class));
		 }
	}
	
	private void showReferralCodeInputDialog(){
		String account = PrefUtils.getUserAccountExist(this);

		 
		if (account.equals("ACCOUNT_NOT_EXIST")){
			mRequestCode = REQ_CODE_REFERRAL;
			checkUserAccountExist();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.pref_register_referral_code_title));
	
			View view = getLayoutInflater().inflate(R.layout.register_code_dialog_contentview, null);
			alert.setView(view);
			final TextView alertText = (TextView) view.findViewById(R.id.tv_code_check);
			
			final EditText input = (EditText) view.findViewById(R.id.et_code);
			input.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Empty input clears the hint; otherwise the hint reports the format check in
					// black or dark red. It is only a hint, because OK sends the code whatever it
					// says.
					if (input.getText().toString().equals("")) {
						alertText.setText("");
					} else if (isCorrectCodeFormat(input.getText().toString())) {
						alertText.setText(getString(R.string.register_correct_format));
						alertText.setTextColor(Color.parseColor("#000000"));
					} else {
						alertText.setText(getString(R.string.register_invalid_format));
						alertText.setTextColor(Color.parseColor("#AA0000"));
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  String code = input.getText().toString();
				  // The code and the stored account go to RegisterCodeTask; the network call runs
				  // off the main thread and onPostExecute shows the outcome.
				  ReferralRegisterParams params = new ReferralRegisterParams(PrefUtils.getUserAccountExist(mContext), code);
				  (new RegisterCodeTask()).execute(params);
			  }
			});
	
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});
	
			alert.show();
		}
	}
	
	private void showShareFragment(){
		
		String account = PrefUtils.getUserAccountExist(this);

		 
		if (account.equals("ACCOUNT_NOT_EXIST")){
			mRequestCode = REQ_CODE_SHARE;
			checkUserAccountExist();
		} else {
			Intent i = new Intent(this, SettingsFragmentActivity.class);
	    	i.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHARE");
	    	startActivityForResult(i, REQ_CODE_SHARE);
		}
	} 
	
	private void showShopFragment(){
		
		String account = PrefUtils.getUserAccountExist(this);

		 
		if (account.equals("ACCOUNT_NOT_EXIST")){
			mRequestCode = REQ_CODE_SHOP;
			checkUserAccountExist();
		} else {
			Intent i = new Intent(this, SettingsFragmentActivity.class);
	    	i.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP");
	    	// Opens the shop with extras shopType 1 and selected 0, which SettingsFragmentActivity
	    	// reads.
	    	i.putExtra("shopType", 1 );
	    	i.putExtra("selected", 0);
	    	startActivityForResult(i, REQ_CODE_SHOP);
		}
	}
	
	private void showUserFeedbackActivity(){
		String account = PrefUtils.getUserAccountExist(this);

		 
		if (account.equals("ACCOUNT_NOT_EXIST")){
			mRequestCode = REQ_CODE_FEEDBACK;
			checkUserAccountExist();
		} else {
			Intent i = new Intent(this, UserFeedbackActivity.class);
			startActivity(i);
		}
	}
	
	private void startLocationActivity() {
		Intent i = new Intent(this, LocationActivity.class);
		startActivityForResult(i, REQ_CODE_LOCATION);
	}


	/**
	 * Lazily gets the shared helper from OpenHelperManager on the first call and caches it, so
	 * onDestroy has exactly one acquisition to release.
	 */
	private DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper =
					OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}
	/**
	 * @return Names of the user's Google accounts.
	 */
	private String[] getUserAccounts(){
		
		// Keeps only accounts of type com.google and returns their names in AccountManager's
		// order; with no such account the array is empty.
		Account[] accounts = AccountManager.get(this).getAccounts();
		ArrayList<String> googleAccounts = new ArrayList<String>();
		
		for (Account account : accounts) {
			if (account.type.equals("com.google")){
		        googleAccounts.add(account.name);
		    }
		}
		
		String[] result = new String[ googleAccounts.size() ];
		result = googleAccounts.toArray(result);
		
		return result;
	}
	private void handleBtnShopClicked() {
		showShopFragment();
	}
	
	private void handleBtnWallpaperClicked() {
		try {
			// First tries the live wallpaper preview for this app's WLWallpaperService. If no
			// activity handles it, falls back to the generic chooser, and only if that is missing
			// too shows the failure toast. Both paths return under REQ_CODE_WALLPAPER.
			Intent photoIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			startActivityForResult(photoIntent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this, WLWallpaperService.class)), REQ_CODE_WALLPAPER);
		} catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivityForResult(intent, REQ_CODE_WALLPAPER);
			} catch (ActivityNotFoundException ee) {
				Toast.makeText(this,getString(R.string.set_wallpaper_fail),Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean isCorrectCodeFormat(String code) {
		// Accepts zero to ten ASCII letters or digits: AB12 passes, AB-12 fails on the hyphen, and
		// an eleven-character code fails on length. The empty string also matches, but the text
		// watcher handles empty input before calling this.
		return code.matches("^[a-zA-Z0-9]{0,10}$");
	}
	
	/**
	 * Restarts this screen with its own intent, with transition animations turned off for both the
	 * finish and the start.
	 */
	private void recreateActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	/**
	 * Runs the action saved by an account-gated method again; with an account now stored, that
	 * method takes its direct branch. The reset afterwards keeps a later account choice from
	 * repeating the action.
	 */
	private void redoQuest(){
		switch (mRequestCode){
			case REQ_CODE_NONE:
				break;
			case REQ_CODE_REFERRAL:
				showReferralCodeInputDialog();
				break;
			case REQ_CODE_SHARE:
				showShareFragment();
				break;
			case REQ_CODE_SHOP:
				showShopFragment();
				break;
			case REQ_CODE_FEEDBACK:
				showUserFeedbackActivity();
				break;
			case REQ_CODE_BUTTON:
				showButtonCustomizationActivity();
				break;
		}
		
		// reset mRequestCode
		mRequestCode = REQ_CODE_NONE;
	}
	
	// informs the calling activity to refresh its weather view
	// used when users update their location
	private void refreshWeatherFragment(){
		setResult(RESULT_OK);
	}
	
	/**
	 * The first advance is posted one interval after resume; mStatusChecker posts itself again
	 * after that.
	 */
	private void startRepeatingTask() {
		mHandler.postDelayed(mStatusChecker, pageInterval); 
	}
	
	private void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}
	
	Runnable mStatusChecker = new Runnable()
	{
	  @Override 
	  public void run() {

		  // Skips the advance when the page changed less than pageInterval ago, and wraps with
		  // modulo, so with 2 pages page 1 goes to (1 + 1) % 2 = 0. It always posts itself again,
		  // keeping the chain alive until onPause removes it.
		  if ((System.currentTimeMillis() - lastPageSelectedMillis) >= pageInterval) {
			  mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mViewPager.getAdapter().getCount());
		  }
		  mHandler.postDelayed(mStatusChecker, pageInterval);
	  }
	};
	/**
	 * Looks up the ad container on each call and shows it only when the user is neither premium
	 * nor ad-free; the ad itself is created only when Google Play services are also available.
	 */
	private void updateAd() {
		mAdLayout = (RelativeLayout) findViewById(R.id.rl_ad_container);
		mAdLayout.setVisibility(
				!PrefUtils.isPremium(this) && !PrefUtils.isAdFree(this) ?
						View.VISIBLE : View.GONE);
		if (!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this)) {
			if (mApplication.isGooglePlayServicesAvailable()) {
				createAdView();
			}
		}
	}
	
	private void updateDebugOptions() {
		// Switches the refresh frequency choices between the debug and normal arrays according to
		// mDebugMode.
		if (mDebugMode) {
			mRefreshFrequency.setEntries(R.array.debug_pref_refresh_frequency_entries);
			mRefreshFrequency.setEntryValues(R.array.debug_pref_refresh_frequency_values);
		} else {
			mRefreshFrequency.setEntries(R.array.pref_refresh_frequency_entries);
			mRefreshFrequency.setEntryValues(R.array.pref_refresh_frequency_values);
		}
	}
	
	/**
	 * Normally called right after an account is stored, so the fetch branch runs; without an
	 * account it opens the picker instead.
	 */
	private void updateUserReferralInfo(){
		String account = PrefUtils.getUserAccountExist(this);
		
		 if (account.equals("ACCOUNT_NOT_EXIST")){
			 checkUserAccountExist();
		 } else {
			 ReferralInfoParams params = new ReferralInfoParams(PrefUtils.getUserAccountExist(this));
			 (new GetReferralInfoTask()).execute(params);
		 }
	}
	
	/**
	 * Carries the coordinates and day/night tag from retrieveForecast into the background task.
	 */
	private class ForecastParams {
		
		float latitude, longitude;
		String dayNight;
		
		private ForecastParams(float latitude, float longitude, String dayNight) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.dayNight = dayNight;
		}
		
	}
	
	/**
	 * The request and parsing run in doInBackground; only onPostExecute, on the main thread,
	 * writes results to preferences.
	 */
	private class ForecastTask extends AsyncTask<ForecastParams, Void, ForecastInfo> {
		
		@Override
		protected ForecastInfo doInBackground(ForecastParams... p) {
			int versionCode = mApplication.getVersionCode();
			String uid = mApplication.getUID();
			
			ForecastInfo info = null;
			try {
				// The true argument URL-encodes the query parameters; uid and version code are
				// sent along with the coordinates and day/night tag.
				HttpRequest request = HttpRequest.get("https://api.weather-backend.example/forecast", true,
        				"lat", p[0].latitude,
        				"long", p[0].longitude,
        				"dayNight", p[0].dayNight,
        				"uid", uid,
        				"ver", versionCode);
				// The body is read before the status code. A non-200 code, a null parse, or either
				// caught exception all yield null, so onPostExecute receives either a parsed
				// ForecastInfo from an OK response or null.
				String response = request.body();
				int code = request.code();
				Log.v(TAG, "code => " + code + " // response => " + response);
				info = new Gson().fromJson(response, ForecastInfo.class);
				if (code != HttpURLConnection.HTTP_OK || info == null) {
					LOGE(TAG, "ForecastInfo information is invalid. Code (" + code + "). Response from server:\n" + response);
					info = null;
				}
			} catch (HttpRequestException e) {
				LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
				info = null;
			} catch (JsonParseException e) {
				LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
				info = null;
			}
			
			return info;
    	}
    	
    	@Override
    	protected void onPostExecute(ForecastInfo info) {
    		// Null stands for any failure above, and in that case the stored forecast and time
    		// zone offset stay as they were.
    		if (info != null) {
    			ForecastUtils.setForecast(getApplicationContext(), info);
    			TimeUtils.setTimeZoneOffset(getApplicationContext(), info.forecast.current.tz_offset);
    		}
    	}
		
	}

	private class RegisterCodeTask extends AsyncTask<ReferralRegisterParams, Void, ReferralInfo> {
		String TAG = "HTTP - RegisterCodeTask";
		@Override
		protected ReferralInfo doInBackground(ReferralRegisterParams... p) {
			ReferralInfo info = null;
			try {
				// Sends the stored account as referee_email and the typed code as referrer_code,
				// URL-encoded; failures are reduced to null as in ForecastTask.
				HttpRequest request = HttpRequest.post("https://api.weather-backend.example/referral/regist", true,
        				"referee_email", p[0].email,
        				"referrer_code", p[0].code);
				String response = request.body();
				int code = request.code();
				LOGV(TAG, "code => " + code + " // response => " + response);
				
				
				info = new Gson().fromJson(response, ReferralInfo.class);
				if (code != HttpURLConnection.HTTP_OK || info == null) {
					LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). Response from server:\n" + response);
					info = null;
				} 
			} catch (HttpRequestException e) {
				LOGE(TAG, "Failed to get referral code", e);
				info = null;
			} catch (JsonParseException je) {
				LOGE(TAG, "Failed to parse json", je);
				info = null;
			}
			return info;
		}
		
		@Override
		protected void onPostExecute(ReferralInfo info) {
    		// Result 200 stores the returned credit; each other result compared below shows its
    		// own error toast, and any result not listed is silent.
    		if (info != null){
    			LOGV(TAG, "code : " + info.result.code);
    			if (info.result.code == 200){
    				IabUtils.setUserCredit(mContext, info.credit);

    			} else if (info.result.code == 400){
    				Toast.makeText(mContext, getString(R.string.register_code_error_msg_400), Toast.LENGTH_SHORT).show();
    			} else if (info.result.code == 404.1f){
    				Toast.makeText(mContext, getString(R.string.register_code_error_msg_404_1), Toast.LENGTH_SHORT).show();
    			} else if (info.result.code == 404.2f){
    				Toast.makeText(mContext, getString(R.string.register_code_error_msg_404_2), Toast.LENGTH_SHORT).show();
    			}
    		}
		}
	}
	
	private class ReferralRegisterParams {
		String email, code;
		
		private ReferralRegisterParams(String email, String code) {
			this.email = email;
			this.code = code;
		}
		
	}
	
	private class GetReferralInfoTask  extends AsyncTask<ReferralInfoParams, Void, ReferralInfo> {
		String TAG = "HTTP - GetReferralInfoTask";
		@Override
		protected ReferralInfo doInBackground(ReferralInfoParams... p) {
			ReferralInfo info = null;
			try {
				// Asks for referral data for the stored account; a non-200 response, a null parse,
				// or a caught exception all return null.
				HttpRequest request = HttpRequest.get("https://api.weather-backend.example/referral/info", true,
        				"email", p[0].email);
				String response = request.body();
				int code = request.code();
				LOGV(TAG, "code => " + code + " // response => " + response);
				
				
				info = new Gson().fromJson(response, ReferralInfo.class);
				if (code != HttpURLConnection.HTTP_OK || info == null) {
					LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). Response from server:\n" + response);
					info = null;
				} 
			} catch (HttpRequestException e) {
				LOGE(TAG, "Failed to get referral code", e);
				info = null;
			} catch (JsonParseException je) {
				LOGE(TAG, "Failed to parse json", je);
				info = null;
			}
			return info;
		}
		
		@Override
		protected void onPostExecute(ReferralInfo info) {
    		if (info != null){
    			LOGV(TAG, "code : " + info.result.code);
    			// On result 200 the referral code and credit are saved, and owning the item
    			// 03_more_shortcuts turns on the extra buttons paid by credit; a null purchase
    			// list is skipped.
    			if (info.result.code == 200){
    				
    				// Store referral info to shared preference.
    				PrefUtils.setUserReferralCode(mContext, info.referral_code);
    				IabUtils.setUserCredit(mContext, info.credit);
    				if (!info.friend_code.equals("")){
    				}
    				
    				if (info.purchased_items != null){
    					for (String itemSku : info.purchased_items){
    						if (itemSku.equals("03_more_shortcuts")){
    							PrefUtils.setButtonFreeByCredit(mContext, true);
    						}
    					}
            		}
    				
    			} else if (info.result.code == 400){
    			}
    		}
		}
	}
	
	private class ReferralInfoParams {
		String email;
		
		private ReferralInfoParams(String email) {
			this.email = email;
		}
		
	}
	
	/**
	 * Two fixed pages built from the same row layout: page 0 shows the shop image and opens the
	 * shop flow, and any other position shows the notification image and opens
	 * SettingsViewActivity. Each page's view is its own key, which isViewFromObject compares by
	 * identity, and destroyItem removes that view from the pager.
	 */
	private class NewFeatureAdapter extends PagerAdapter {
		
		private LayoutInflater mInflater;
		
		public NewFeatureAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
		@Override
		public void finishUpdate(View container) {
			
		}
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view;
			switch (position) {
			case 0:
				 view = mInflater.inflate(R.layout.settings_new_feature_row, null);
				ImageView iv_shop = (ImageView) view.findViewById(R.id.iv_new_feature_row);
				iv_shop.setImageResource(R.drawable.ad_shop);
				iv_shop.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handleBtnShopClicked();
					}
				});
				
				break;
			default:
				 view = mInflater.inflate(R.layout.settings_new_feature_row, null);
				ImageView iv_Noti = (ImageView) view.findViewById(R.id.iv_new_feature_row);
				iv_Noti.setImageResource(R.drawable.ad_noti);
				iv_Noti.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(SettingsActivity.this, SettingsViewActivity.class));
					}
				});
				break;
			}			
				
			((ViewPager)container).addView(view, 0);
			
			
			return view;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
	}
	
	/**
	 * Used by setPremiumBanner; it sends premium banner taps through the account-gated shop flow.
	 */
	private View.OnClickListener mPremiumClickListner = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			showShopFragment();
		}
	};
}
