/*
 * Holds shared constants; the private constructor blocks instantiation.
 */
package com.zenrarex.weatherlocker.ui.background;

public final class Constants {

    private Constants() {
    }

    /**
     * Bytes per float.
     */
    public static final int BYTES_PER_FLOAT = 4;
}
