/*
 * Lets the user pick a custom location through two swipeable tabs, text search and map search, and
 * then saves it. Each fragment is found again by the tag FragmentPagerAdapter gives it, so window
 * focus changes can start or stop the text-search animation. rememberCustomLocation is the exit
 * path: it stores the location in PrefUtils, returns RESULT_OK and finishes. A banner ad is added
 * lazily on focus change, under the same ad-free, premium and Play services checks.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.fragment.LocationMapSearchFragment;
import com.zenrarex.weatherlocker.ui.fragment.LocationTextSearchFragment;
import com.zenrarex.weatherlocker.ui.widget.TabIconPageIndicator;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.viewpagerindicator.IconPagerAdapter;

public class LocationActivity extends AppCompatActivity {
	private static final String TAG = LogUtils.makeLogTag(LocationActivity.class);

	/**
	 * Page positions used by getViewPagerFragment; they must match the order in
	 * MethodAdapter.getItem.
	 */
	public static final int TEXT_SEARCH_FRAGMENT_INDEX = 0;
	public static final int MAP_SEARCH_FRAGMENT_INDEX = 1;

	public ViewPager viewPager;

	private AdView mAdView;

	private WLApplication mApplication;

	// method adapter
	private class MethodAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		public MethodAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getIconResId(int position) {
			// Icon order mirrors getItem: position 0 is the search icon and every other position
			// the map icon.
			switch (position) {
			case 0:
				return R.drawable.ic_locate_search;
			default:
				return R.drawable.ic_locate_map;
			}
		}

		/**
		 * The pager calls this only when no fragment exists yet for the position. Position 0 gives
		 * text search and any other position gives map search.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return LocationTextSearchFragment.newInstance();
			default:
				return LocationMapSearchFragment.newInstance();
			}
		}
	}

	/**
	 * Creates and attaches the banner only once, but issues a fresh ad request on every call.
	 */
	private void createAdView() {
		if (mAdView == null) {
			mAdView = new AdView(this);

			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mAdView.setAdSize(AdSize.SMART_BANNER);

			RelativeLayout rlAdContainer = (RelativeLayout) findViewById(R.id.rl_ad_container);
			rlAdContainer.addView(mAdView);
		}

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Ads appear only when the user is neither ad-free nor premium and Google Play services are
	 * available; otherwise mAdView stays null.
	 */
	private void updateADs() {
		if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)
				|| !mApplication.isGooglePlayServicesAvailable()) {

		} else {
			createAdView();
		}
	}

	// get view pager fragment
	public Fragment getViewPagerFragment(int position) {
		// Rebuilds the tag that FragmentPagerAdapter assigns to its fragments, for example
		// "android:switcher:" + pager id + ":0" for text search. Returns null until that page has
		// been created.
		String tag = "android:switcher:" + R.id.loc_vpager + ":" + position;
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location);

		// ActionBar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// get Application object
		mApplication = (WLApplication) getApplicationContext();

		// initialize method adapter
		MethodAdapter adapter = new MethodAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.loc_vpager);
		viewPager.setAdapter(adapter);

		TabIconPageIndicator indicator = (TabIconPageIndicator) findViewById(R.id.loc_pindicator);
		indicator.setViewPager(viewPager);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAdView != null)
			mAdView.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mAdView != null)
			mAdView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mAdView != null)
			mAdView.resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");

		updateADs();

		// start or stop animation in text search mode
		LocationTextSearchFragment textSearchFragment = (LocationTextSearchFragment) getViewPagerFragment(TEXT_SEARCH_FRAGMENT_INDEX);
		// The fragment is null before its page is first attached. The animation runs only while
		// the window has focus.
		if (textSearchFragment != null) {
			if (hasFocus)
				textSearchFragment.startAnimation();
			else
				textSearchFragment.stopAnimation();
		}
	}

	public void rememberCustomLocation(double lat, double lng, String addr) {
		// Coordinates are narrowed from double to float before storage. RESULT_OK tells the
		// activity that started this one for a result that the location changed.
		PrefUtils.setCustomLocation(LocationActivity.this, (float) lat, (float) lng, addr);
		Toast.makeText(LocationActivity.this, getString(R.string.location_is_changed_successfully), Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
