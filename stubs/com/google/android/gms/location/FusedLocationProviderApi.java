// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
// Updates are handed on to the platform LocationManager: the GPS and network providers that exist,
// on the main looper. Disconnecting the client removes them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {
    }

    // The real call returns a PendingResult that no caller reads.
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> existing = locationManager.getAllProviders();
        final List<ForwardingListener> registered = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (existing.contains(provider)) {
                ForwardingListener forwarder = new ForwardingListener(listener);
                locationManager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
                registered.add(forwarder);
            }
        }
        client.addDisconnectAction(new Runnable() {
            @Override
            public void run() {
                for (ForwardingListener forwarder : registered) {
                    forwarder.removed = true;
                    locationManager.removeUpdates(forwarder);
                }
            }
        });
    }

    private static final class ForwardingListener implements android.location.LocationListener {
        private final LocationListener mListener;
        boolean removed;

        ForwardingListener(LocationListener listener) {
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!removed) {
                mListener.onLocationChanged(location);
            }
        }
    }
}
