// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings. Nothing is drawn, so the
// setting is only accepted.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
