/*
 * Builds length-limited log tags and passes messages straight to android.util.Log at the matching
 * level.
 */
package com.zenrarex.weatherlocker.util;

import android.util.Log;

/**
 * Logging helpers. Tags made here are cut to 23 characters, the longest tag that older
 * platforms accept.
 */
public final class LogUtils {
    private static final String LOG_PREFIX = "wl_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // Prefixes the simple class name and keeps the first 23 characters:
        // InteractiveAnimationDrawable gives wl_InteractiveAnimation, and an anonymous class,
        // whose simple name is empty, gives just wl_.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
