// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
// Updates are handed on to the platform LocationManager: the GPS and network providers that exist,
// on the main looper. Disconnecting the client removes them, as does the request's last update.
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
        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                for (ForwardingListener forwarder : registered) {
                    forwarder.removed = true;
                    locationManager.removeUpdates(forwarder);
                }
            }
        };
        final int[] updatesLeft = {request.numUpdates};
        for (String provider : PROVIDERS) {
            if (existing.contains(provider)) {
                ForwardingListener forwarder = new ForwardingListener(listener, updatesLeft, remove);
                locationManager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
                registered.add(forwarder);
            }
        }
        client.addDisconnectAction(remove);
    }

    private static final class ForwardingListener implements android.location.LocationListener {
        private final LocationListener mListener;
        /** Shared by the forwarders of one request. */
        private final int[] mUpdatesLeft;
        private final Runnable mRemove;
        boolean removed;

        ForwardingListener(LocationListener listener, int[] updatesLeft, Runnable remove) {
            mListener = listener;
            mUpdatesLeft = updatesLeft;
            mRemove = remove;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!removed) {
                if (--mUpdatesLeft[0] == 0) {
                    mRemove.run();
                }
                mListener.onLocationChanged(location);
            }
        }
    }
}
