// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions: only the starting camera
// is kept; nothing is drawn, so map type and compass are only accepted.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions implements java.io.Serializable {
    CameraPosition camera;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
