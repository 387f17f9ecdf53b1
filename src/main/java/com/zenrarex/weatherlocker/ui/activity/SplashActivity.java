/*
 * Shows the splash animation while it settles permissions, gets a location fix and fetches a
 * forecast, then opens WeathersActivity. Once permissions are settled, onPermissionGranted starts
 * the weather update service, connects the Google API client and requests a forecast for the
 * stored location. onConnected then asks for one fresh fix, which is saved, triggers the update
 * and the forecast again, and is geocoded in the background. The end of the animation, each
 * finished forecast, a successful geocode and a failed connection all call checkAllTaskFinished,
 * which reads the shared flags and animDrawableCount. Once animDrawableCount reaches two, the
 * launch no longer waits for the tasks.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.Animatable2Compat;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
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
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import io.fabric.sdk.android.Fabric;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.PrefUtils.isStatusBarVisible;

/**
 * Implements both Google API client callbacks itself, so connection success and failure arrive
 * here and feed the same completion check as the animation and the tasks.
 */
public class SplashActivity extends Activity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = LogUtils.makeLogTag(SplashActivity.class);

    /**
     * Tags handed to doNextTask; only PLUS_ANIM_DRAWABLE_END changes state there, and every other
     * value just re-runs the completion check.
     */
    private static final int NEXT_NONE = 0;
    private static final int WEATHER_ANIM_END = 1;
    private static final int LOCKER_ANIM_END = 2;
    private static final int PLUS_ANIM_END = 3;
    private static final int PLUS_ANIM_DRAWABLE_END = 4;

    /**
     * Kept so the anonymous location listener can pass the activity to PrefUtils, because inside
     * the listener "this" refers to the listener.
     */
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;

    private ImageView titleWeatherView;
    private ImageView titlePlusView;
    private TextView logView;

    /**
     * Completion flags read by checkAllTaskFinished. isLocateDone is set by a geocode with a short
     * address or by a failed API connection. isForecastDone is set by any finished ForecastTask,
     * even one that returned null. isWeatherAnimFinished is set by the first animation end and is
     * never cleared afterwards.
     */
    private boolean isLocateDone = false;
    private boolean isForecastDone = false;
    private boolean isWeatherAnimFinished = false;

    /**
     * Lets checkAllTaskFinished stop a task that finishes after finish() from still launching
     * WeathersActivity.
     */
    private boolean backButtonPressed = false;
    /**
     * Counts animation ends; startAnimDrawable only starts a pass while it is below two. The
     * pre-Lollipop path sets it to two directly.
     */
    private int animDrawableCount = 0;
    /**
     * Guards against more than one launch of the next screen.
     */
    private int startActivityCount = 0;
    /**
     * Read by the listener in startAnimation when its animation ends, so a later startAnimation
     * call replaces the tag that an earlier, still-running animation will report.
     */
    private int nextTaskTag = NEXT_NONE;
    private boolean isFullScreen;

    private WLApplication wlApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGI(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting before the rest of setup runs.
        Fabric.with(this, new Crashlytics());

        setWindowFlag();

        setContentView(R.layout.splash);

        wlApplication = (WLApplication)getApplicationContext();

        mContext = this;

        //initialize GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        titleWeatherView = (ImageView)findViewById(R.id.iv_weather);
        titlePlusView = (ImageView)findViewById(R.id.iv_plus);
        logView = (TextView)findViewById(R.id.tv_log_view);

        // Must come after the client is built: below Android M, or when every permission is
        // already granted, onPermissionGranted runs at once and connects mGoogleApiClient.
        checkPermission();

        // On Lollipop and later this starts the first animation pass. Below that it shows a static
        // image and forces the count to two, so WeathersActivity is launched before onCreate
        // returns.
        startAnimDrawable();
    }

    /**
     * Below Android M, permissions are granted at install time, so it proceeds straight away.
     * Otherwise it collects each of the six permissions not yet granted and requests them together
     * under code 2001, or proceeds when none is missing.
     */
    @SuppressLint("NewApi")
    private void checkPermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionGranted();
            return;
        }

        int permissionFineLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionAccessCoarseLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        int permissionPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permissionWriteExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionGetAccounts = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int permissionBodySensors = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS);

        List<String> permissions = new ArrayList<String>();
        if(permissionFineLoc != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(permissionAccessCoarseLoc != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if(permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if(permissionWriteExtStorage != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(permissionGetAccounts != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if(permissionBodySensors != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BODY_SENSORS);
        }

        if(!permissions.isEmpty()) {
            String[] params = permissions.toArray(new String[permissions.size()]);
            // The answer arrives in onRequestPermissionsResult, whose 2001 case continues setup
            // whether or not each permission was granted.
            requestPermissions(params, 2001);
        } else {
            onPermissionGranted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LOGI(TAG, "onDestroy");
        // Disconnects only when connected, so destroying before a connection or after a failed one
        // does nothing here.
        disconnectLocationClient();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed = true;
        finish();
    }

    /**
     * Nothing happens until the first animation has ended, or at all after back was pressed. It
     * launches when location and forecast are both done or two passes have ended; otherwise it
     * plays the animation again. Example: the forecast is done but there is no fix, and the first
     * pass ends with count 1, so the animation replays. When the second pass ends the count is 2,
     * and the launch happens without the location.
     */
    private void checkAllTaskFinished() {
        if(!isWeatherAnimFinished) {
            return;
        }

        if(backButtonPressed) {
            return;
        }

        if((isLocateDone && isForecastDone) || animDrawableCount >= 2) {
            startWeathersActivity();
        } else {
            startAnimDrawable();
        }
    }

    /**
     * Records the end of the weather animation, then re-runs the completion check for any tag.
     */
    private void doNextTask(int tag) {
        switch(tag) {
            case PLUS_ANIM_DRAWABLE_END:
                isWeatherAnimFinished = true;
                break;
        }
        checkAllTaskFinished();
    }

    private void setWindowFlag() {
        // Hides the status bar when the preference says it should not be visible; isFullScreen
        // records which case applied.
        if(!isStatusBarVisible(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isFullScreen = true;
        } else {
            isFullScreen = false;
        }
    }

    /**
     * Loads a view animation and attaches it with setFillAfter so the view keeps its end state; on
     * end it hands the stored nextTaskTag to doNextTask. A null view leaves only the tag updated.
     */
    private void startAnimation(View v, int id, int nextTag) {
        nextTaskTag = nextTag;

        if(v != null) {
            Animation animation = AnimationUtils.loadAnimation(this, id);
            animation.setFillAfter(true);
            v.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    doNextTask(nextTaskTag);
                }
                @Override
                public void onAnimationRepeat(Animation animation)
                {}
                @Override
                public void onAnimationStart(Animation animation)
                {}
            });
        }
    }

    private void startAnimDrawable()
    {
        // Once two passes have ended no new pass starts, and the completion check launches instead
        // of calling back here.
        if(animDrawableCount < 2) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                //VectorDrawables
                AnimatedVectorDrawableCompat vdAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.splash_weather);
                // Each end increments the pass count before marking the animation finished, so the
                // check sees the new count.
                vdAnim.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable)
                    {
                        super.onAnimationEnd(drawable);
                        //animation end
                        animDrawableCount++;
                        doNextTask(PLUS_ANIM_DRAWABLE_END);
                    }
                });
                titleWeatherView.setImageDrawable(vdAnim);
                vdAnim.start();
            }
            else
            {
                //ResourceDrawables
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.splash_weather_img);
                ((ImageView)findViewById(R.id.iv_weather)).setImageDrawable(drawable);
                animDrawableCount = 2;
                doNextTask(PLUS_ANIM_DRAWABLE_END);
            }
        }
    }

    /**
     * Every call is counted, but only the first starts WeathersActivity with a fade. Later calls
     * do nothing, such as the check run when the second forecast finishes after launch.
     */
    private void startWeathersActivity() {
        startActivityCount++;
        if(startActivityCount <= 1) {
            Intent inWeather = new Intent(this, WeathersActivity.class);
            startActivity(inWeather);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    /**
     * Starts all three jobs at once: the forced weather update, the location connection whose
     * onConnected requests a fix, and a forecast for the already stored location. The splash can
     * therefore finish even if no new fix arrives.
     */
    private void onPermissionGranted() {
        updateWeather();

        //connect to google play service and get location
        connectLocationClient();

        //set new forecast data
        getNewForecast();
    }

    /**
     * Guarded so a second call while connected does not reconnect.
     */
    private void connectLocationClient() {
        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private void getNewLocation() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The splash needs one fix; the request ends with it.
        locationRequest.setNumUpdates(1);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, locationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // The fix is saved before the update and the second forecast start, so
                            // anything they read from the stored location already holds it.
                            if (location != null) {
                                PrefUtils.setFusedLocation(mContext, location.getTime(), (float)location.getLatitude(), (float)location.getLongitude(), location.getAccuracy());
                                updateWeather();
                                getNewForecast();

                                //get location
                                new GetGeoCodedLocationTask(){
                                    @Override
                                    protected void onPostExecute(com.zenrarex.weatherlocker.model.Location location) {
                                        // Only a result with a short address counts as located;
                                        // otherwise isLocateDone stays false and the launch waits
                                        // until two animation passes have ended.
                                        if(location != null && location.shortAddress != null) {
                                            //location determined
                                            isLocateDone = true;
                                            checkAllTaskFinished();
                                        }
                                    }
                                }.execute(wlApplication);
                            }
                        }
                    }
            );
        } catch (SecurityException e) {
            // requestLocationUpdates throws SecurityException when location permission is missing.
            // It and any other failure are only printed, leaving isLocateDone false so the launch
            // falls back to the animation count.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWeather() {
        // Asks WeatherUpdateService for an update with EXTRA_FORCE set. It is called once after
        // permissions and again after each new fix.
        Intent i = new Intent(this, WeatherUpdateService.class);
        i.setAction("com.zenrarex.weatherlocker.UPDATE_WEATHER");
        i.putExtra("EXTRA_FORCE", true);
        startService(i);
    }

    /**
     * Carries the coordinates and the day/night value into ForecastTask.execute.
     */
    private static class ForecastParams {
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
     * Fetches the forecast on a background thread and reports back on the UI thread. There it
     * stores any valid result and always marks the forecast step done, so a network or parse
     * failure never blocks the launch.
     */
    private class ForecastTask extends AsyncTask<ForecastParams, Void, ForecastInfo> {
        @Override
        protected ForecastInfo doInBackground(ForecastParams... params) {
            int versionCode = wlApplication.getVersionCode();
            String uid = wlApplication.getUID();
            ForecastInfo forecast = null;
            try {
                // The true argument makes HttpRequest URL-encode the query built from these
                // name/value pairs.
                HttpRequest request = HttpRequest.get("https://api.forecast-service.example/forecast", true,
                        "lat", params[0].latitude,
                        "long", params[0].longitude,
                        "dayNight", params[0].dayNight,
                        "uid", uid,
                        "ver", versionCode);
                String response = request.body();
                int responseCode = request.code();

                LOGV(TAG, "code => " + responseCode + " // response => " + response);

                // Parsing happens before the status check: an empty body parses to null, and a
                // body with a code other than 200 is discarded even if it parsed.
                forecast = new Gson().fromJson(response, ForecastInfo.class);

                if(responseCode != HttpURLConnection.HTTP_OK || forecast == null) {
                    LOGE(TAG, "ForecastInfo information is invalid. Code ("+responseCode+"). Response from server:\n" + response);
                    forecast = null;
                }
            } catch (HttpRequest.HttpRequestException e) {
                LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
            } catch (JsonParseException e) {
                LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
            }
            // Null after either caught exception as well as after an invalid response.
            return forecast;
        }

        @Override
        protected void onPostExecute(ForecastInfo forecast) {
            if(forecast != null) {
                ForecastUtils.setForecast(getApplicationContext(), forecast);

                // The time zone offset is saved only when the server sent one.
                if(forecast.forecast.current.tz_offset != null) TimeUtils.setTimeZoneOffset(getApplicationContext(), forecast.forecast.current.tz_offset);
            }

            isForecastDone = true;
            checkAllTaskFinished();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 1001:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            // Same code as checkPermission uses; the grant results are not inspected, so setup
            // continues either way.
            case 2001:
                onPermissionGranted();
                break;
        }
    }

    /**
     * The location request needs a connected client, so the fix is requested from here.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        //get location
        getNewLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * A failed connection counts the location step as done, so the splash does not wait for a fix
     * that cannot come.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        isLocateDone = true;
        checkAllTaskFinished();
    }

    /**
     * Runs the application's getCheckLocation(true) off the UI thread; the anonymous subclass in
     * getNewLocation supplies onPostExecute.
     */
    private static class GetGeoCodedLocationTask extends AsyncTask<WLApplication, Void, com.zenrarex.weatherlocker.model.Location> {

        @Override
        protected com.zenrarex.weatherlocker.model.Location doInBackground(WLApplication... params) {
            return params[0].getCheckLocation(true);
        }
    }

    /**
     * Builds the request from getCheckLocation(false) and the current day/night value, then starts
     * a ForecastTask. Each call leads to its own isForecastDone update and completion check.
     */
    public void getNewForecast() {
        com.zenrarex.weatherlocker.model.Location location = wlApplication.getCheckLocation(false);
        String dayNight = TimeUtils.getDayNight(-1);
        ForecastParams forecastParams = new ForecastParams(location.latitude, location.longitude, dayNight);

        new ForecastTask().execute(forecastParams);
    }
}
