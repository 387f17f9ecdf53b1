/*
 * Reads and writes the app's persistent state in the default SharedPreferences: purchase flags,
 * account and referral code, lock password, the lock screen's target list, camera app, location
 * fixes, the weather snapshot and update stamps. Every method fetches the preferences through
 * getPrefs, and each setter writes through commit, so the calling thread waits until the value is
 * on disk. Getters fall back to fixed defaults when a key is absent. The custom place, the fused
 * fix and the weather snapshot are each written in a single edit.
 */
package com.zenrarex.weatherlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.model.WeatherInfo;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A set of utility methods for the values kept in the default shared preferences. Values shown
 * on the settings screens use the R.string.pref_key_* keys with the same defaults as the XML.
 */
public final class PrefUtils {
    private static final String TAG = LogUtils.makeLogTag(PrefUtils.class);

    /**
     * Sentinels returned by getUserAccountExist and getUserReferralCodeExist when nothing is
     * stored, so those getters give a string rather than null.
     */
    private static final String ACCOUNT_NOT_EXIST = "ACCOUNT_NOT_EXIST";
    private static final String CODE_NOT_EXIST = "CODE_NOT_EXIST";
    /**
     * Serves both as the read default in getTargetListStr and as the reference for
     * isTargetListDefault, so storing this exact string counts as the default list.
     */
    private static final String DEFAULT_TARGET_LIST = "DFT/UNLOCK-DFT/CAMERA-DFT/DETAIL";
    /**
     * Separates the components in the stored target list, e.g. "DFT/UNLOCK-pkg/cls-DFT/DETAIL".
     */
    private static final String TARGET_SEPARATOR = "-";
    /**
     * Coordinate stored before any fix; model.Location.isValid() is false for it.
     */
    private static final float LOCATION_NOT_SET = -99999.0F;

    private static final String EMPTY = "";

    /**
     * These key strings are what is saved on the device; renaming one leaves the old value unread,
     * and the getter falls back to its default.
     */
    private static final String AD_FREE_KEY = "AD_FREE";
    private static final String PREMIUM_KEY = "PREMIUM";
    private static final String BUTTON_FREE_KEY = "BUTTON_FREE";
    private static final String BUTTON_FREE_BY_CREDIT_KEY = "BUTTON_FREE_BY_CREDIT";

    private static final String USER_ACCOUNT_KEY = "USER_ACCOUNT";
    private static final String USER_REFERRAL_CODE_KEY = "USER_REFERRAL_CODE";
    private static final String UID_KEY = "UID";
    private static final String DEBUG_MODE_KEY = "DEBUG_MODE";
    private static final String ASKED_DATA_NETWORK_USAGE_KEY = "ASKED_DATA_NETWORK_USAGE";
    private static final String ASKED_LOCATION_USAGE_KEY = "ASKED_LOCATION_USAGE";
    private static final String NEED_TUTORIAL_KEY = "NEED_TUTORIAL";
    private static final String WL_ENABLED_KEY = "WL_ENABLED";
    private static final String STATS_TIMESTAMP_KEY = "STATS_TIMESTAMP";

    private static final String PASSWORD_KEY = "PASSWORD";

    private static final String TARGET_LIST_KEY = "TARGET_LIST";
    private static final String TARGET_LIST_REVERSE_KEY = "TARGET_LIST_REVERSE";
    private static final String CAMERA_ALTERNATIVE_PKG_KEY = "CAMERA_ALTERNATIVE_PKG";
    private static final String CAMERA_ALTERNATIVE_CLS_KEY = "CAMERA_ALTERNATIVE_CLS";

    private static final String FUSED_LOCATION_TIME_KEY = "FUSED_LOCATION_TIME";
    private static final String FUSED_LOCATION_LAT_KEY = "FUSED_LOCATION_LAT";
    private static final String FUSED_LOCATION_LNG_KEY = "FUSED_LOCATION_LNG";
    private static final String FUSED_LOCATION_ACCURACY_KEY = "FUSED_LOCATION_ACCURACY";
    private static final String CUSTOM_LOCATION_LAT_KEY = "CUSTOM_LOCATION_LAT";
    private static final String CUSTOM_LOCATION_LNG_KEY = "CUSTOM_LOCATION_LNG";
    private static final String CUSTOM_LOCATION_NAME_KEY = "CUSTOM_LOCATION_NAME";
    /**
     * The address label shown on the screens, written for the custom and the current location.
     */
    private static final String CUSTOM_LOCATION_ADDR_KEY = "CUSTOM_LOCATION_ADDR";

    /**
     * Weather keys are written together by setWeatherInfo, except the image stamp, which
     * updateWeatherImageLastUpdated writes alone.
     */
    private static final String WEATHER_TYPE_KEY = "WEATHER_TYPE";
    private static final String WEATHER_PHOTO_TYPE_KEY = "WEATHER_PHOTO_TYPE";
    private static final String WEATHER_TEMP_KEY = "WEATHER_TEMP";
    private static final String WEATHER_TEMP_HIGH_KEY = "WEATHER_TEMP_HIGH";
    private static final String WEATHER_TEMP_LOW_KEY = "WEATHER_TEMP_LOW";
    private static final String WEATHER_RAIN_RATE_KEY = "WEATHER_RAIN_RATE";
    private static final String WEATHER_TEMP_LAST_UPDATED_KEY = "WEATHER_TEMP_LAST_UPDATED";
    private static final String WEATHER_IMAGE_LAST_UPDATED_KEY = "WEATHER_IMAGE_LAST_UPDATED";

    private PrefUtils() {
    }

    /**
     * PreferenceManager's default file, the one the settings screens write, so the pref_key_*
     * values read here reflect those screens.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Local time, e.g. "2015-03-01 13:05:09".
     */
    private static String getTimestamp() {
        // Uses a fresh formatter on each call, in the default time zone; Locale.US keeps the
        // digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void clearPassword(Context context) {
        // Removing the key makes getPassword fall back to EMPTY, so existPassword turns false.
        getPrefs(context).edit().remove(PASSWORD_KEY).commit();
    }

    /**
     * True while the user has picked a fixed place in place of the current location.
     */
    public static boolean existCustomLocation(Context context) {
        // Only the latitude key is checked. setCustomLocation writes all four custom keys in one
        // edit and removeCustomLocation drops all four, so that key stands for the group.
        return getPrefs(context).contains(CUSTOM_LOCATION_LAT_KEY);
    }

    public static boolean existCustomLocationAddr(Context context) {
        // False after removeCustomLocation until setCustomLocation or setCustomLocationAddr stores
        // a label.
        return !getCustomLocationAddr(context).equals(EMPTY);
    }

    public static boolean existPassword(Context context) {
        // A password stored as EMPTY is treated as none.
        return !getPassword(context).equals(EMPTY);
    }

    public static String getCameraAlternativeCls(Context context) {
        // Returns EMPTY when unset, which isCameraAlternativeDefault reads as no alternative.
        return getPrefs(context).getString(CAMERA_ALTERNATIVE_CLS_KEY, EMPTY);
    }

    public static String getCameraAlternativePkg(Context context) {
        return getPrefs(context).getString(CAMERA_ALTERNATIVE_PKG_KEY, EMPTY);
    }

    /**
     * The place stored by setCustomLocation, with its name as the short address. Only meaningful
     * while existCustomLocation is true.
     */
    public static Location getCustomLocation(Context context) {
        SharedPreferences pref = getPrefs(context);
        // An absent coordinate reads as LOCATION_NOT_SET, and an absent name reads as EMPTY.
        return Location.newInstance(
                pref.getFloat(CUSTOM_LOCATION_LAT_KEY, LOCATION_NOT_SET),
                pref.getFloat(CUSTOM_LOCATION_LNG_KEY, LOCATION_NOT_SET),
                pref.getString(CUSTOM_LOCATION_NAME_KEY, EMPTY));
    }

    /**
     * Never null; "" until an address is stored.
     */
    public static String getCustomLocationAddr(Context context) {
        return getPrefs(context).getString(CUSTOM_LOCATION_ADDR_KEY, EMPTY);
    }

    /**
     * The last fix stored by setFusedLocation, without an address. Before any fix the
     * coordinates are LOCATION_NOT_SET.
     */
    public static Location getFusedLocation(Context context) {
        SharedPreferences pref = getPrefs(context);
        // The address is passed as null; only the custom place carries a name.
        Location location = Location.newInstance(
                pref.getFloat(FUSED_LOCATION_LAT_KEY, LOCATION_NOT_SET),
                pref.getFloat(FUSED_LOCATION_LNG_KEY, LOCATION_NOT_SET),
                null);
        // time and accuracy are set on the returned object after construction; both stay 0 before
        // the first setFusedLocation.
        location.time = pref.getLong(FUSED_LOCATION_TIME_KEY, 0);
        location.accuracy = pref.getFloat(FUSED_LOCATION_ACCURACY_KEY, 0);
        return location;
    }

    /**
     * Time of the last fix in milliseconds, 0 before any fix.
     */
    public static long getLastLocationTime(Context context) {
        // Same key as the time in getFusedLocation, read without building a Location.
        return getPrefs(context).getLong(FUSED_LOCATION_TIME_KEY, 0);
    }

    public static String getPassword(Context context) {
        return getPrefs(context).getString(PASSWORD_KEY, EMPTY);
    }

    public static int getPhotoType(Context context) {
        // Like the other weather getters, returns 0 until the first setWeatherInfo.
        return getPrefs(context).getInt(WEATHER_PHOTO_TYPE_KEY, 0);
    }

    /**
     * Targets for the stored components in order. Components whose app is gone are left out. The
     * list may be changed by the caller.
     */
    public static List<Target> getTargetList(Context context) {
        List<Target> targetList = new ArrayList<Target>();
        // TextUtils.split gives an empty array for an empty string, so an empty stored list yields
        // an empty result; the default string yields three components, DFT/UNLOCK, DFT/CAMERA and
        // DFT/DETAIL.
        String[] components = TextUtils.split(getTargetListStr(context), TARGET_SEPARATOR);

        for (String component : components) {
            Target target = Target.newInstance(context, component);
            // Components that Target.newInstance turns into null are skipped, so the result can be
            // shorter than the stored list.
            if (target != null) {
                targetList.add(target);
            }
        }
        return targetList;
    }

    public static String getTargetListStr(Context context) {
        // The raw joined string; DEFAULT_TARGET_LIST until setTargetList or setTargetListWithStr
        // has stored one.
        return getPrefs(context).getString(TARGET_LIST_KEY, DEFAULT_TARGET_LIST);
    }

    /**
     * A random id made on the first call and kept for the install.
     */
    public static synchronized String getUID(Context context) {
        SharedPreferences pref = getPrefs(context);
        // The class-level lock covers both the check and the write, so two first calls in this
        // process cannot both create an id; commit stores it before it is returned.
        String uid = pref.getString(UID_KEY, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            pref.edit().putString(UID_KEY, uid).commit();
        }
        return uid;
    }

    public static String getUserAccountExist(Context context) {
        // ACCOUNT_NOT_EXIST until setUserAccount stores a value.
        return getPrefs(context).getString(USER_ACCOUNT_KEY, ACCOUNT_NOT_EXIST);
    }

    public static String getUserReferralCodeExist(Context context) {
        // CODE_NOT_EXIST until setUserReferralCode stores a code.
        return getPrefs(context).getString(USER_REFERRAL_CODE_KEY, CODE_NOT_EXIST);
    }

    public static String getWeatherImageLastUpdated(Context context) {
        // Stamp from updateWeatherImageLastUpdated in getTimestamp's format; EMPTY before the
        // first one.
        return getPrefs(context).getString(WEATHER_IMAGE_LAST_UPDATED_KEY, EMPTY);
    }

    public static int getWeatherRainRate(Context context) {
        // Whole units, truncated when stored by setWeatherInfo; 0 before the first update.
        return getPrefs(context).getInt(WEATHER_RAIN_RATE_KEY, 0);
    }

    /**
     * Celsius, like the other stored temperatures.
     */
    public static int getWeatherTemp(Context context) {
        return getPrefs(context).getInt(WEATHER_TEMP_KEY, 0);
    }

    public static int getWeatherTempHigh(Context context) {
        // 0 before the first setWeatherInfo, as are the current and low temperatures.
        return getPrefs(context).getInt(WEATHER_TEMP_HIGH_KEY, 0);
    }

    public static String getWeatherTempLastUpdated(Context context) {
        // Written by setWeatherInfo with each snapshot; EMPTY before the first.
        return getPrefs(context).getString(WEATHER_TEMP_LAST_UPDATED_KEY, EMPTY);
    }

    public static int getWeatherTempLow(Context context) {
        return getPrefs(context).getInt(WEATHER_TEMP_LOW_KEY, 0);
    }

    /**
     * The weather conditions, an index into R.array.forecast_descriptions.
     */
    public static int getWeatherType(Context context) {
        return getPrefs(context).getInt(WEATHER_TYPE_KEY, 0);
    }

    public static boolean hasAnyPurchase(Context context) {
        // Credit counts too: a button bought only with share credit makes this true through
        // isButtonFree.
        return isAdFree(context) || isPremium(context) || isButtonFree(context);
    }

    /**
     * Same rule as IabUtils.isAlreadyPurchased; unknown ids give false.
     */
    public static boolean hasPurchased(Context context, String productId) {
        return IabUtils.isAlreadyPurchased(context, productId);
    }

    public static boolean isAdFree(Context context) {
        return getPrefs(context).getBoolean(AD_FREE_KEY, false);
    }

    public static boolean isAskedDataNetworkUsage(Context context) {
        return getPrefs(context).getBoolean(ASKED_DATA_NETWORK_USAGE_KEY, false);
    }

    public static boolean isAskedLocationUsage(Context context) {
        return getPrefs(context).getBoolean(ASKED_LOCATION_USAGE_KEY, false);
    }

    /**
     * Bought through in-app billing or with share credit. The two are kept apart because the
     * inventory query overwrites the billing flag.
     */
    public static boolean isButtonFree(Context context) {
        SharedPreferences pref = getPrefs(context);
        // Either flag is enough, so clearing the billing flag does not drop a credit purchase.
        return pref.getBoolean(BUTTON_FREE_KEY, false) || pref.getBoolean(BUTTON_FREE_BY_CREDIT_KEY, false);
    }

    /**
     * True while no alternative camera app is stored.
     */
    public static boolean isCameraAlternativeDefault(Context context) {
        // Both the package and the class must be stored; if either is missing, there is no
        // alternative.
        return getCameraAlternativePkg(context).equals(EMPTY) || getCameraAlternativeCls(context).equals(EMPTY);
    }

    public static boolean isDebugMode(Context context) {
        return getPrefs(context).getBoolean(DEBUG_MODE_KEY, false);
    }

    public static boolean isNeedTutorial(Context context) {
        // Defaults to true, so a fresh install reports the tutorial as needed until
        // setNeedTutorial(false).
        return getPrefs(context).getBoolean(NEED_TUTORIAL_KEY, true);
    }

    public static boolean isNotiEnabled(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.pref_key_ongoing_noti), false);
    }

    public static boolean isPremium(Context context) {
        return getPrefs(context).getBoolean(PREMIUM_KEY, false);
    }

    public static boolean isStatusBarVisible(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.pref_key_status_bar), true);
    }

    public static boolean isTargetListDefault(Context context) {
        // Exact string comparison: the same three components in another order are not the default.
        return getTargetListStr(context).equals(DEFAULT_TARGET_LIST);
    }

    public static boolean isTargetListReverse(Context context) {
        // Only a flag stored next to the list; the list string itself keeps its order.
        return getPrefs(context).getBoolean(TARGET_LIST_REVERSE_KEY, false);
    }

    public static boolean isVibrateOn(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.pref_key_vibrate), true);
    }

    /**
     * The lock screen on/off flag, also read by WLApplication.isWeatherLockerEnabled.
     */
    public static boolean isWLEnabled(Context context) {
        // False until setWLEnabled(true) is called, so the lock screen starts switched off on a
        // fresh install.
        return getPrefs(context).getBoolean(WL_ENABLED_KEY, false);
    }

    public static void markAskedDataNetworkUsage(Context context, boolean asked) {
        // Stores the value passed in, so the flag can also be reset to false.
        getPrefs(context).edit().putBoolean(ASKED_DATA_NETWORK_USAGE_KEY, asked).commit();
    }

    public static void markAskedLocationUsage(Context context, boolean asked) {
        getPrefs(context).edit().putBoolean(ASKED_LOCATION_USAGE_KEY, asked).commit();
    }

    public static void markDebugMode(Context context, boolean debugMode) {
        getPrefs(context).edit().putBoolean(DEBUG_MODE_KEY, debugMode).commit();
    }

    public static void markTargetListReverse(Context context, boolean reverse) {
        getPrefs(context).edit().putBoolean(TARGET_LIST_REVERSE_KEY, reverse).commit();
    }

    /**
     * Back to the current location. The label is cleared until the next address is resolved.
     */
    public static void removeCustomLocation(Context context) {
        // All four custom keys go in one commit, so existCustomLocation turns false together with
        // the removal of the name and label.
        getPrefs(context).edit()
                .remove(CUSTOM_LOCATION_LAT_KEY)
                .remove(CUSTOM_LOCATION_LNG_KEY)
                .remove(CUSTOM_LOCATION_NAME_KEY)
                .remove(CUSTOM_LOCATION_ADDR_KEY)
                .commit();
    }

    public static void setAdFree(Context context, boolean adFree) {
        getPrefs(context).edit().putBoolean(AD_FREE_KEY, adFree).commit();
    }

    public static void setButtonFree(Context context, boolean buttonFree) {
        getPrefs(context).edit().putBoolean(BUTTON_FREE_KEY, buttonFree).commit();
    }

    public static void setButtonFreeByCredit(Context context, boolean buttonFree) {
        getPrefs(context).edit().putBoolean(BUTTON_FREE_BY_CREDIT_KEY, buttonFree).commit();
    }

    /**
     * The picked place wins over the current location until removeCustomLocation. Its name also
     * becomes the label shown on the screens.
     */
    public static void setCustomLocation(Context context, float latitude, float longitude, String addr) {
        // A null address becomes EMPTY for both the name and the shown label.
        String name = addr == null ? EMPTY : addr;
        getPrefs(context).edit()
                .putFloat(CUSTOM_LOCATION_LAT_KEY, latitude)
                .putFloat(CUSTOM_LOCATION_LNG_KEY, longitude)
                .putString(CUSTOM_LOCATION_NAME_KEY, name)
                .putString(CUSTOM_LOCATION_ADDR_KEY, name)
                .commit();
    }

    /**
     * A null address is stored as "", so getCustomLocationAddr never returns null.
     */
    public static void setCustomLocationAddr(Context context, String addr) {
        getPrefs(context).edit().putString(CUSTOM_LOCATION_ADDR_KEY, addr == null ? EMPTY : addr).commit();
    }

    public static void setFusedLocation(Context context, long time, float latitude, float longitude, float accuracy) {
        // One commit for all four values, so the time, coordinates and accuracy read back together
        // describe the same fix.
        getPrefs(context).edit()
                .putLong(FUSED_LOCATION_TIME_KEY, time)
                .putFloat(FUSED_LOCATION_LAT_KEY, latitude)
                .putFloat(FUSED_LOCATION_LNG_KEY, longitude)
                .putFloat(FUSED_LOCATION_ACCURACY_KEY, accuracy)
                .commit();
    }

    public static void setNeedTutorial(Context context, boolean needTutorial) {
        getPrefs(context).edit().putBoolean(NEED_TUTORIAL_KEY, needTutorial).commit();
    }

    public static void setPassword(Context context, String password) {
        // A null password removes the key, which has the same effect as clearPassword.
        getPrefs(context).edit().putString(PASSWORD_KEY, password).commit();
    }

    public static void setPremium(Context context, boolean premium) {
        getPrefs(context).edit().putBoolean(PREMIUM_KEY, premium).commit();
    }

    /**
     * Stores the component names joined by TARGET_SEPARATOR. Add buttons have no component and
     * are left out.
     */
    public static void setTargetList(Context context, List<Target> targetList) {
        StringBuilder sb = new StringBuilder();
        for (Target target : targetList) {
            // ADD entries and targets without a component are skipped: targets whose component
            // names are a/b, none and c/d produce a/b-c/d.
            if (target.getType() == Target.Type.ADD || target.getComponentName() == null) {
                continue;
            }
            // The separator goes only between entries, never before the first, so the split in
            // getTargetList finds no empty components.
            if (sb.length() > 0) {
                sb.append(TARGET_SEPARATOR);
            }
            sb.append(target.getComponentName());
        }
        // With nothing left to store, this writes an empty string, which getTargetList reads back
        // as an empty list.
        setTargetListWithStr(context, sb.toString());
    }

    public static void setTargetListWithStr(Context context, String targetListStr) {
        LogUtils.LOGV(TAG, "setTargetListWithStr(" + targetListStr + ")");
        getPrefs(context).edit().putString(TARGET_LIST_KEY, targetListStr).commit();
    }

    public static void setUserAccount(Context context, String account) {
        // A null account removes the key, so getUserAccountExist returns ACCOUNT_NOT_EXIST again.
        getPrefs(context).edit().putString(USER_ACCOUNT_KEY, account).commit();
    }

    public static void setUserReferralCode(Context context, String code) {
        // A null code removes the key, so getUserReferralCodeExist returns CODE_NOT_EXIST again.
        getPrefs(context).edit().putString(USER_REFERRAL_CODE_KEY, code).commit();
    }

    /**
     * Keeps the snapshot the lock screen shows. Temperatures and rain rate are cut to ints the way
     * WeatherUpdateService does, and the "last weather update" stamp is set.
     */
    public static void setWeatherInfo(Context context, WeatherInfo info) {
        // info and info.weather are read before the edit starts, so a null here throws before
        // anything is written.
        WeatherInfo.Weather weather = info.weather;
        // The casts drop the fraction toward zero: a temp of 21.8 is kept as 21, and -3.7 as -3.
        getPrefs(context).edit()
                .putInt(WEATHER_TYPE_KEY, weather.conditions)
                .putInt(WEATHER_PHOTO_TYPE_KEY, weather.photo_type)
                .putInt(WEATHER_TEMP_KEY, (int) weather.temp)
                .putInt(WEATHER_TEMP_HIGH_KEY, (int) weather.temp_high)
                .putInt(WEATHER_TEMP_LOW_KEY, (int) weather.temp_low)
                .putInt(WEATHER_RAIN_RATE_KEY, (int) weather.rain_rate)
                .putString(WEATHER_TEMP_LAST_UPDATED_KEY, getTimestamp())
                .commit();
    }

    public static void setWLEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(WL_ENABLED_KEY, enabled).commit();
    }

    public static void updateStatsTimestamp(Context context) {
        // Milliseconds since the epoch, unlike the formatted text stamps used for the weather.
        getPrefs(context).edit().putLong(STATS_TIMESTAMP_KEY, System.currentTimeMillis()).commit();
    }

    public static void updateWeatherImageLastUpdated(Context context) {
        // Same format and clock as the weather update stamp written by setWeatherInfo.
        getPrefs(context).edit().putString(WEATHER_IMAGE_LAST_UPDATED_KEY, getTimestamp()).commit();
    }
}
