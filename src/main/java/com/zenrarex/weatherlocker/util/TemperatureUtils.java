/*
 * Converts Celsius to Fahrenheit and applies the user's unit preference through
 * ForecastUtils.isFahrenheit. It also maps a temperature to an opaque ARGB color from a table of
 * reference points 10 degrees apart.
 */
package com.zenrarex.weatherlocker.util;

import android.content.Context;
import android.graphics.Color;

/**
 * A set of utility methods for temperature.
 */
public final class TemperatureUtils {

    private static final float CONSTANT_CONVERT_C2F_A = 1.8f;
    private static final float CONSTANT_CONVERT_C2F_B = 32f;

    private TemperatureUtils() {
    }

    /**
     * Each row is {temperature, red, green, blue}, in ascending temperature order, which
     * convertToColor's linear scan relies on.
     */
    private static final int[][] trgb = {
            {-50, 52, 152, 219},
            {-40, 46, 159, 208},
            {-30, 41, 166, 195},
            {-20, 36, 173, 182},
            {-10, 31, 180, 169},
            {0, 26, 188, 156},
            {10, 241, 196, 15},
            {20, 242, 176, 17},
            {30, 243, 156, 18},
            {40, 237, 116, 39},
            {50, 231, 76, 60}
    };

    /**
     * The result is not interpolated: a temperature between two reference points gets the integer
     * average of their colors, and an exact match averages it with the next row. For example, 5
     * stops at the 10 row, giving red (26+241)/2=133, green 192 and blue 85; below -50 gives the
     * first row and 50 or above gives the last row.
     */
    public static int convertToColor(int temperature) {
        int[] colors = trgb[0];
        // find the first reference temperature above the given one
        int idx = 0;
        for (; idx < trgb.length; idx++) {
            if (temperature < trgb[idx][0]) {
                break;
            }
        }

        if (idx == 0) {            // returns the bottom RGB color using alpha value 255
            colors = trgb[0];
            return Color.argb(255, colors[1], colors[2], colors[3]);
        } else if (idx == trgb.length) {    // returns the top RGB color using alpha value 255
            colors = trgb[trgb.length - 1];
            return Color.argb(255, colors[1], colors[2], colors[3]);
        } else {              // returns the middle RGB color using alpha value 255
            return Color.argb(255,
                    (trgb[idx - 1][1] + trgb[idx][1]) / 2,
                    (trgb[idx - 1][2] + trgb[idx][2]) / 2,
                    (trgb[idx - 1][3] + trgb[idx][3]) / 2);
        }
    }

    public static int convertToFahrenheit(int celsius) {
        // The cast truncates toward zero: 21°C gives 69.8, which becomes 69, and -1°C gives 30.2,
        // which becomes 30.
        return (int) (celsius * CONSTANT_CONVERT_C2F_A + CONSTANT_CONVERT_C2F_B);
    }

    public static int convertedTemperature(final Context context, int celsius) {
        int temperature;

        // Temperatures in the program are assumed to be Celsius, and they are converted only when
        // the stored unit is fahrenheit.
        if (ForecastUtils.isFahrenheit(context)) {
            temperature = convertToFahrenheit(celsius);
        } else {
            temperature = celsius;
        }

        return temperature;
    }
}
