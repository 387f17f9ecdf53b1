/*
 * Reads and writes forecast-related state in the default SharedPreferences: the last forecast as
 * Gson JSON, a reverse-geocoding address cache keyed by coordinates and language, a short address,
 * the hourly/daily mode and the temperature unit. It also turns resource arrays into icon ID and
 * description arrays through ResUtils, picking day or night variants by comparing against
 * TimeUtils.DAY. Every setter writes with commit(), so the value is on disk before it returns.
 * Each preference getter falls back to a default when its key is absent.
 */
package com.zenrarex.weatherlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ForecastInfo;

/**
 * A set of utility methods that are useful for forecast information.
 */
public class ForecastUtils {
    private static final String TAG = LogUtils.makeLogTag(ForecastUtils.class);
    public static final String FORECAST_GSON_STR_KEY = "FORECAST_GSON_STR";
    public static final String REVERSE_GEO_CODING_CACHE_KEY = "REV_GEO_CODE_CACHE";
    /**
     * Returned by getCachedAddress on a cache miss, so callers must compare against this constant
     * rather than check for null.
     */
    public static final String REVERSE_GEO_CODING_CACHE_DEFAULT = "NO_CACHE_EXIST";
    /**
     * getCachedAddress and setCachedAddress build the key the same way, so changing a prefix
     * orphans stored entries; latitude 37.5, longitude 127.0 and language "en" give
     * "REV_GEO_CODE_CACHE_LAT_37.5_LNG_127.0_LANGUAGE_en".
     */
    public static final String PREFIX_LAT = "_LAT_";
    public static final String PREFIX_LNG = "_LNG_";
    public static final String PREFIX_LANGUAGE = "_LANGUAGE_";
    public static final String LOCATION_SHORT_ADDRESS_KEY = "LOCATION_SHORT_ADDRESS";
    public static final String FORECAST_MODE_KEY = "FORECAST_MODE";
    public static final String EMPTY = ("");
    /**
     * HOURLY is 1 and DAILY is 2; getForecastModeInPref defaults to HOURLY.
     */
    public static final int HOURLY = 1;
    public static final int DAILY = HOURLY + 1;

    private ForecastUtils(){
    }

    public static String getCachedAddress(Context context, double latitude, double longitude, String language) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The doubles are appended in their Double.toString form, so a lookup only hits for
        // exactly the stored values; 37.5 and 37.50001 are separate entries.
        String cacheKey = REVERSE_GEO_CODING_CACHE_KEY
                + PREFIX_LAT + latitude
                + PREFIX_LNG + longitude
                + PREFIX_LANGUAGE + language;
        return pref.getString(cacheKey, REVERSE_GEO_CODING_CACHE_DEFAULT);
    }

    /**
     * Returns null when no forecast is stored or when the JSON cannot be parsed; parse failures
     * are logged, not thrown, so callers must handle null.
     */
    public static ForecastInfo getForecast(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(FORECAST_GSON_STR_KEY, EMPTY);

        ForecastInfo forecastInfo = null;
        if (!json.equals(EMPTY)) {
            Gson gson = new Gson();
            try {
                forecastInfo = gson.fromJson(json, ForecastInfo.class);
            } catch (JsonParseException e) {
                LogUtils.LOGE(TAG, "Failed to retrieve ForecastInfo information", e);
            }
        }
        return forecastInfo;
    }

    public static int getForecastModeInPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(ForecastUtils.FORECAST_MODE_KEY, HOURLY);
    }

    public static String getShortAddress(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the localized "unknown" string resource when no address was saved.
        return pref.getString(LOCATION_SHORT_ADDRESS_KEY, context.getResources().getString(R.string.unknown));
    }

    public static String getTemperatureType(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.pref_key_temperature_type),
                context.getString(R.string.celsius));
    }

    /**
     * Any value other than TimeUtils.DAY, including TimeUtils.NIGHT, selects the night icons; a
     * null dayNight throws NullPointerException.
     */
    public static int[] getWeatherIconMainResIDArray(Context context, String dayNight) {
        if (dayNight.equals(TimeUtils.DAY)) {
            return ResUtils.getResIdArray(context, R.array.forecast_icons_main_day);
        } else {
            return ResUtils.getResIdArray(context, R.array.forecast_icons_main_night);
        }
    }

    public static int[] getWeatherIconResIDArray(Context context) {
        return ResUtils.getResIdArray(context, R.array.weather_icons);
    }

    public static int[] getWeatherIconTopResIDArray(Context context) {
        // Always reads the day variant of the top icons, whatever the time of day.
        return ResUtils.getResIdArray(context, R.array.forecast_icons_top_day);
    }

    public static int[] getWeatherSmallIconResIDArray(Context context, String dayNight) {
        if (dayNight.equals(TimeUtils.DAY)) {
            return ResUtils.getResIdArray(context, R.array.forecast_icons_small_day);
        } else {
            return ResUtils.getResIdArray(context, R.array.forecast_icons_small_night);
        }
    }

    public static String[] getWeatherTypeArray(Context context) {
        return context.getResources().getStringArray(R.array.forecast_descriptions);
    }

    public static boolean isFahrenheit(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored unit string is compared with the localized fahrenheit string; with no stored
        // value the celsius default makes this false.
        boolean isFahrenheit = pref.getString(context.getString(R.string.pref_key_temperature_type),
                context.getString(R.string.celsius)).equals(
                context.getString(R.string.fahrenheit));

        return isFahrenheit;
    }

    public static void setCachedAddress(Context context, double latitude, double longitude, String language, String address) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String cacheKey = REVERSE_GEO_CODING_CACHE_KEY
                + PREFIX_LAT + latitude
                + PREFIX_LNG + longitude
                + PREFIX_LANGUAGE + language;
        pref.edit().putString(cacheKey, address).commit();
    }

    public static void setForecast(Context context, ForecastInfo forecast) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(forecast);
        // Only non-empty JSON is written; otherwise the previously stored forecast is left in
        // place.
        if (!json.equals(EMPTY) && json != null) {
            pref.edit().putString(FORECAST_GSON_STR_KEY, json).commit();
        }
    }

    public static void setForecastModeInPref(Context context, int mode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is stored without checking it against HOURLY or DAILY.
        pref.edit().putInt(FORECAST_MODE_KEY, mode).commit();
    }

    public static void setShortAddress(Context context, final String shortAddress) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(LOCATION_SHORT_ADDRESS_KEY, shortAddress)
            .commit();
    }
}
