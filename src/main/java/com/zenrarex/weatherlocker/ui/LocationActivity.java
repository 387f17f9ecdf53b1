/*
 * Hosts two location pickers in a ViewPager with an icon tab indicator: a text search at index 0
 * and a map search at index 1. Either page can end the flow by calling the public
 * rememberCustomLocation, which saves the point to preferences and finishes with RESULT_OK. On
 * each window focus change the activity refreshes the banner ad, as the button customization
 * screen does. It also starts or stops the text search fragment's animation, finding that fragment
 * by the tag FragmentPagerAdapter gives it.
 */
package com.zenrarex.weatherlocker.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.widget.TabIconPageIndicator;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.viewpagerindicator.IconPagerAdapter;

public class LocationActivity extends ActionBarActivity {
    private static final String TAG = LogUtils.makeLogTag(LocationActivity.class);

    /**
     * Page positions used to look up fragments through getViewPagerFragment; they match the order
     * in MethodAdapter.getItem.
     */
    public static final int TEXT_SEARCH_FRAGMENT_INDEX = 0;
    public static final int MAP_SEARCH_FRAGMENT_INDEX = 1;

    /**
     * Kept public so code outside this class can reach the pager.
     */
    public ViewPager viewPager;

    private AdView mAdView;
    private IMBanner mIMBanner;
    private WLApplication mApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApplication = (WLApplication) getApplicationContext();

        FragmentPagerAdapter adapter = new MethodAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.loc_vpager);
        viewPager.setAdapter(adapter);

        TabIconPageIndicator indicator = (TabIconPageIndicator) findViewById(R.id.loc_pindicator);
        indicator.setViewPager(viewPager);
    }

    private void updateADs() {
        // Both flags must be unset for ads; with Play services an AdMob banner is used, otherwise
        // an InMobi one.
        if (!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this)) {
            if (mApplication.isGooglePlayServicesAvailable())
                createAdView();
            else
                createIMBanner();
        }
    }

    public void rememberCustomLocation(double latitude, double longitude, String desc) {
        // The coordinates are narrowed to float before storage, so some double precision is lost.
        PrefUtils.setCustomLocation(this, (float) latitude, (float) longitude, desc);
        Toast.makeText(this, getString(R.string.location_is_changed_successfully),
                Toast.LENGTH_SHORT).show();
        // The caller sees RESULT_OK only on this path; leaving any other way keeps the default
        // result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");

        updateADs();

        // Run the text search animation only while the window has focus.
        LocationTextSearchFragment fragment = (LocationTextSearchFragment)getViewPagerFragment(TEXT_SEARCH_FRAGMENT_INDEX);
        // The fragment is null until the pager has created page 0, so the animation call is
        // skipped then.
        if (fragment != null) {
            if (hasFocus)
                fragment.startAnimation();
            else
                fragment.stopAnimation();
        }
    }

    private void createAdView() {
        if (mAdView == null) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            mAdView.setAdSize(AdSize.SMART_BANNER);
            RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.rl_ad_container);
            adLayout.addView(mAdView);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    private void createIMBanner() {
        // The banner is created and attached only once; each call after that only reloads it.
        if (mIMBanner == null) {
            InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
            // 15: 320x50 banner unit
            mIMBanner = new IMBanner(this, "YOUR_INMOBI_APP_ID",
                    15);
            // 320x50 dp converted to pixels with rounding: at density 2.0 this gives 640x100.
            float density = getResources().getDisplayMetrics().density;
            int bWidth = (int) (320 * density + 0.5f);
            int bHeight = (int) (50 * density + 0.5f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
            mIMBanner.setLayoutParams(params);
            RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.rl_ad_container);
            adLayout.addView(mIMBanner);
        }

        mIMBanner.loadBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null)
            mAdView.destroy();
    }

    public Fragment getViewPagerFragment(int position) {
        // Rebuilds the tag that FragmentPagerAdapter assigns to its fragments from the pager id
        // and position; if that page has not been instantiated yet, the lookup returns null.
        String fragmentTag = "android:switcher:" + R.id.loc_vpager + ":"
                + position;
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(fragmentTag);
    }

    /**
     * Supplies the two search fragments along with the tab icons that TabIconPageIndicator draws.
     */
    private class MethodAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public MethodAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is text search; since getCount is 2, the default branch is reached only
            // for position 1, the map search.
            switch (position) {
                case 0:
                    fragment = LocationTextSearchFragment.newInstance();
                    break;
                default:
                    fragment = LocationMapSearchFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getIconResId(int index) {
            int iconResId;
            switch (index) {
                case 0:
                    iconResId = R.drawable.ic_locate_search;
                    break;
                default:
                    iconResId = R.drawable.ic_locate_map;
            }
            return iconResId;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
