/*
 * Runs a full-screen lock screen that shows the clock, date, weather, location, battery level and
 * a shuffled photo background, and is dismissed through a grab-to-target control. Lifecycle
 * callbacks drive it: a screen-off intent arriving in onNewIntent sets mJustAfterScreenOff, the
 * next start (resume before Honeycomb) posts ACTIVATE_LOCKSCREEN to refresh every panel and
 * restart the background and clock loop, and stop (pause before Honeycomb) posts
 * DEACTIVATE_LOCKSCREEN. Most UI work goes through the weak-reference handler as numbered
 * messages, so it runs in queue order on the main thread. A chosen target passes through
 * onTrigger, an optional password check in onFinish, then doOnTrigger. mIsUnlocked records a real
 * unlock so that onStop does not relaunch the screen.
 */
package com.zenrarex.weatherlocker.ui.activity;

import static com.zenrarex.weatherlocker.WLApplication.PRE_HONEYCOMB;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGD;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.ui.background.BackgroundRenderer;
import com.zenrarex.weatherlocker.ui.background.widget.BackgroundView;
import com.zenrarex.weatherlocker.ui.background.widget.PreviewImageView;
import com.zenrarex.weatherlocker.ui.widget.FakeDialog;
import com.zenrarex.weatherlocker.ui.widget.PasswordLock;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements the grab view's trigger callback, the Play Services connection callbacks for one-shot
 * location fixes, and the password lock's finish and cancel callbacks, all delivered on the main
 * thread.
 */
public class LockScreenActivity extends OrmLiteBaseActivity<DatabaseHelper>
        implements View.OnClickListener, GrabView.OnTriggerListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PasswordLock.OnFinishListener {
    private static final String TAG = makeLogTag(LockScreenActivity.class);

    /**
     * Message codes for mHandler; each value is routed in handleMessage to the matching handle
     * method.
     */
    public static final int HIDE_PREVIEW = 1;
    public static final int TURN_OFF_BG_ANIMATION = 2;
    public static final int UPDATE_AUTHOR = 3;

    private static final int START_UPDATE_TIME = 4;
    private static final int STOP_UPDATE_TIME = 5;
    private static final int UPDATE_TIME = 6;
    private static final int RESET_LAYOUT = 7;
    private static final int BG_VIEW_RESUME = 8;
    private static final int BG_VIEW_PAUSE = 9;
    private static final int ACTIVATE_LOCKSCREEN = 10;
    private static final int DEACTIVATE_LOCKSCREEN = 11;
    private static final int RELAUNCH_LOCKSCREEN = 12;

    /**
     * BG_VIEW_RESUME waits 2000 ms after activation, and any BG_VIEW_PAUSE posted in between
     * removes it, so a quick screen off and on never starts the animation.
     */
    private static final long BG_VIEW_RESUME_DELAY = 2000;
    /**
     * Delay in ms between onStop and the relaunch of the lock screen.
     */
    private static final long RELAUNCH_LOCKSCREEN_DELAY = 100;

    /**
     * Period in ms of the UPDATE_TIME loop that handleUpdateTime re-posts.
     */
    private static final int UPDATE_INTERVAL = 1000;

    private static final String EXTRA_SHOW_ALERT_ABNORMAL_UNLOCK = "EXTRA_SHOW_ALERT_ABNORMAL_UNLOCK";

    private static final int INNER_CIRCLE_RADIUS_DP = 80;
    private static final int OUTER_CIRCLE_RADIUS_DP = 129;

    private static final float SIN60 = (float) Math.sin(Math.PI / 3.0);

    /**
     * mSelectedIndex holds -1 when nothing is chosen, -2 for the settings button, or a zero-based
     * index into the grab view's target list.
     */
    private static final int NO_OPTION_SELECTED_INDEX = -1;
    private static final int SETTING_INDEX = -2;

    /**
     * Starts as a 12-hour pattern; activateLockScreen swaps both patterns from the 24-hour
     * preference, e.g. 13:05 becomes "01:05" with "PM" in an English locale, or "13:05" with an
     * empty AM/PM text.
     */
    private SimpleDateFormat mTimeDateFormat = new SimpleDateFormat("hh:mm");
    private SimpleDateFormat mAmPmDateFormat = new SimpleDateFormat("a");

    private Context mContext;
    /**
     * Set by a screen-off intent and by the first deactivation; it makes the next activation
     * reload backgrounds and blocks the relaunch in onStop.
     */
    private boolean mJustAfterScreenOff = false;
    /**
     * True from onCreate until the first deactivation; activateLockScreen skips loading
     * backgrounds while it is true, since onCreate has already loaded them.
     */
    private boolean mFirstLaunch = false;
    private int mSelectedIndex = NO_OPTION_SELECTED_INDEX;
    /**
     * Checked by the settings button so it does nothing while a grab is in progress.
     */
    private boolean mIsGrabbing = false;
    /**
     * Set true only by an unlock target or a return from a launched activity; activation and
     * onStart clear it again.
     */
    private boolean mIsUnlocked = false;
    private WLApplication mApplication;
    /**
     * Starts true, is cleared by onPause and set again by a screen-off intent, so it tells whether
     * a screen-off arrived since the last pause.
     */
    private boolean mIsOnNewIntentCalled = true;

    private TextView mLocationView;
    private ImageView mWeatherIcon;
    private TextView mWeatherDescView;
    private TextView mTimeView;
    private TextView mAmPmView;
    private TextView mDateView;
    private TextView mTemperatureView;
    private TextView mTemperatureLowView;
    private TextView mTemperatureHighView;
    private TextView mRainRateView;
    private TextView mAuthorView;
    private RelativeLayout mMainContainer;
    private RelativeLayout mPasswordContainer;
    private PasswordLock mPasswordLock;

    private BackgroundView mBackgroundView;
    private PreviewImageView mPreviewImageView;
    private GrabView mGrabView;
    private ImageButton mSettingButton;
    private AdView mAdView;

    private GoogleApiClient mGoogleApiClient;

    private SystemDialogReceiver receiver;
    private String[] mWeatherDescriptions;
    private int[] mWeatherIcons;
    private FakeDialog mFakeDialog;

    // for Battery
    private LinearLayout mBatteryLayout;
    private ImageView mBatteryImageView;
    private TextView mBatteryTextView;

    private SharedPreferences mPrefs;

    /**
     * Handler holding only a weak reference to the activity, so messages still queued, such as a
     * delayed BG_VIEW_RESUME, do not keep a destroyed activity alive.
     */
    protected WeakReferenceHandler mHandler = new WeakReferenceHandler(this);

    protected static class WeakReferenceHandler extends Handler {
        WeakReference<LockScreenActivity> mActivity;

        public WeakReferenceHandler(LockScreenActivity instance) {
            mActivity = new WeakReference<LockScreenActivity>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            LockScreenActivity activity = mActivity.get();
            // The activity has been garbage-collected; the message is dropped.
            if (activity == null) return;

            switch (msg.what) {
                case LockScreenActivity.HIDE_PREVIEW:
                    activity.handleHidePreview();
                    break;
                case LockScreenActivity.TURN_OFF_BG_ANIMATION:
                    activity.handleTurnOffBGAnimation();
                    break;
                case LockScreenActivity.UPDATE_AUTHOR:
                    activity.handleUpdateAuthor((String) msg.obj);
                    break;
                case START_UPDATE_TIME:
                    activity.handleStartUpdateTime();
                    break;
                case STOP_UPDATE_TIME:
                    activity.handleStopUpdateTime();
                    break;
                case UPDATE_TIME:
                    activity.handleUpdateTime();
                    break;
                case RESET_LAYOUT:
                    activity.handleResetLayout();
                    break;
                case BG_VIEW_RESUME:
                    activity.handleBGViewResume();
                    break;
                case BG_VIEW_PAUSE:
                    activity.handleBGViewPause();
                    break;
                case ACTIVATE_LOCKSCREEN:
                    activity.activateLockScreen();
                    break;
                case DEACTIVATE_LOCKSCREEN:
                    activity.deactivateLockScreen();
                    break;
                case RELAUNCH_LOCKSCREEN:
                    // Restarts this activity in a new task with the relaunch action; onNewIntent
                    // receives it if the instance is still alive.
                    Intent lockScreenIntent = new Intent(activity.getApplicationContext(), LockScreenActivity.class);
                    lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    lockScreenIntent.setAction(ACTION_RELAUNCH_LOCKSCREEN);

                    // The extra is set only when the password screen was showing at the moment of
                    // stopping, and it makes onNewIntent fade in the alert text.
                    if (activity.mPasswordContainer != null) {
                        if (activity.mPasswordContainer.getVisibility() == View.VISIBLE) {
                            lockScreenIntent.putExtra(EXTRA_SHOW_ALERT_ABNORMAL_UNLOCK, true);
                        }
                    }

                    activity.getApplicationContext().startActivity(lockScreenIntent);
                    LOGI(TAG, "Prevent abnormal unlocking... Relaunch the locker");
                    break;
            }
        }
    };

    private void activateLockScreen() {
        LOGI(TAG, "activateLockScreen()");

        // Before Honeycomb the preview image is shown at once, because the background view is
        // paused there by onPause.
        if (PRE_HONEYCOMB) {
            mPreviewImageView.show();
        }

        // Re-reading the format on every activation picks up a change made in settings without
        // recreating the activity.
        boolean is24hour = mPrefs.getBoolean(getString(R.string.pref_key_24hour_format), false);

        if (is24hour) {
            mTimeDateFormat.applyPattern("HH:mm");
            mAmPmDateFormat.applyPattern("");
        } else {
            mTimeDateFormat.applyPattern("hh:mm");
            mAmPmDateFormat.applyPattern("a");
        }

        updateTimeStatus();
        updateWeatherStatus();
        updateLocation();

        boolean isBatteryOn = mPrefs.getBoolean(getString(R.string.pref_key_battery_status), false);
        mBatteryLayout.setVisibility(isBatteryOn ? View.VISIBLE : View.GONE);

        // Full restart only after a screen-off, on pre-Honeycomb devices, or when no screen-off
        // intent came since the last pause and the user did not unlock; otherwise only the status
        // texts above are refreshed.
        if (PRE_HONEYCOMB || mJustAfterScreenOff || (!mIsOnNewIntentCalled && !mIsUnlocked)) {
            mIsUnlocked = false;
            mJustAfterScreenOff = false;

            // Drops a pending layout reset so it cannot run after the restart.
            mHandler.removeMessages(RESET_LAYOUT);

            if (!mFirstLaunch) {
                loadPresentWeatherBackgrounds();
            }
            mPreviewImageView.setVisibility(View.VISIBLE);

            // The preview image stays on screen for 2000 ms before the animated background
            // resumes; the clock loop starts at once.
            mHandler.sendEmptyMessageDelayed(BG_VIEW_RESUME, BG_VIEW_RESUME_DELAY);
            mHandler.sendEmptyMessage(START_UPDATE_TIME);

            mIsUnlocked = false;
        } else {
            mIsUnlocked = false;
        }
    }

    private void checkExistShortcut() {
        // Builds the alternative camera as a "package/class" string, the same form the target list
        // uses for non-default entries.
        String ex = PrefUtils.getCameraAlternativePkg(this) + "/" +
                PrefUtils.getCameraAlternativeCls(this);
        String cur = PrefUtils.getTargetListStr(this);

        LOGD(TAG, "Check ShortCuts, ex : " + ex + " cur : " + cur);

        // When the list is still default but a camera alternative is set, the middle camera entry
        // is swapped for it, e.g. package "a.b" and class "a.b.Cam" give
        // "DFT/UNLOCK-a.b/a.b.Cam-DFT/DETAIL".
        if (PrefUtils.isTargetListDefault(this) &&
                !PrefUtils.isCameraAlternativeDefault(this)) {

            LOGD(TAG, "CameraAlternative is not default, but TargetList is default. Should be changed.");

            PrefUtils.setTargetListWithStr(this, "DFT/UNLOCK-" + ex + "-DFT/DETAIL");
        }
    }

    private void checkRefund() {
        // Without premium or the button-free option, a list of more than three targets, as counted
        // by the grab view, is reset to the default three: unlock, camera and detail.
        if (!PrefUtils.isPremium(this) && !PrefUtils.isButtonFree(this) &&
                mGrabView.getNumTargetList() > 3) {
            PrefUtils.setTargetListWithStr(this, "DFT/UNLOCK-DFT/CAMERA-DFT/DETAIL");
        }
    }

    private void createAdView() {
        // The ad view is built and added to its container once; later calls only request a new ad
        // into the existing view.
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

    private void createIMBanner() {
    }

    /**
     * Called when the lock screen leaves view; it freezes the background behind the preview image
     * and stops the clock loop.
     */
    private void deactivateLockScreen() {
        LOGI(TAG, "deactivateLockScreen()");

        mPreviewImageView.show();
        // Both messages go to the front of the queue, so STOP_UPDATE_TIME, posted second, runs
        // first and BG_VIEW_PAUSE right after it, ahead of any message queued earlier.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(BG_VIEW_PAUSE));

        // The first deactivation after onCreate marks the screen as just turned off, so the
        // following activation reloads fresh backgrounds.
        if (mFirstLaunch) {
            mJustAfterScreenOff = true;
            mFirstLaunch = false;
        }

        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(STOP_UPDATE_TIME));

        LOGV(TAG, "mIsUnlocked => " + mIsUnlocked);

        LOGV(TAG, "add flag FLAG_KEEP_SCREEN_ON");

        if (PRE_HONEYCOMB) {
            mPreviewImageView.hide();
        }

        // Disconnecting drops any pending location request made in onConnected.
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            LOGV(TAG, "mLocationClient.disconnect()");
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Maps a battery percentage to one of five icons: above 85 full, 61 to 85 three quarters, 31
     * to 60 half, 11 to 30 quarter, 10 or below empty; e.g. 60 gives the half icon because the
     * test is strictly greater than.
     */
    private int getBatteryDrawable(int level) {
        if (level > 85) {
            return R.drawable.ic_battery_100;
        } else if (level > 60) {
            return R.drawable.ic_battery_075;
        } else if (level > 30) {
            return R.drawable.ic_battery_050;
        } else if (level > 10) {
            return R.drawable.ic_battery_025;
        } else {
            return R.drawable.ic_battery_000;
        }
    }

    private void goToSettings() {
        // Settings uses the same password path as a grab target, with the special index -2 that
        // doOnTrigger checks first.
        mSelectedIndex = SETTING_INDEX;

        if (PrefUtils.existPassword(this)) {
            showPasswordContainer();
        } else {
            onTrigger(mSelectedIndex);
        }
    }

    private void handleBGViewPause() {
        LOGV(TAG, "handleBGViewPause()");
        // A pending delayed resume is removed so the background cannot restart after this pause.
        mHandler.removeMessages(BG_VIEW_RESUME);

        // Both background handlers act only when animation is enabled in the application;
        // otherwise the static preview image stays.
        if (mBackgroundView != null && mApplication.isBackgroundAnimationEnabled()) {
            mBackgroundView.onPause();
        }
    }

    private void handleBGViewResume() {
        LOGV(TAG, "handleBGViewResume()");
        if (mBackgroundView != null && mApplication.isBackgroundAnimationEnabled()) {
            // Hands the current, already shuffled list to the background view before resuming, so
            // it follows the same order as the preview image.
            mBackgroundView.setImageResources(mApplication.imageResources);
            mBackgroundView.onResume();
            LOGV(TAG, "  set mBackgroundView(" + mApplication.imageResources.get(0) + ", ...)");
        }
    }

    private void handleHidePreview() {
        LOGV(TAG, "handleHidePreview()");
        mPreviewImageView.hide();
    }

    private void handleResetLayout() {
        LOGI(TAG, "handleResetLayout()");
        // Removes any queued reset so a reset done now is not repeated later.
        mHandler.removeMessages(RESET_LAYOUT);
        setVisibility(mAuthorView, View.GONE);
        mGrabView.resetLayout(false);
    }

    private void handleStartUpdateTime() {
        LOGV(TAG, "handleStartUpdateTime()");
        // Starts the UPDATE_TIME loop; handleStopUpdateTime ends it by removing both START and
        // UPDATE messages.
        mHandler.sendEmptyMessage(UPDATE_TIME);
    }

    private void handleStopUpdateTime() {
        LOGV(TAG, "handleStopUpdateTime()");
        mHandler.removeMessages(START_UPDATE_TIME);
        mHandler.removeMessages(UPDATE_TIME);
    }

    /**
     * Switches background animation off for good: the preview image covers the paused view and the
     * preference is written synchronously with commit before the toast.
     */
    private void handleTurnOffBGAnimation() {
        LOGV(TAG, "handleTurnOffBGAnimation()");
        mPreviewImageView.show();
        mBackgroundView.onPause();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(getString(R.string.pref_key_bg_animation), false);
        editor.commit();
        Toast.makeText(this, "Background animation is not allowed on your device.", Toast.LENGTH_SHORT).show();
    }

    private void handleUpdateAuthor(String lastAuthor) {
        LOGV(TAG, "handleUpdateAuthor(" + lastAuthor + ")");
        // A null author hides the author line, any other string is shown as the text.
        if (lastAuthor == null) {
            setVisibility(mAuthorView, View.GONE);
        } else {
            setVisibility(mAuthorView, View.VISIBLE);
            mAuthorView.setText(lastAuthor);
        }
    }

    private void handleUpdateTime() {
        LOGV(TAG, "handleUpdateTime()");
        // Re-posts itself every 1000 ms, so the loop keeps going until handleStopUpdateTime
        // removes the pending message; the clock text itself is set by updateTimeStatus.
        mHandler.sendEmptyMessageDelayed(UPDATE_TIME, UPDATE_INTERVAL);
    }

    /**
     * The ad view is paused while the password screen is hidden and resumed in
     * showPasswordContainer, so ads run only on the password screen.
     */
    private void hidePasswordContainer() {
        mMainContainer.setVisibility(View.VISIBLE);
        if (mPasswordContainer != null) {
            mPasswordContainer.setVisibility(View.GONE);
        }

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    private boolean isStatusBarSettingChanged() {
        // mIsFullScreen was recorded when the window was created; if it now equals the status bar
        // visibility setting, the setting has flipped, e.g. full screen true with the bar now
        // visible returns true.
        return mIsFullScreen == PrefUtils.isStatusBarVisible(this);
    }

    private void loadPresentWeatherBackgrounds() {
        LOGI(TAG, "loadPresentWeatherBackgrounds()");
        DatabaseHelper helper = null;

        try {
            // OrmLite throws IllegalStateException when the helper cannot be provided; the method
            // then leaves the backgrounds unchanged.
            helper = getHelper();
        } catch (IllegalStateException e) {
            LOGE(TAG, "Can't get database helper.", e);
            helper = null;
        }
        if (helper != null) {
            // Fills mApplication.imageResources for the chosen photo type; the list is then
            // shuffled with a time-based seed so each load starts on a different photo, and the
            // first one becomes the preview.
            helper.updateImageResources(PrefUtils.getPhotoType(this));

            Collections.shuffle(mApplication.imageResources, new Random(System.nanoTime()));
            mPreviewImageView.setImageResource(mApplication.imageResources.get(0));
            mPreviewImageView.show();
            LOGV(TAG, "set mPreviewImageView(" + mApplication.imageResources.get(0) + ")");
        }
    }

    @SuppressLint("NewApi")
    private void moveFront() {
        // Only while still locked: brings this task to the front together with home and closes
        // open system dialogs.
        if (!mIsUnlocked) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).
                    moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Restarts with the same intent and no transition animation so the full-screen window flag is
     * applied again from onCreate.
     */
    private void recreateActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void refreshWeatherIcon() {
        // Picks the day or night icon array from the current time; onCreate makes the same choice
        // when it first loads the icons.
        String dayNight = TimeUtils.getDayNight(-1);
        int weatherIconArrayId;

        if (dayNight.equals("day")) {
            weatherIconArrayId = R.array.forecast_icons_top_day;
        } else {
            weatherIconArrayId = R.array.forecast_icons_top_night;
        }

        mWeatherIcons = ResUtils.getResIdArray(mApplication, weatherIconArrayId);

        // Redraws the icon and text at once so an hour change switches the icon set without
        // waiting for new weather data.
        updateWeatherStatus();
    }

    private BroadcastReceiver timeReceiver;

    private void setTimeReceiver() {
        // ACTION_TIME_TICK arrives once a minute; registered in onStart and unregistered in
        // onStop, so the clock only updates while the activity is started.
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updateTimeStatus();
                }
            }
        };
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void setVisibility(View view, int visibility) {
        // Before Honeycomb visibility is emulated through alpha with the nineoldandroids helper,
        // so the view keeps its place in the layout and is only made transparent.
        if (PRE_HONEYCOMB) {
            if (visibility == View.VISIBLE) {
                ViewHelper.setAlpha(view, 1f);
            } else {
                ViewHelper.setAlpha(view, 0f);
            }
        } else {
            view.setVisibility(visibility);
        }
    }

    private boolean mIsFullScreen;

    /**
     * Must run before super.onCreate and setContentView because the window flag has to be set
     * before the content is created; mIsFullScreen keeps the choice for isStatusBarSettingChanged.
     */
    private void setWindowFlag() {
        if (!PrefUtils.isStatusBarVisible(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mIsFullScreen = true;
        } else {
            mIsFullScreen = false;
        }
    }

    private void showPasswordContainer() {
        // The main container is hidden while the password screen shows; the lock is cleared
        // without the error state each time it appears.
        mMainContainer.setVisibility(View.GONE);
        if (mPasswordContainer != null) {
            mPasswordContainer.setVisibility(View.VISIBLE);
            mPasswordLock.clear(false);
        }

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void updateADs() {
        // Ads are created only without ad-free or premium and with Play Services present; onResume
        // removes an existing ad view once either option is bought.
        if (!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this) &&
                mApplication.isGooglePlayServicesAvailable()) {
            createAdView();
        }
    }

    private void updateAnimationComplexity() {
        // The stored string falls back to the default complexity from resources and is passed as
        // is to the grab view.
        String val = mPrefs.getString(getString(R.string.pref_key_animation_complexity),
                getString(R.string.pref_animation_complexity_default));
        mGrabView.setAnimationComplexity(val);
    }

    private void updateLocation() {
        updateLocation(false);
    }

    /**
     * Connects for a new fix only when not connected, at least 15 minutes (900000 ms) have passed,
     * and no custom location is set. In that case the label is left for onConnected to fill, unless
     * the update is forced.
     */
    private void updateLocation(boolean isForceUpdate) {
        // Becomes true when a new fix has just been requested, which holds back the label update
        // below unless the call is forced.
        boolean forceUpdateOff = false;

        // Milliseconds since the last stored fix, e.g. 20 minutes gives 1200000, which passes the
        // 900000 ms limit.
        long ellapsedTime = System.currentTimeMillis() - PrefUtils.getLastLocationTime(this);
        LOGV(TAG, "Ellapsed Time Since Last Location Update = " + ellapsedTime);

        if (!mGoogleApiClient.isConnected() &&
                ellapsedTime >= 15 * DateUtils.MINUTE_IN_MILLIS &&
                !PrefUtils.existCustomLocation(this)) {
            LOGV(TAG, "mLocationClient.connect()");
            mGoogleApiClient.connect();

            forceUpdateOff = true;
        }

        if (isForceUpdate || !forceUpdateOff) {
            // With a custom location its address is shown, but the label is hidden when no address
            // was saved for it.
            if (PrefUtils.existCustomLocation(this)) {
                mLocationView.setText(PrefUtils.getCustomLocationAddr(this));
                if (!PrefUtils.existCustomLocationAddr(this)) {
                    setVisibility(mLocationView, View.GONE);
                }
            } else {
                mLocationView.setText(PrefUtils.getCustomLocationAddr(this));
                setVisibility(mLocationView, View.VISIBLE);
            }
        }
    }

    private void updateTimeStatus() {
        LOGV(TAG, "updateTimeStatus()");

        // Takes a single Date so the time and AM/PM texts and the new-hour check all use the same
        // instant.
        Date date = Calendar.getInstance().getTime();
        mTimeView.setText(mTimeDateFormat.format(date));

        mAmPmView.setText(mAmPmDateFormat.format(date));

        mDateView.setText(DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));

        // The formatted time is passed so TimeUtils can detect an hour change, which refreshes the
        // day or night icon set.
        if (TimeUtils.isNewHour(mTimeDateFormat.format(date))) {
            refreshWeatherIcon();
        }
    }

    private void updateWeatherStatus() {
        // Temperatures are stored in Celsius and converted here only when Fahrenheit is chosen;
        // Celsius is also the fallback when the preference is missing.
        String temperatureType = mPrefs.getString(getString(R.string.pref_key_temperature_type),
                getString(R.string.celsius));

        int weatherType = PrefUtils.getWeatherType(this);
        int temp = PrefUtils.getWeatherTemp(this);
        int tempLow = PrefUtils.getWeatherTempLow(this);
        int tempHigh = PrefUtils.getWeatherTempHigh(this);
        int rainRate = PrefUtils.getWeatherRainRate(this);

        // An out-of-range stored type falls back to index 1, e.g. 15 with twelve descriptions
        // shows entry 1 in both text and icon; the same index is used in mWeatherIcons, so both
        // arrays must be at least as long.
        if (weatherType >= mWeatherDescriptions.length) {
            weatherType = 1;
        }

        mWeatherDescView.setText(mWeatherDescriptions[weatherType]);
        mWeatherIcon.setImageResource(mWeatherIcons[weatherType]);

        if (temperatureType.equals(getString(R.string.fahrenheit))) {
            temp = TemperatureUtils.convertToFahrenheit(temp);
            tempLow = TemperatureUtils.convertToFahrenheit(tempLow);
            tempHigh = TemperatureUtils.convertToFahrenheit(tempHigh);
        }

        // Appends the degree sign to each temperature and a percent sign to the rain rate.
        mTemperatureView.setText(temp + "\u00B0");
        mTemperatureLowView.setText(tempLow + "\u00B0");
        mTemperatureHighView.setText(tempHigh + "\u00B0");
        mRainRateView.setText(rainRate + "%");
    }

    /**
     * Swaps the settings button background on press and release unless a grab is active; returning
     * false lets the click listener still fire.
     */
    private View.OnTouchListener settingBtnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!mIsGrabbing) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mSettingButton.setBackgroundResource(R.drawable.btn_setting_focused);
                        break;
                    case MotionEvent.ACTION_UP:
                        mSettingButton.setBackgroundResource(R.drawable.btn_setting);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Runs the chosen action after any password check, with mSelectedIndex as set by onTrigger or
     * goToSettings.
     */
    public void doOnTrigger(int selectedIndex) {
        if (selectedIndex == SETTING_INDEX) {
            // Settings opens for a result, so returning from it goes through onActivityResult,
            // which marks the screen unlocked.
            startActivityForResult(new Intent(this, SettingsActivity.class), 0);
            mSelectedIndex = NO_OPTION_SELECTED_INDEX;
        } else {
            List<Target> targetList = mGrabView.getTargetList();

            if (targetList != null) {
                // Non-default entries hold a flattened "package/class" component name; the three
                // default markers are compared first.
                String targetComponent = targetList.get(selectedIndex).getComponentName();

                if (targetComponent.equals(Target.DEFAULT_UNLOCK)) {
                    // Unlocking sets the flag before moving the task back so onStop does not
                    // schedule a relaunch.
                    mIsUnlocked = true;
                    moveTaskToBack(true);
                } else if (targetComponent.equals(Target.DEFAULT_CAMERA)) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The first activity that handles image capture is started through its own
                    // main entry rather than the capture action, so it opens as a normal camera
                    // app.
                    List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(cameraIntent, 0);
                    if (resolveInfo.size() > 0) {
                        ActivityInfo activity = resolveInfo.get(0).activityInfo;
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClassName(activity.packageName, activity.name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    } else {
                        Toast.makeText(this, getString(R.string.not_available_camera_app), Toast.LENGTH_SHORT).show();
                    }
                } else if (targetComponent.equals(Target.DEFAULT_DETAIL)) {
                    startActivityForResult(new Intent(this, WeathersActivity.class), 0);
                } else {
                    Intent targetIntent = new Intent();
                    // Starts the stored component directly; unflattenFromString splits the
                    // "package/class" string.
                    targetIntent.setComponent(ComponentName.unflattenFromString(targetComponent));
                    try {
                        startActivityForResult(targetIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        // The app was uninstalled while the lock screen was up: the handle comes back.
                        mGrabView.resetLayout(true);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LOGI(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent);
        // Returning from any activity launched by a target, including settings and the camera,
        // counts as an unlock and sends the lock screen to the back.
        mIsUnlocked = true;
        moveTaskToBack(true);
    }

    @Override
    public void onCancel() {
        // Cancelling the password screen puts the grab handle back and returns to the main
        // container without running the target.
        mGrabView.resetLayout(false);
        hidePasswordContainer();
    }

    @Override
    public void onClick(View v) {
        // Only the settings button is handled; it does nothing while a grab is in progress.
        switch (v.getId()) {
            case R.id.ib_setting:
                if (!mIsGrabbing) {
                    goToSettings();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOGD(TAG, "Configuration is changed. Reload string resources if needed.");
        // Only the weather descriptions are reloaded here, so after a locale change the next
        // updateWeatherStatus shows them in the new language.
        mWeatherDescriptions = getResources().getStringArray(R.array.forecast_descriptions);
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        LOGV(TAG, "onConnected(" + connectionHint + ")");

        LocationRequest locationRequest = new LocationRequest();
        // Balanced power priority; the listener below disconnects on the first fix, so each
        // connection yields one location.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest,
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Disconnecting first removes the request, so later fixes are not
                        // delivered to this listener.
                        mGoogleApiClient.disconnect();

                        if (location != null) {
                            // The fix is stored with its time, which updateLocation later
                            // subtracts from the current time to enforce its 15-minute limit.
                            PrefUtils.setFusedLocation(mContext,
                                    location.getTime(), (float) location.getLatitude(),
                                    (float) location.getLongitude(), location.getAccuracy());
                            LOGV(TAG, "LockScreen Updated");

                            // Geocoding runs off the main thread; onPostExecute runs on the main
                            // thread and sets the label only when a short address came back.
                            new GetGeocodedLocationTask() {
                                @Override
                                protected void onPostExecute(com.zenrarex.weatherlocker.model.Location location) {
                                    if (location != null && location.shortAddress != null) {
                                        mLocationView.setText(location.shortAddress);
                                        setVisibility(mLocationView, View.VISIBLE);
                                    }
                                }
                            }.execute(mApplication);
                        }
                    }
                });
    }

    /**
     * Static task with no activity field; doInBackground asks the application for the checked
     * location, and the caller overrides onPostExecute to use the result.
     */
    private static class GetGeocodedLocationTask
            extends AsyncTask<WLApplication, Void, com.zenrarex.weatherlocker.model.Location> {
        @Override
        protected com.zenrarex.weatherlocker.model.Location doInBackground(WLApplication... applications) {
            return applications[0].getCheckLocation(true);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged, so the location label keeps its previous text.
        LOGE(TAG, "Couldn't connect with Google Play Services");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setWindowFlag();
        super.onCreate(savedInstanceState);
        LOGI(TAG, "onCreate(Bundle)");
        setContentView(R.layout.main);

        // The client is built here but connected only by updateLocation when a fresh fix is due.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).
                addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        overridePendingTransition(0, 0);
        mApplication = (WLApplication) getApplicationContext();
        mContext = this;
        receiver = new SystemDialogReceiver();

        mWeatherDescriptions = getResources().getStringArray(R.array.forecast_descriptions);

        int weatherIconArrayId;
        String dayNight = TimeUtils.getDayNight(-1);

        if (dayNight.equals("day")) {
            weatherIconArrayId = R.array.forecast_icons_top_day;
        } else {
            weatherIconArrayId = R.array.forecast_icons_top_night;
        }

        mWeatherIcons = ResUtils.getResIdArray(mApplication, weatherIconArrayId);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Marks the first activation so activateLockScreen skips loading backgrounds that this
        // method already loads below.
        mFirstLaunch = true;

        mFakeDialog = new FakeDialog(this);
        mPreviewImageView = (PreviewImageView) findViewById(R.id.preview_background);
        mBackgroundView = (BackgroundView) findViewById(R.id.iv_background);
        // The renderer gets the same handler, so it can post messages to this activity.
        BackgroundRenderer backgroundRenderer = new BackgroundRenderer(this, mHandler);
        mBackgroundView.setRenderer(backgroundRenderer);

        Typeface lato = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        Typeface latoBold = Typeface.createFromAsset(getAssets(), "Lato-Bold.ttf");
        Typeface latoRegular = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        mTimeView = (TextView) findViewById(R.id.tv_time);
        mTimeView.setTypeface(lato);
        mAmPmView = (TextView) findViewById(R.id.tv_am_pm);
        mAmPmView.setTypeface(lato);
        mDateView = (TextView) findViewById(R.id.tv_date);
        mDateView.setTypeface(latoBold);
        mLocationView = (TextView) findViewById(R.id.tv_location);
        mLocationView.setTypeface(latoBold);

        mWeatherIcon = (ImageView) findViewById(R.id.iv_weather_icon);
        mTemperatureView = (TextView) findViewById(R.id.tv_temperature);
        mTemperatureView.setTypeface(lato);
        mTemperatureLowView = (TextView) findViewById(R.id.tv_temperature_low);
        mTemperatureLowView.setTypeface(lato);
        mTemperatureHighView = (TextView) findViewById(R.id.tv_temperature_high);
        mTemperatureHighView.setTypeface(lato);

        mRainRateView = (TextView) findViewById(R.id.tv_rain_rate);
        mRainRateView.setTypeface(lato);

        mWeatherDescView = (TextView) findViewById(R.id.tv_weather_desc);
        mWeatherDescView.setTypeface(lato);

        mAuthorView = (TextView) findViewById(R.id.tv_about_author);
        mAuthorView.setTypeface(latoRegular);
        setVisibility(mAuthorView, View.GONE);

        mSettingButton = (ImageButton) findViewById(R.id.ib_setting);
        mSettingButton.setOnClickListener(this);
        mSettingButton.setOnTouchListener(settingBtnTouchListener);

        mBatteryImageView = (ImageView) findViewById(R.id.iv_battery);
        mBatteryTextView = (TextView) findViewById(R.id.tv_battery);
        mBatteryLayout = (LinearLayout) findViewById(R.id.ll_battery_layout);
        // Sticky battery broadcasts keep the level current from now until onDestroy; whether the
        // panel shows depends on the preference read in activateLockScreen.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mMainContainer = (RelativeLayout) findViewById(R.id.rl_main_container);
        mGrabView = (GrabView) findViewById(R.id.grab_view);

        // Both checks may rewrite the stored target list, so they run before that list is read
        // into the grab view.
        checkExistShortcut();
        checkRefund();

        mGrabView.setReversed(PrefUtils.isTargetListReverse(this));
        mGrabView.setTargetList(PrefUtils.getTargetList(this));
        mGrabView.setOnTriggerListener(this);

        updateAnimationComplexity();

        updateTimeStatus();
        updateWeatherStatus();
        // Forced so the location label is filled even when a new fix is requested at the same
        // time.
        updateLocation(true);
        loadPresentWeatherBackgrounds();
        // Starts with the grab handle reset, the author line hidden and the password screen
        // closed.
        handleResetLayout();
        hidePasswordContainer();

        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_LEVEL is read as a percentage and defaults to 0 when missing, which shows the
            // empty icon.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryTextView.setText(String.valueOf(level) + "%");
            mBatteryImageView.setBackgroundResource(getBatteryDrawable(level));
        }
    };

    @Override
    public void onDestroy() {
        LOGI(TAG, "onDestroy()");
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged instead of crashing.
        try {
            unregisterReceiver(mBatteryInfoReceiver);
        } catch (IllegalArgumentException e) {
            LOGE(TAG, "fail to unregister receiver", e);
        }

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onFinish(String password) {
        // A matching password runs the stored target; a wrong one clears the entry with the error
        // state and keeps the password screen.
        if (password.equals(PrefUtils.getPassword(this))) {
            doOnTrigger(mSelectedIndex);
        } else {
            mPasswordLock.clear(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot dismiss the lock screen.
        boolean isHandled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LOGV(TAG, "onKeyDown(keyCode, event) with KeyEvent.KEYCODE_BACK");
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    private static final String ACTION_RELAUNCH_LOCKSCREEN = "com.zenrarex.weatherlocker.relaunch_lockscreen";

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        LOGI(TAG, "onNewIntent(" + newIntent + "(" + newIntent.getAction() + ")");

        if (newIntent.getAction() != null) {
            String action = newIntent.getAction();
            // Screen-off intents reuse this instance; the action is cleared and the intent stored
            // so later lifecycle logs and a recreation do not see it again.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mIsOnNewIntentCalled = true;
                mJustAfterScreenOff = true;
                newIntent.setAction(null);
                LOGV(TAG, "intent changed to " + newIntent);
                // On Honeycomb and later the first screen-off activates directly, since onStart
                // may already have run.
                if (!PRE_HONEYCOMB && mFirstLaunch) {
                    mHandler.sendEmptyMessage(ACTIVATE_LOCKSCREEN);
                }
                setIntent(newIntent);
            } else if (!mJustAfterScreenOff && action.equals(ACTION_RELAUNCH_LOCKSCREEN)) {
                if (newIntent.getBooleanExtra(EXTRA_SHOW_ALERT_ABNORMAL_UNLOCK, false)) {
                    TextView tv_alert_box = (TextView) findViewById(R.id.tv_alert_box);

                    ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(tv_alert_box, "alpha", 1f);
                    fadeInAnim.setStartDelay(700);
                    fadeInAnim.start();

                    ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(tv_alert_box, "alpha", 0f);
                    fadeOutAnim.setStartDelay(3700);
                    fadeOutAnim.start();
                }
            }
        }
    }

    @Override
    public void onPause() {
        LOGI(TAG, "onPause()");

        // Before Honeycomb deactivation is tied to pause, while newer devices do it in onStop.
        if (PRE_HONEYCOMB) {
            mHandler.sendEmptyMessage(DEACTIVATE_LOCKSCREEN);
        }

        try {
            // Pairs with the registration in onResume; a pause without that registration throws
            // and is logged.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LOGE(TAG, "fail to unregister receiver", e);
        }

        // Cleared on every pause so the start and resume checks can tell whether a screen-off
        // arrived since then.
        mIsOnNewIntentCalled = false;

        super.onPause();
    }

    @Override
    public void onRestart() {
        // Updates the clock before the screen is shown again after a screen-off, instead of
        // waiting for the next tick.
        if (mIsOnNewIntentCalled) {
            updateTimeStatus();
        }

        super.onRestart();

        LOGI(TAG, "onRestart() with intent => " + getIntent() + ", " +
                "mJustAfterScreenOff=" + mJustAfterScreenOff + ", " +
                "mIsOnNewIntentCalled=" + mIsOnNewIntentCalled);

        // Reloads targets, order and animation complexity, which settings may have changed while
        // stopped.
        mGrabView.setReversed(PrefUtils.isTargetListReverse(this));
        mGrabView.setTargetList(PrefUtils.getTargetList(this));

        updateAnimationComplexity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A changed status bar setting needs a new window, so the activity is recreated on a 1 ms
        // delay rather than inside onResume.
        if (isStatusBarSettingChanged()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    recreateActivity();
                }
            }, 1);
        } else {
            if (mAdView != null) {
                if (PrefUtils.isAdFree(this) || PrefUtils.isPremium(this)) {
                    mAdView.destroy();
                    ((RelativeLayout) findViewById(R.id.rl_ad_container)).removeView(mAdView);
                    mAdView = null;
                }
            }

            LOGI(TAG, "onResume() with intent => " + getIntent() + ", " +
                    "mJustAfterScreenOff=" + mJustAfterScreenOff);

            if (PRE_HONEYCOMB) {
                handleResetLayout();
                hidePasswordContainer();
                // Same activation rule as onStart, used before Honeycomb; a plain resume after an
                // unlock returns early, without the system dialog receiver or password setup
                // below.
                if (mJustAfterScreenOff || (!mIsOnNewIntentCalled && !mIsUnlocked)) {
                    mHandler.sendEmptyMessage(ACTIVATE_LOCKSCREEN);
                } else {
                    mIsUnlocked = false;
                    return;
                }
            }

            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Receives system dialog close events while resumed, so the receiver can react to the
            // recent-apps panel.
            registerReceiver(receiver, filter);

            if (PrefUtils.existPassword(this)) {
                // The stub exists only until it is inflated, so this block runs once per activity;
                // ads are set up only at that point.
                View vs = findViewById(R.id.stub_password_container);
                if (vs != null) {
                    ((ViewStub) vs).inflate();
                    mPasswordContainer = (RelativeLayout) findViewById(R.id.rl_password_container);
                    mPasswordLock = (PasswordLock) findViewById(R.id.password_lock);
                    mPasswordLock.setOnFinishListener(this);
                    updateADs();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LOGI(TAG, "onStart() with intent => " + getIntent() + ", " +
                "mJustAfterScreenOff=" + mJustAfterScreenOff);

        // Registers the minute tick for as long as the activity is started; onStop unregisters it.
        setTimeReceiver();

        if (mGrabView != null) {
            mGrabView.onStart();
        }

        if (!PRE_HONEYCOMB) {
            handleResetLayout();
            hidePasswordContainer();
            // Activates after a screen-off, or when no screen-off came since the last pause and
            // the user did not unlock; any other start only clears the unlock flag and skips the
            // password reset.
            if (mJustAfterScreenOff || (!mIsOnNewIntentCalled && !mIsUnlocked)) {
                mHandler.sendEmptyMessage(ACTIVATE_LOCKSCREEN);
            } else {
                mIsUnlocked = false;
                return;
            }
        }

        if (mPasswordLock != null) mPasswordLock.clear(false);
    }

    @Override
    public void onStop() {
        LOGI(TAG, "onStop() => mJASO: " + mJustAfterScreenOff + ", mIU: " + mIsUnlocked);
        if (mGrabView != null) {
            mGrabView.onStop();
        }

        // The tick receiver is created in onStart, so it is registered whenever this check passes.
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
        }

        if (!PRE_HONEYCOMB) {
            mHandler.sendEmptyMessage(DEACTIVATE_LOCKSCREEN);
        }

        if (mFakeDialog != null) {
            mFakeDialog.cancel();
        }

        super.onStop();

        // On Honeycomb and later, leaving without unlocking, outside a screen-off and a phone
        // call, with a password set, relaunches the lock screen after 100 ms.
        if (!PRE_HONEYCOMB && !mJustAfterScreenOff && !mIsUnlocked &&
                !mApplication.isCallingState() && PrefUtils.existPassword(this)) {
            mHandler.sendEmptyMessageDelayed(RELAUNCH_LOCKSCREEN, RELAUNCH_LOCKSCREEN_DELAY);
        }

    }

    @Override
    public void onTrigger(int selectedIndex) {
        // Stores the index for doOnTrigger; with a password set it runs only after onFinish gets
        // the right password.
        mSelectedIndex = selectedIndex;
        if (PrefUtils.existPassword(this)) {
            showPasswordContainer();
        } else {
            doOnTrigger(mSelectedIndex);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LOGI(TAG, "onWindowFocusChanged(" + hasFocus + ")");
        // The fake dialog is shown on every focus change, gained or lost, and cancelled in onStop.
        mFakeDialog.show();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Registered while the activity is resumed; when the close reason is the recent-apps panel it
     * broadcasts a close again, which dismisses that panel.
     */
    public static class SystemDialogReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGE(getClass().getName(), "SystemDialogReceiver onReceive.................");
            LOGE(getClass().getName(), "System Dialog Action = " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                LOGE(getClass().getName(), "System Dialog Type = " + reason);
                // Close events without a reason or with another reason are only logged.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
            }
        }
    }
}
