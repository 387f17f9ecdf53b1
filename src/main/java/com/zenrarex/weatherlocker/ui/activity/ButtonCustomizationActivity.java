/*
 * Lets the user arrange the buttons shown in a GrabView, with a three-page swipeable tutorial and
 * an optional banner ad. onCreate loads the target list from PrefUtils, but only after checkRefund
 * may have reset it to a default string. Every change made through the Target callbacks (set, add,
 * delete) is written back to PrefUtils at once, while the reversed flag is saved only in onStop.
 * Tapping a shortcut opens AppSelectFragment, which reports the chosen app through onTargetSet
 * using the index it was created with. Ads are created lazily from onWindowFocusChanged and then
 * follow the activity's pause, resume and destroy callbacks.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.ActivityInfoWrapper;
import com.zenrarex.weatherlocker.ui.fragment.AppSelectFragment;
import com.zenrarex.weatherlocker.ui.fragment.ShareFragment;
import com.zenrarex.weatherlocker.ui.fragment.ShopFragment;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.viewpagerindicator.CirclePageIndicator;

// button customization activity
public class ButtonCustomizationActivity extends AppCompatActivity implements Target.OnTargetListener,
		AppSelectFragment.OnTargetSetListener, ShopFragment.NotEnoughCreditListener {
	private static final String TAG = LogUtils.makeLogTag(ButtonCustomizationActivity.class);

	/**
	 * Fewest targets the grid may hold. onTargetDelete refuses a deletion while the count is at or
	 * below it, so deleting never leaves fewer than three. checkRefund resets any longer list when
	 * extra buttons are not unlocked.
	 */
	public static final int NUM_TARGET_MIN = 3;
	
	private static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	
	/**
	 * Vibration length in milliseconds passed to Vibrator.vibrate when a shortcut is set.
	 */
	private static final int TARGET_SET_VIBRATE_DURATION = 30;
	
	private  WLApplication mApplication;

	private AdView mAdView;

    private GrabView mGrabView;
    
    private ViewPager mViewPager;
	
    /**
     * Fixed three-page tutorial adapter. Each page is inflated fresh from one template, and only
     * its background, image and text differ by position. Nothing is saved or restored across state
     * changes.
     */
    private static class TutorialPagerAdapter extends PagerAdapter {
    	private static final int PAGER_COUNT = 3;
		
		private LayoutInflater mInflater;
		
		public TutorialPagerAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return PAGER_COUNT;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Inflated without a parent so the view can be added to the pager below. A position
			// outside 0 to 2 would keep the template's own content, but getCount limits positions
			// to these three.
			final View view = mInflater.inflate(R.layout.button_customization_tut_template, null);
			final RelativeLayout rlContainer = (RelativeLayout) view.findViewById(R.id.rl_btn_custom_tut_container);
			final ImageView ivImg = (ImageView) view.findViewById(R.id.iv_btn_custom_tut_img);
			final TextView tvText = (TextView) view.findViewById(R.id.tv_btn_custom_tut_text);
			
			switch (position) {
			case 0:
				rlContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_1);
				ivImg.setImageResource(R.drawable.img_option_custom_tutorial_1);
				tvText.setText("Tap to app buttons");
				break;
			case 1:
				rlContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_2);
				ivImg.setImageResource(R.drawable.img_option_custom_tutorial_2);
				tvText.setText("Long press to delete");
				break;
			case 2:
				rlContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_3);
				ivImg.setImageResource(R.drawable.img_option_custom_tutorial_3);
				tvText.setText("Upgrade for buttons");
				break;
			}
			
			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}
    }

	/**
	 * Applies only to users who are neither premium nor have free buttons. If the saved list holds
	 * more than NUM_TARGET_MIN targets, it is overwritten with a fixed default string. For
	 * example, a saved list of 5 is replaced, while a list of exactly 3 is left alone. Must run
	 * before onCreate reads the list.
	 */
	private void checkRefund() {
		if (!PrefUtils.isPremium(this) && !PrefUtils.isButtonFree(this)) {
			if (PrefUtils.getTargetList(this).size() > NUM_TARGET_MIN) {
				PrefUtils.setTargetListWithStr(this, "DFT/UNLOCK-DFT/CAMERA-DFT/DETAIL");
			}
		}
	}

	/**
	 * Builds the smart-banner AdView once and adds it to the ad container, but requests a new ad
	 * on every call. As a result, each focus change that reaches here reloads the banner.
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
	 * Opens the shop screen of SettingsFragmentActivity through an action string plus shopType and
	 * selected extras. Used when the user taps an add button without the extra-buttons
	 * entitlement.
	 */
	private void showShopFragment() {
		Intent intent = new Intent(this, SettingsFragmentActivity.class);
		intent.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP");
		intent.putExtra("shopType", 1);
		intent.putExtra("selected", 0);

		startActivity(intent);
	}

	/**
	 * Ads appear only when the user is neither ad-free nor premium and Google Play services are
	 * available. Otherwise nothing is created, so mAdView stays null and the lifecycle methods
	 * skip it.
	 */
	private void updateADs() {
    	if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)
        		|| !mApplication.isGooglePlayServicesAvailable()) {

    	} else {
    		createAdView();
    	}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.button_customization);

		// get Application object
        mApplication = (WLApplication) getApplicationContext();

		// enable ActionBar app icon to behave as action to go back
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		// grab grid view
        mGrabView = (GrabView) findViewById(R.id.grab_view);
        // The reversed flag is restored here and written back in onStop.
        mGrabView.setReversed(PrefUtils.isTargetListReverse(this));
		// reset to the default buttons if extra buttons are not unlocked
        checkRefund();
        	
        // Reads the list after checkRefund, so a reset list is what the grid shows.
        mGrabView.setTargetList(PrefUtils.getTargetList(this));

		// grab view tutorial
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new TutorialPagerAdapter(this));
        
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setViewPager(mViewPager);
    }

	@Override
	public void onDestroy() {
		// mAdView is null when ads were never created.
		if (mAdView != null)
			mAdView.destroy();

		super.onDestroy();
	}

	@Override
	public void onNotEnoughCredit() {
		FragmentManager fm = getSupportFragmentManager();
		ShareFragment shareFragment = ShareFragment.newInstance();
		shareFragment.show(fm, "SHARE_FRAGMENT");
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
	public void onStart() {
		super.onStart();
		
		LogUtils.LOGI(TAG, "onStart()");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		LogUtils.LOGI(TAG, "onStop()");
		// Persists only the reversed flag; target list changes are already saved as they happen.
		PrefUtils.markTargetListReverse(this, mGrabView.getReversed());
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onTargetClick(Target target) { // on target click
		// Hides any visible delete button first, then acts by target type. The unlock button
		// cannot be changed, a shortcut opens the app picker for its index, and an add button is
		// replaced only with entitlement.
		int index = target.getIndex();
		LogUtils.LOGV(TAG, "onTargetClick(" + target.getIndex() + ")");
		
		// hide all delete buttons
		for (Target trgt : mGrabView.getTargetList()) {
			trgt.hideDeleteButton();
		}
		
		getResources();
		FragmentManager fm = getSupportFragmentManager();

		switch (target.getType()) {
		case UNLOCK:
			LogUtils.LOGV(TAG, "UNLOCK");
			Toast.makeText(this, getString(R.string.button_customize_keep_unlock_msg), Toast.LENGTH_SHORT).show();
			break;
		
		case SHORTCUT:
			LogUtils.LOGV(TAG, "SHORTCUT");
			
			// default detail button check; no restriction is applied
			if (target.getComponentName().equals("DFT/DETAIL") && !PrefUtils.isButtonFree(this)
					&& !PrefUtils.isPremium(this)) {
			}

			// The index comes back through onTargetSet to find which target to update.
			AppSelectFragment appSelectFragment = AppSelectFragment.newInstance(index);
			appSelectFragment.show(fm, "APP_SELECT_FRAGMENT");
			break;
		
		case ADD:
			LogUtils.LOGV(TAG, "ADD");

			// Replacing the add button changes the list, so the list is saved right away. Without
			// entitlement the list stays as it is and the shop opens instead.
			if (PrefUtils.isButtonFree(this) || PrefUtils.isPremium(this)) {
				mGrabView.replaceAddButton(index, this);

				// Mark most recent target list
				PrefUtils.setTargetList(this, mGrabView.getTargetList());
			} else {
				showShopFragment();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onTargetDelete(Target target) {
		// With no list there is nothing to delete.
		if (mGrabView.getTargetList() == null) return;
		
		// Example: with 4 targets, a delete drops the count to 3. With 3 targets the delete is
		// refused, a toast explains why, and all delete buttons are hidden.
		if (mGrabView.getNumTargetList() <= NUM_TARGET_MIN) {
			Toast.makeText(this, getString(R.string.button_customize_keep_three_msg), Toast.LENGTH_SHORT).show();
			
			// hide all delete buttons
			for (Target trgt : mGrabView.getTargetList()) {
				trgt.hideDeleteButton();
			}
		} else {
			mGrabView.removeTarget(target.getIndex(), this);

			// Mark most recent target list, when target is deleted
			PrefUtils.setTargetList(this, mGrabView.getTargetList());
		}
	}
	
	@Override
	public boolean onTargetLongClick(Target target) { // on target long click listener
		// A target without a delete button view reports the long press as unhandled and leaves
		// other targets' buttons as they are.
		if (target.getDeleteButtonView() == null) {
			return false;
		}
		
		// show it when selected target's delete button or hide it
		for (Target trgt : mGrabView.getTargetList()) {
			// Only the pressed target shows its delete button, so at most one is visible at a
			// time.
			if (trgt == target) {
				trgt.showDeleteButton();
			} else {
				trgt.hideDeleteButton();
			}
		}

		return true;
	}
	
	@Override
	public void onTargetSet(int index, ActivityInfoWrapper aiWrapper) {
		// index must be a valid position in the current list; it is the one AppSelectFragment
		// received from onTargetClick.
		Target target = mGrabView.getTargetList().get(index);

		// change shortcut
		target.setComponentName(new ComponentName(aiWrapper.packageName, aiWrapper.className));

		// change shortcut icon
		target.setDrawable(aiWrapper.icon);

		// vibrate
		if (PrefUtils.isVibrateOn(this)) {
			// Vibrates only when the vibrate preference is on.
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(TARGET_SET_VIBRATE_DURATION);
		}

		// toast
		Toast.makeText(this, getString(R.string.shortcut_changed), Toast.LENGTH_SHORT).show();
		
		// Mark most recent target list, when target is set
		PrefUtils.setTargetList(this, mGrabView.getTargetList());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");
		
		// Runs on every focus gain and loss, so the ad decision is rechecked each time, for
		// example after returning from the shop.
		updateADs();
	}
}
