// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: it only names the
// image; nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
