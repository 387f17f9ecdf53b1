package com.zenrarex.weatherlocker;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.ui.activity.LockScreenActivity;
import com.zenrarex.weatherlocker.ui.background.ImageResource;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Application state shared by the screens and services: the weather photos in use, the location
 * to check and the lock screen helpers.
 */
public class WLApplication extends Application {
    private static final String TAG = makeLogTag(WLApplication.class);

    public static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Marks an address that reverse geocoding could not resolve.
     */
    private static final String ADDRESS_NOT_AVAILABLE = "Not available";

    /**
     * Photos shown by the lock screen, the weather screen and the wallpaper. DatabaseHelper
     * replaces the whole list in one assignment from a worker thread.
     */
    public volatile List<ImageResource> imageResources = new ArrayList<ImageResource>();

    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Korean language or Korean country in the default locale.
     */
    public static boolean isKorean() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        return language.equals("ko") || country.equals("KR");
    }

    /**
     * The flattened component name of the top activity, e.g. "com.android.deskclock/.AlarmClock",
     * or "" when it is unknown.
     */
    public static String getTopTaskName(Context context) {
        ComponentName topActivity = getTopActivity(context);
        return topActivity == null ? "" : topActivity.flattenToString();
    }

    /**
     * An alarm or clock app is on top, so the lock screen must not cover it.
     */
    public static boolean isAlarmApp(Context context, String taskName) {
        String name = taskName.toLowerCase(Locale.US);
        boolean result = name.contains("alarm") || name.contains("clock");
        LOGV(TAG, "isAlarmApp(" + taskName + ") => " + result);
        return result;
    }

    public static boolean isLockScreenOnTop(Context context) {
        ComponentName topActivity = getTopActivity(context);
        return topActivity != null && topActivity.getClassName().equals(LockScreenActivity.class.getName());
    }

    private static ComponentName getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity;
    }

    private Intent getUpdateWeatherIntent() {
        Intent intent = new Intent(this, WeatherUpdateService.class);
        intent.setAction(WeatherUpdateService.ACTION_UPDATE_WEATHER);
        return intent;
    }

    /**
     * Asks WeatherUpdateService for fresh weather even while the lock screen and the notification
     * are off. Callers do this after the location or the data usage choice changed.
     */
    public void callUpdateWeatherIntent() {
        Intent intent = getUpdateWeatherIntent();
        intent.putExtra(WeatherUpdateService.EXTRA_FORCE, true);
        startService(intent);
    }

    public void disableKeyguard() {
        if (mKeyguardLock == null) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = km.newKeyguardLock(TAG);
        }
        mKeyguardLock.disableKeyguard();
    }

    /**
     * The custom location when one is set, otherwise the last fused fix. With resolveAddress the
     * short address is resolved when missing (network, so not on the main thread), "Not available"
     * when that fails, and stored as the label PrefUtils.getCustomLocationAddr returns.
     */
    public Location getCheckLocation(boolean resolveAddress) {
        Location location = PrefUtils.existCustomLocation(this)
                ? PrefUtils.getCustomLocation(this) : PrefUtils.getFusedLocation(this);

        if (resolveAddress) {
            if (location.shortAddress == null || location.shortAddress.equals("")) {
                if (location.isValid()) {
                    location.doReverseGeocoding();
                }
                if (location.shortAddress == null || location.shortAddress.equals("")) {
                    location.shortAddress = ADDRESS_NOT_AVAILABLE;
                }
            }
            PrefUtils.setCustomLocationAddr(this, location.shortAddress);
        }

        LOGV(TAG, "getCheckLocation(" + resolveAddress + ") => (" + location.latitude + ", "
                + location.longitude + ", " + location.shortAddress + ")");
        return location;
    }

    public String getUID() {
        return PrefUtils.getUID(this);
    }

    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "Can't find own package info", e);
        }
        return versionCode;
    }

    public String getVersionName() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "Can't find own package info", e);
        }
        return versionName;
    }

    public boolean isBackgroundAnimationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_bg_animation), true);
    }

    /**
     * Ringing or off the hook.
     */
    public boolean isCallingState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Same flag as PrefUtils.isWLEnabled, which the settings toggle writes.
     */
    public boolean isWeatherLockerEnabled() {
        return PrefUtils.isWLEnabled(this);
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Repeats the weather update every given number of minutes, e.g. "60", replacing the alarm
     * set before.
     */
    public void setAlarmForUpdatingWeather(String minutes) {
        long interval = Long.parseLong(minutes) * TimeUtils.INTERVAL_ONE_MINUTE;
        LOGI(TAG, "setAlarmForUpdatingWeather(" + minutes + ") => every " + interval + " ms");

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, getUpdateWeatherIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval,
                pendingIntent);
    }

    /**
     * Runs on the first start and after the app is updated. Writes the settings screens' XML
     * defaults for the values not stored yet, and arms the refresh alarm, which the settings
     * screens only reset when the frequency changes.
     */
    public void upgrade() {
        LOGI(TAG, "upgrade()");
        PreferenceManager.setDefaultValues(this, R.xml.settings_view, true);
        PreferenceManager.setDefaultValues(this, R.xml.settings_data, true);
        PreferenceManager.setDefaultValues(this, R.xml.settings_anim, true);

        String frequency = PreferenceManager.getDefaultSharedPreferences(this).getString(
                getString(R.string.pref_key_refresh_frequency), getString(R.string.pref_refresh_frequency_default));
        setAlarmForUpdatingWeather(frequency);
    }
}
