/*
 * Lets the user edit the list of targets shown by a GrabView. Tapping a shortcut opens an app
 * picker, tapping the add target inserts a new one, and a long press arms a delete button. The
 * activity takes GrabView target events, the picker's onTargetSet callback and the shop's credit
 * callback. After each change it writes the whole target list back through PrefUtils, and onCreate
 * reads that list on the next launch. Users without the premium or button-free flag are held back:
 * an oversized saved list is reset, and adding opens the shop instead. For users who are not
 * ad-free, a banner ad is loaded on window focus changes, and a three-page tutorial pager is set
 * up at creation.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class ButtonCustomizationActivity extends ActionBarActivity implements Target.OnTargetListener,
        AppSelectFragment.OnTargetSetListener, ShopFragment.NotEnoughCreditListener {
    private static final String TAG = LogUtils.makeLogTag(ButtonCustomizationActivity.class);

    private static final boolean PRE_HONEYCOMB = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);

    private WLApplication mApplication;
    private GrabView mGrabView;
    private ViewPager mViewPager;
    private AdView mAdView;
    private IMBanner mIMBanner;

    /**
     * Fewest targets onTargetDelete will leave; any delete request made while the list holds this
     * many or fewer is refused.
     */
    public static final int NUM_TARGET_MIN = 3;

    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate(long) when a picked app is
     * assigned to a target.
     */
    private static final int TARGET_SET_VIBRATE_DURATION = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_customization);

        mApplication = (WLApplication) getApplicationContext();
        mGrabView = (GrabView) findViewById(R.id.grab_view);
        // The reversed flag read here is the one onStop saves from the GrabView, so the
        // orientation survives between visits.
        mGrabView.setReversed(PrefUtils.isTargetListReverse(this));
        // Runs before the target list is read from preferences, so any reset written by
        // checkRefund is what the GrabView loads next.
        checkRefund();
        mGrabView.setTargetList(PrefUtils.getTargetList(this));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new TutorialPagerAdapter(this));
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");
        // Called on both focus gain and focus loss, so a fresh ad request goes out each time; the
        // ad views themselves are created only once.
        updateADs();
    }

    private void updateADs() {
        // Ads are shown only when both the ad-free and premium flags are unset; Play services
        // availability picks AdMob, otherwise InMobi.
        if (!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this)) {
            if (mApplication.isGooglePlayServicesAvailable())
                createAdView();
            else
                createIMBanner();
        }
    }

    private void createAdView() {
        // The view is built and added to the container only on the first call; later calls skip
        // straight to a new load request.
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
        if (mIMBanner == null) {
            InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
            // 15: 320x50 banner unit
            mIMBanner = new IMBanner(this, "YOUR_INMOBI_APP_ID",
                    15);
            // Converts the 320x50 dp banner size to pixels, rounding to the nearest pixel: at
            // density 1.5, 320*1.5+0.5 = 480.5 gives 480 and 50*1.5+0.5 = 75.5 gives 75.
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

    private void checkRefund() {
        // For a user with neither premium nor the button-free flag, a list longer than three
        // targets is overwritten in preferences with the three-entry default string.
        if (!PrefUtils.isPremium(this) && !PrefUtils.isButtonFree(this) && mGrabView.getNumTargetList() > 3) {
            PrefUtils.setTargetListWithStr(this,
                    "DFT/UNLOCK-DFT/CAMERA-DFT/DETAIL");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the AdMob view gets resume, pause and destroy calls; the InMobi banner gets no
        // lifecycle calls here.
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.LOGI(TAG, "onStart()");
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().setSampleRate(1.0);
    }


    @Override
    public void onStop() {
        super.onStop();
        LogUtils.LOGI(TAG, "onStop()");
        EasyTracker.getInstance().activityStop(this);
        // Saves the current orientation so that onCreate can restore it through setReversed.
        PrefUtils.markTargetListReverse(this, mGrabView.getReversed());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onTargetClick(Target target) {
        final int targetIndex = target.getIndex();
        LogUtils.LOGV(TAG, "onTargetClick(" + target.getIndex() + ")");

        // Any tap first clears every armed delete button, so tapping elsewhere cancels a pending
        // long-press delete.
        for (Target tg : mGrabView.getTargetList()) {
            tg.hideDeleteButton();
        }

        DialogFragment asFragment;
        getResources();
        FragmentManager fm = getSupportFragmentManager();
        switch (target.getType()) {
            case UNLOCK:
                LogUtils.LOGV(TAG, "UNLOCK");
                Toast.makeText(this, getString(R.string.button_customize_keep_unlock_msg),
                        Toast.LENGTH_SHORT).show();
                break;
            case SHORTCUT:
                LogUtils.LOGV(TAG, "SHORTCUT");
                if (target.getComponentName().equals("DFT/DETAIL")
                        && !PrefUtils.isButtonFree(this) && !PrefUtils.isPremium(this)) {
                }

                // The picker gets the target's index and hands it back as the position argument of
                // onTargetSet, which uses it to look up this same target.
                asFragment = AppSelectFragment.newInstance(targetIndex);
                asFragment.show(fm, "APP_SELECT_FRAGMENT");
                break;
            case ADD:
                LogUtils.LOGV(TAG, "ADD");
                // Free users are sent to the shop and the list is left untouched; otherwise the
                // add target is replaced in place and the new list is saved at once.
                if (!PrefUtils.isButtonFree(this)
                        && !PrefUtils.isPremium(this)) {
                    showShopFragment();
                    break;
                }

                mGrabView.replaceAddButton(targetIndex, this);
                PrefUtils.setTargetList(this, mGrabView.getTargetList());
                break;
        }
    }

    private void showShopFragment() {
        // Opens the shop as a separate activity through the settings screen's shop action, with
        // two integer extras for that activity.
        Intent intent = new Intent(this, SettingsFragmentActivity.class);
        intent.setAction("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP");
        intent.putExtra("shopType", 2);
        intent.putExtra("selected", 2);
        startActivity(intent);
    }

    /**
     * A target with a delete button view gets its button shown while all others are hidden, and
     * true is returned to consume the long press; targets without one return false.
     */
    @Override
    public boolean onTargetLongClick(Target target) {
        /* Delete target except for add button */
        if (target.getDeleteButtonView() != null) {
            for (Target tg : mGrabView.getTargetList()) {
                if (tg == target) {
                    tg.showDeleteButton();
                } else
                    tg.hideDeleteButton();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTargetDelete(Target target) {
        // With three or fewer targets, for example exactly three, a toast is shown, all delete
        // buttons are hidden and nothing is removed; with four, the target is removed and the
        // shorter list is saved.
        if (mGrabView.getTargetList() == null)
            return;

        if (mGrabView.getNumTargetList() <= NUM_TARGET_MIN) {
            Toast.makeText(this, getString(R.string.button_customize_keep_three_msg),
                    Toast.LENGTH_SHORT).show();
            for (Target tg : mGrabView.getTargetList()) {
                tg.hideDeleteButton();
            }
            return;
        }

        mGrabView.removeTarget(target.getIndex(), this);
        PrefUtils.setTargetList(this, mGrabView.getTargetList());
    }

    @Override
    public void onTargetSet(int position, ActivityInfoWrapper activityInfo) {
        // position is the index given to AppSelectFragment in onTargetClick; the target is updated
        // in place with the app's component and icon, then the list is saved.
        Target target = mGrabView.getTargetList().get(position);
        ComponentName comp = new ComponentName(activityInfo.packageName,
                activityInfo.className);
        target.setComponentName(comp);
        target.setDrawable(activityInfo.icon);
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(TARGET_SET_VIBRATE_DURATION);

        Toast.makeText(this, getString(R.string.shortcut_changed), Toast.LENGTH_SHORT).show();
        PrefUtils.setTargetList(this, mGrabView.getTargetList());
    }

    @Override
    public void onNotEnoughCredit() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment shareFragment = ShareFragment.newInstance();
        shareFragment.show(fm, "SHARE_FRAGMENT");
    }

    /**
     * Serves three fixed tutorial pages from one template layout, each page differing only in
     * background, image and caption.
     */
    private static class TutorialPagerAdapter extends PagerAdapter {
        private static final int PAGER_COUNT = 3;
        private LayoutInflater mInflater;

        public TutorialPagerAdapter(Context context) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return PAGER_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            RelativeLayout tutContainer;
            ImageView tutImageView;
            TextView tutTextView;
            View v = mInflater.inflate(R.layout.button_customization_tut_template, null);

            tutContainer = (RelativeLayout) v.findViewById(R.id.rl_btn_custom_tut_container);
            tutImageView = (ImageView) v.findViewById(R.id.iv_btn_custom_tut_img);
            tutTextView = (TextView) v.findViewById(R.id.tv_btn_custom_tut_text);

            // getCount caps positions at 0 to 2; any other position would leave the template's
            // defaults in place.
            switch (position) {
                case 0:
                    tutContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_1);
                    tutImageView.setImageResource(R.drawable.img_option_custom_tutorial_1);
                    tutTextView.setText("Tap to app buttons");
                    break;
                case 1:
                    tutContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_2);
                    tutImageView.setImageResource(R.drawable.img_option_custom_tutorial_2);
                    tutTextView.setText("Long press to delete");
                    break;
                case 2:
                    tutContainer.setBackgroundResource(R.drawable.bg_option_custom_tutorial_3);
                    tutImageView.setImageResource(R.drawable.img_option_custom_tutorial_3);
                    tutTextView.setText("Upgrade for buttons");
                    break;
                default:
                    break;
            }

            ((ViewPager)container).addView(v, 0);
            // The returned view is also what destroyItem later removes from the pager.
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no page state is saved; restoreState ignores what it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
