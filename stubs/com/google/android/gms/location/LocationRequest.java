// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest. The
// stand-in fused API listens to every provider there is, so the priority is not kept; the number
// of updates is.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** After this many locations the request ends by itself. */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
