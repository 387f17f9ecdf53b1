// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest. The
// stand-in fused API listens to every provider there is, so the priority is not kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
