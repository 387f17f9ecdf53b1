/*
 * Shows a forecast web page in a WebView for the location the application already holds, with the
 * same optional banner ad as other screens. The coordinates come from getCheckLocation(false) in
 * onCreate and are formatted into the page URL. The ad is created on window focus when the user is
 * neither ad-free nor premium and Play services are available. It is paused, resumed and destroyed
 * with the activity.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.Locale;

public class WeatherDetailActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(WeatherDetailActivity.class);
    private AdView mAdView;
    private WLApplication mApplication;

    /**
     * The first call builds the banner and adds it to the container; every call loads a fresh ad
     * into it.
     */
    private void createAdView() {
        if (mAdView == null) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mAdView.setAdSize(AdSize.SMART_BANNER);
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.rl_ad_container);
            adContainer.addView(mAdView);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void updateADs() {
        if(!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this) && mApplication.isGooglePlayServicesAvailable()) {
            createAdView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail);

        mApplication = (WLApplication)getApplicationContext();
        // Read once at creation, so a location change while the screen is open does not reload the
        // page.
        Location location = mApplication.getCheckLocation(false);

        LogUtils.LOGD(TAG, "webView");
        // %f writes six decimal places, so a latitude of 37.5 appears as 37.500000 in the query.
        WebView webView = (WebView)findViewById(R.id.detail_webview);
        // coordinates in the query must use '.' as decimal separator regardless of device locale
        webView.loadUrl(String.format(Locale.US,
                "http://i.wund.com/cgi-bin/findweather/getForecast?apiref=YOUR_API_REF&query=%f,%f#current",
                location.latitude, location.longitude));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Destroyed only if it was created, since the banner is built lazily on focus.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogUtils.LOGI(TAG, "onResume()");

        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogUtils.LOGI(TAG, "onStart()");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LogUtils.LOGI(TAG, "onStop()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");

        // Called on each focus change, gained or lost, so ads are requested again whenever focus
        // moves.
        updateADs();
    }
}
