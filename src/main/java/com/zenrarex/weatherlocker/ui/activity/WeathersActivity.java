/*
 * Hosts a pager of weather fragments and keeps them current by chaining a location fix, a forecast
 * download and a geocoding lookup into fragment refreshes. onCreate builds the Play services
 * location client, binds the views, builds the pager with one fragment and prepares an
 * interstitial ad. onConnected and onResume call getNewLocation and getNewForecast, unless the
 * resume came within a second of onCreate. A fix is saved to preferences, then starts a
 * ForecastTask and a geocoding task; their results refresh forecast, background and location views
 * through updateFragments. A minute-tick receiver registered in onStart and removed in onStop
 * updates the clock views, and onResume also drives the tutorial, data-usage and location-usage
 * prompts.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.ui.WeathersPagerAdapter;
import com.zenrarex.weatherlocker.ui.fragment.WeatherFragment;
import com.zenrarex.weatherlocker.ui.widget.InteractiveAnimationDrawable;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGD;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;


/**
 * Acts as its own listener for pager events, location client connection events and clicks on the
 * tutorial and logo views.
 */
public class WeathersActivity extends FragmentActivity implements
    ViewPager.OnPageChangeListener,
    GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
    View.OnClickListener {

  /**
   * REFRESH_* values pick one view group in updateFragments(int); the checks there are separate
   * equality tests, so each call refreshes exactly one group and the values cannot be combined.
   */
  public static final int REFRESH_FORECAST = 1;
  public static final int REFRESH_TIME = 2;
  public static final int REFRESH_LOCATION = 3;
  public static final int REFRESH_BACKGROUND = 4;
  public static final int REFRESH_AD = 5;
  /**
   * Shared by the settings screen and the first-run data-usage prompt, so onActivityResult treats
   * both returns the same way.
   */
  private static final int REQ_CODE_SETTINGS = 1;

  private static final String TAG = makeLogTag(WeathersActivity.class);

  private static final String[] REFRESH_TAGS = {"FORECAST", "TIME", "LOCATION", "BACKGROUND", "AD"};
  private WLApplication wlApplication;
  private ViewPager weathersPager;
  private List<WeatherFragment> fragmentList;
  private Context mContext;
  private BroadcastReceiver timeReceiver;
  private int windowWidth;
  private RelativeLayout tutorialContainer;
  private ImageView tutorialCloseButton;
  /**
   * Records whether the fullscreen flag was applied at creation; onResume compares it with the
   * current preference to detect a change.
   */
  private boolean isFullScreen;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Set on every normal resume and also read by onConnected, so a connection that completes right
   * after creation does not fetch a second time.
   */
  private boolean isFromSplash = false;
  private long timeCalledOnCreate;
  /**
   * Counts location-usage prompts launched by this instance; once two have gone unanswered, the
   * next resume finishes the activity.
   */
  private int askedCount = 0;

  private InterstitialAd interstitialAd;

  /**
   * Reloads right after an ad is closed, so the next displayInterstitialAd call finds a loaded ad.
   */
  private AdListener adListener = new AdListener() {
    @Override
    public void onAdClosed() {
      super.onAdClosed();
      loadInterstitialAd();
    }
  };

  private void bindViews() {
    weathersPager = (ViewPager) findViewById(R.id.vp_weathers);
    tutorialContainer = (RelativeLayout) findViewById(R.id.rl_tutorial_container);
    ImageView ivSettingGuide = (ImageView) findViewById(R.id.iv_setting_guide);
    tutorialCloseButton = (ImageView) findViewById(R.id.iv_close_tutorial);
    TextView tvTopText = (TextView) findViewById(R.id.tv_tutorial_top);
    TextView tvBottomText = (TextView) findViewById(R.id.tv_tutorial_bottom);
    TextView tvSettingGuide = (TextView) findViewById(R.id.tv_tutorial_setting);
    ImageButton ibWunder = (ImageButton) findViewById(R.id.ib_wunder);

    // The font is loaded from assets on each call and applied only to the three tutorial texts.
    Typeface myFont = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
    tvTopText.setTypeface(myFont);
    tvBottomText.setTypeface(myFont);
    tvSettingGuide.setTypeface(myFont);

    // All four clickable views route to onClick, which switches on the view id.
    tutorialContainer.setOnClickListener(this);
    ivSettingGuide.setOnClickListener(this);
    tutorialCloseButton.setOnClickListener(this);
    ibWunder.setOnClickListener(this);
  }

  /**
   * Fades the overlay from opaque to transparent over 200 ms and sets it to GONE, which removes it
   * from layout and touch handling.
   */
  private void closeTutorial() {
    AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
    alphaAnim.setDuration(200);
    tutorialContainer.startAnimation(alphaAnim);
    tutorialContainer.setVisibility(View.GONE);

  }

  private void connectLocationClient() {
    if (!mGoogleApiClient.isConnected()) {
      mGoogleApiClient.connect();
    }
  }

  private void disconnectLocationClient() {
    if (mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  /**
   * The preference checks come first, so interstitialAd, which setInterstitialAd leaves unset for
   * ad-free or premium users, is not used in those cases; an ad still loading is simply not shown.
   */
  private void displayInterstitialAd() {
    if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)) {
      return;
    }
    if (interstitialAd.isLoaded()) {
      interstitialAd.show();
    }
  }

  private void getDisplayMetrics() {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    windowWidth = displayMetrics.widthPixels;
  }

  /**
   * Either test is enough, so a device set to English in Korea (en_KR) counts as Korean.
   */
  private boolean isKorean() {
    String language = Locale.getDefault().getLanguage();
    String country = Locale.getDefault().getCountry();
    return language.equals("ko") || country.equals("KR");
  }

  /**
   * Returns true when the two values are equal, which means they disagree: for example, created
   * with the bar hidden (isFullScreen true) and now set visible (true == true) means the window
   * must be rebuilt.
   */
  private boolean isStatusBarSettingChanged() {
    return isFullScreen == PrefUtils.isStatusBarVisible(this);
  }

  private void loadInterstitialAd() {
    if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)) {
      return;
    }
    AdRequest interstitialAdRequest = new AdRequest.Builder()
        .build();
    interstitialAd.loadAd(interstitialAdRequest);
  }

  /**
   * Restarts with the same intent and suppresses the transitions on both sides, so the new
   * onCreate reapplies the window flags through setWindowFlag without a visible flash.
   */
  private void recreateActivity() {
    Intent intent = getIntent();
    overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    finish();
    overridePendingTransition(0, 0);
    startActivity(intent);
  }

  private void setInterstitialAd() {
    if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)) {
      return;
    }
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
    interstitialAd.setAdListener(adListener);
  }

  /**
   * ACTION_TIME_TICK arrives once a minute while registered; the loop stops at the first null
   * entry rather than skipping it.
   */
  private void setTimeReceiver() {
    timeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
          for (WeatherFragment fragment : fragmentList) {
            if (fragment == null) {
              break;
            }
            fragment.updateTimeView();
          }
        }
      }
    };
    this.registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
  }

  /**
   * The list holds a single fragment at index 0 and is handed to the adapter, so updateFragments
   * and the tick receiver iterate the same fragments the pager shows.
   */
  private void setViewPager() {
    fragmentList = new Vector<>();
    fragmentList.add(WeatherFragment.newInstance(0));

    WeathersPagerAdapter adapter = new WeathersPagerAdapter(super.getSupportFragmentManager(), fragmentList);
    weathersPager.setAdapter(adapter);
    weathersPager.setOffscreenPageLimit(2);
    weathersPager.setOnPageChangeListener(this);
  }

  /**
   * Must run before setContentView, which onCreate respects; isFullScreen keeps the choice for the
   * comparison in isStatusBarSettingChanged.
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

  private void showTutorial() {
    tutorialContainer.setVisibility(View.VISIBLE);
    // Clearing the flag here means the tutorial appears only on the first resume that finds it
    // set.
    PrefUtils.setNeedTutorial(this, false);
  }

  /**
   * Runs on every tap on the tutorial backdrop, building a fresh twinkle animation around the
   * close button; stop then start restarts it from its first frame.
   */
  private void startAnimDrawable() {
    AnimationDrawable tutorialAD = (AnimationDrawable) getResources()
        .getDrawable(R.drawable.tutorial_close_anim_twinkle);
    InteractiveAnimationDrawable iAnimDrawable = new InteractiveAnimationDrawable(
        tutorialAD) {
      @Override
      public void onFinished() {
      }
    };
    tutorialCloseButton.setBackgroundDrawable(iAnimDrawable);
    iAnimDrawable.stop();
    iAnimDrawable.start();
  }

  /**
   * Uses the application's location from getCheckLocation(false) and the day/night value for the
   * current time (the -1 argument), then downloads in a ForecastTask whose result applies itself
   * to the fragments.
   */
  public void getNewForecast() {
    Location location = wlApplication.getCheckLocation(false);
    String dayNight = TimeUtils.getDayNight(-1);
    ForecastParams params = new ForecastParams(location.latitude, location.longitude, dayNight);
    new ForecastTask().execute(params);
  }

  /**
   * Does nothing while the client is disconnected; onConnected calls back in once the connection
   * completes.
   */
  public void getNewLocation() {
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      LocationRequest locationRequest = new LocationRequest();
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      // One fix each call: the request ends with it, so resumes do not pile up listeners.
      locationRequest.setNumUpdates(1);

      try {
        // Without location permission this throws SecurityException, which is only printed, so no
        // fix, forecast or geocoding follows.
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient, locationRequest, new LocationListener() {
              @Override
              public void onLocationChanged(android.location.Location location) {
                if (location != null) {
                  // The fix is saved to preferences before the forecast and geocoding tasks start,
                  // which both obtain their location through the application.
                  PrefUtils.setFusedLocation(mContext, location.getTime(), (float) location.getLatitude(),
                      (float) location.getLongitude(), location.getAccuracy());
                  getNewForecast();

                  // Resolves the location on a background thread with getCheckLocation(true); a
                  // "Not available" address is only logged, a null result or address is ignored,
                  // and any other address refreshes the location views.
                  new GetGeoCodedLocationTask() {
                    @Override
                    protected void onPostExecute(Location retLocation) {
                      if (retLocation != null) {
                        if (retLocation.shortAddress != null) {
                          if (retLocation.shortAddress.equals("Not available")) {
                            LOGE(TAG, "location service is NOT AVAILABLE");
                          } else {
                            updateFragments(REFRESH_LOCATION);
                          }
                        }
                      }
                    }
                  }.execute(wlApplication);
                }
              }
            }
        );
      } catch (SecurityException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * An interstitial is offered on every return from settings or from the data-usage prompt,
   * whatever the result; only RESULT_OK also triggers a full fragment refresh.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    boolean isAskedLocationUsage = PrefUtils.isAskedLocationUsage(this);
    LOGD(TAG, "onActivityResult, true? : " + isAskedLocationUsage);
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQ_CODE_SETTINGS:
        displayInterstitialAd();
        if (resultCode == RESULT_OK) {
          updateFragments();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
      case R.id.iv_setting_guide:
        showSettingsActivity();
        break;
      case R.id.iv_close_tutorial:
        closeTutorial();
        break;
      case R.id.rl_tutorial_container:
        startAnimDrawable();
        break;
      case R.id.ib_wunder:
        // The event is logged before the browser is launched; on a device with no app for the view
        // intent, the exception is caught and nothing opens.
        Answers.getInstance().logCustom(new CustomEvent("Wunderground Button Clicked"));
        try {
          final Intent loadWunderground = new Intent(Intent.ACTION_VIEW);
          loadWunderground.setData(Uri.parse("http://www.wunderground.com/?apiref=YOUR_APIREF"));
          startActivity(loadWunderground);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
        break;

      default:
        break;
    }
  }

  /**
   * connect() is called in onCreate, so this may run before the first onResume, while isFromSplash
   * still has its initial false value.
   */
  @Override
  public void onConnected(final Bundle bundle) {
    if (!isFromSplash) {
      getNewLocation();
    }
  }

  @Override
  public void onConnectionFailed(final ConnectionResult connectionResult) {
  }

  @Override
  public void onConnectionSuspended(final int cause) {

  }

  /**
   * Order matters: the window flag goes before setContentView, views are bound before the pager is
   * set up, and the ad object is created before it is loaded.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOGI(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    timeCalledOnCreate = System.currentTimeMillis();
    setWindowFlag();
    setContentView(R.layout.weathers);
    wlApplication = (WLApplication) getApplicationContext();
    mContext = this;

    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();

    connectLocationClient();
    bindViews();
    getDisplayMetrics();
    setViewPager();
    setInterstitialAd();
    loadInterstitialAd();

  }

  @Override
  public void onDestroy() {
    LOGI(TAG, "onDestroy()");
    disconnectLocationClient();
    super.onDestroy();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
  }

  /**
   * Resumes drive both the status-bar check and all first-run prompts, so returning from a prompt
   * re-runs this method.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (isStatusBarSettingChanged()) {
      // The restart is posted 1 ms later so it runs after onResume has returned, not from inside
      // the lifecycle callback.
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          recreateActivity();
        }
      }, 1); // time in milliseconds
    } else {
      // a resume right after onCreate comes from the splash screen, which already fetched the data
      isFromSplash = System.currentTimeMillis() - timeCalledOnCreate < 1000;
      if (!isFromSplash) {
        getNewLocation();
        getNewForecast();
      }
      if (PrefUtils.isNeedTutorial(this)) {
        showTutorial();
      }
      // The prompt is marked as asked before it is launched, so the next resume does not open it
      // again whatever the user chooses.
      if (!PrefUtils.isAskedDataNetworkUsage(this)) {
        wlApplication.upgrade();
        PrefUtils.markAskedDataNetworkUsage(this, true);
        Intent intent = new Intent(this, SettingsFragmentActivity.class);
        intent.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_DIALOG");
        startActivityForResult(intent, REQ_CODE_SETTINGS);
      }

      // Asked only for Korean locales and repeated on each resume until the preference is set; the
      // return stops any further work in this resume after finish.
      if (!PrefUtils.isAskedLocationUsage(this) && isKorean()) {
        if (askedCount < 2) {
          Intent intent = new Intent(this, SettingsFragmentActivity.class);
          intent.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_LOCATION");
          startActivityForResult(intent, SettingsActivity.REQ_CODE_ASK_LOCATION);
          askedCount++;
        } else {
          finish();
          return;
        }
      }
    }
  }

  @Override
  protected void onStart() {
    // Paired with the unregister in onStop, so the clock receiver lives only while the activity is
    // visible.
    super.onStart();
    setTimeReceiver();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (timeReceiver != null) {
      this.unregisterReceiver(timeReceiver);
    }
  }

  public void showSettingsActivity() {
    Intent settingintent = new Intent(this, SettingsActivity.class);
    startActivityForResult(settingintent, REQ_CODE_SETTINGS);
    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
  }

  /**
   * Full refresh of every view group, plus a size recalculation from the display metrics, used
   * after settings return OK.
   */
  public void updateFragments() {
    for (WeatherFragment fragment : fragmentList) {
      fragment.updateLocationView();
      fragment.updateForecastView();
      fragment.updateTimeView();
      fragment.updateBackgroundImage();
      fragment.updateAd();
      fragment.getDisplayMetrics();
      fragment.setViewSize();
    }
  }

  /**
   * REFRESH_AD also recomputes display metrics and view sizes, because updating the ad can change
   * the space left for the other views.
   */
  public void updateFragments(final int target) {
    for (WeatherFragment fragment : fragmentList) {
      if (target == REFRESH_LOCATION) {
        fragment.updateLocationView();
      }
      if (target == REFRESH_FORECAST) {
        fragment.updateForecastView();
      }
      if (target == REFRESH_TIME) {
        fragment.updateTimeView();
      }
      if (target == REFRESH_BACKGROUND) {
        fragment.updateBackgroundImage();
      }
      if (target == REFRESH_AD) {
        fragment.updateAd();
        fragment.getDisplayMetrics();
        fragment.setViewSize();
      }
    }
  }

  /**
   * Carries the request inputs from the main thread to doInBackground.
   */
  private class ForecastParams {

    float latitude;
    float longitude;
    String dayNight;

    private ForecastParams(float latitude, float longitude, String dayNight) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.dayNight = dayNight;
    }
  }

  /**
   * doInBackground runs off the main thread and returns null for any network, parse or status
   * failure; onPostExecute runs on the main thread and applies only non-null results.
   */
  private class ForecastTask extends AsyncTask<ForecastParams, Void, ForecastInfo> {

    @Override
    protected ForecastInfo doInBackground(final ForecastParams... forecastParams) {
      ForecastInfo result = null;

      final int appVersion = wlApplication.getVersionCode();
      final String uid = wlApplication.getUID();

      try {
        final HttpRequest httpRequest;

        // The true argument URL-encodes the name/value pairs and appends them as a query string:
        // lat, long, dayNight, uid and ver.
        httpRequest = HttpRequest.get("https://forecast-api.example/forecast", true,
            "lat", forecastParams[0].latitude, "long", forecastParams[0].longitude, "dayNight", forecastParams[0].dayNight,
            "uid", uid, "ver", appVersion);

        final String response = httpRequest.body();
        final int code = httpRequest.code();

        LOGV(TAG, "code => " + code + " // response => " + response);

        // Parsing comes before the status check, so a non-200 body that parses is still discarded,
        // and a body that fails to parse throws JsonParseException, which is caught below and
        // returns null.
        result = new Gson().fromJson(response, ForecastInfo.class);

        if ((code != HttpURLConnection.HTTP_OK) || (result == null)) {
          LOGE(TAG, "ForecastInfo information is invalid. Code (" + code + "). Response from server:\n" + response);
          result = null;
        }
      } catch (final HttpRequest.HttpRequestException e) {
        LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
      } catch (final JsonParseException e) {
        LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
      }

      return result;
    }

    @Override
    protected void onPostExecute(final ForecastInfo forecastInfo) {
      if (forecastInfo != null) {
        ForecastUtils.setForecast(getApplicationContext(), forecastInfo);
        // The time zone offset from the current conditions is stored so the time views can use the
        // forecast location's zone.
        TimeUtils.setTimeZoneOffset(getApplicationContext(), forecastInfo.forecast.current.tz_offset);

        // update fragments to apply the latest Forecast information to view
        updateFragments(REFRESH_FORECAST);
        // Each call loops over all fragments separately, once for the forecast views and once for
        // the background images.
        updateFragments(REFRESH_BACKGROUND);
      }
    }
  }

  /**
   * Takes the application as its argument so it can look up the location without reaching into the
   * activity; callers override onPostExecute to use the result.
   */
  private static class GetGeoCodedLocationTask extends AsyncTask<WLApplication, Void, Location> {

    @Override
    protected Location doInBackground(WLApplication... params) {
      return params[0].getCheckLocation(true);
    }
  }
}
