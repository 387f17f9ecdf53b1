/*
 * Time-of-day helpers. They give the current hour in a zone stored as a GMT offset string in the
 * default SharedPreferences, classify hours as day (6 up to 18) or night, label six-hour buckets,
 * detect on-the-hour time strings, and map weather type codes to their day or night variants.
 */
package com.zenrarex.weatherlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A set of utility methods for time.
 */
public final class TimeUtils {
    private static final String TAG = LogUtils.makeLogTag(TimeUtils.class);

    /**
     * Sentinel for getDayNight meaning "use the current hour"; it is -1 so it can't collide with a
     * real hour.
     */
    public static final int NOW = -1;
    public static final long INTERVAL_ONE_MINUTE = 1000 * 60;
    public static final String DAY = "day";
    public static final String NIGHT = "night";

    private static final int DAY_BEGINNING_TIME = 6;// 6 AM;
    private static final int DAY_END_TIME = 18;
    public static final String TIME_ZONE_OFFSET_KEY = "TIME_ZONE_OFFSET";

    private TimeUtils() {
    }

    public static int getCurrentHourOfTimeZone(Context context) {
        Date date = Calendar.getInstance().getTime();
        TimeZone timeZone = getTimeZone(context);

        // "H" yields 0–23 without padding, so Integer.parseInt reads it directly.
        SimpleDateFormat dateformat = new SimpleDateFormat("H"); // 24-hour
        dateformat.setTimeZone(timeZone);
        return Integer.parseInt(dateformat.format(date));
    }

    public static String getDayNight(int hour) {
        String dayNight;
        // if param hour is NOW, set hour as current hour
        if (hour == NOW) {
            // NOW uses the device's default zone, not the offset stored for getTimeZone.
            Calendar cal = Calendar.getInstance();
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }

        // Hours of 24 or more wrap, so 30 becomes 6, which is day; negative hours other than NOW
        // fall through to night.
        if (hour >= 24) {
            hour = hour % 24;
        }

        if (DAY_BEGINNING_TIME <= hour && hour < DAY_END_TIME) {
            dayNight = DAY;
        } else {
            dayNight = NIGHT;
        }
        return dayNight;
    }

    public static String getTimeQuarter(int hour) {
        String timeQuarter;

        // Out-of-range hours, negative or 24 and above, land in the last bucket, "18 ~ 24".
        if (hour >= 0 && hour < 6) {
            timeQuarter = "0 ~ 6";
        } else if (hour >= 6 && hour < 12) {
            timeQuarter = "6 ~ 12";
        } else if (hour >= 12 && hour < 18) {
            timeQuarter = "12 ~ 18";
        } else {
            timeQuarter = "18 ~ 24";
        }

        return timeQuarter;
    }

    public static TimeZone getTimeZone(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String timeZoneOffset = pref.getString(TimeUtils.TIME_ZONE_OFFSET_KEY, "");
        TimeZone timeZone;

        if (timeZoneOffset.equals("")) {
            timeZone = TimeZone.getDefault();
        } else {
            // The stored offset is appended to "GMT", so "+09:00" becomes "GMT+09:00";
            // TimeZone.getTimeZone returns GMT for an ID it cannot parse.
            timeZone = TimeZone.getTimeZone("GMT" + timeZoneOffset);
        }

        return timeZone;
    }

    public static boolean isNewHour(String time) {
        int suffixLength = 2;
        int length = time.length();

        // Only the last two characters are checked, so "13:00" is true and "13:05" is false.
        if (length < 2) {
            return false;
        }

        String min = time.substring(length - suffixLength, length);
        return min.equals("00");
    }

    public static int reviseWeatherType(int weatherType) {
       // Day or night comes from the device's current hour.
       return reviseWeatherType(weatherType, getDayNight(NOW));
    }

    /**
     * Nonzero codes come in pairs, odd for day and even for night: 3 and 4 both become 4 at night
     * and 3 by day, while 0 stays 0.
     */
    public static int reviseWeatherType(int weatherType, String dayNight) {
        int revisedWeatherType;
        if (weatherType == 0) {
            revisedWeatherType = 0;
        } else {
            // round up to the night type, then step back one for the day type
            revisedWeatherType = weatherType + weatherType % 2;
            if (DAY.equals(dayNight)) {
                revisedWeatherType--;
            }
        }

        return revisedWeatherType;
    }

    public static void setTimeZoneOffset(Context context, String timeZoneOffset) {
        // commit() writes before returning, so a following getTimeZone sees the new offset.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TIME_ZONE_OFFSET_KEY, timeZoneOffset).commit();
    }
}
