/*
 * Shows a map centred on the application's check location with a draggable marker placed there,
 * and tapping the map moves the marker to the tapped point. onCreate builds the map fragment with
 * its starting camera. onStart, which runs after onCreate, sets the click listener and adds the
 * marker.
 */
package com.zenrarex.weatherlocker.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.model.Location;

public class MapsActivity extends FragmentActivity {
    private static final float DEFAULT_ZOOM_LEVEL = 7.6f;

    private SupportMapFragment mMapFragment;

    private Marker mMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps);

        CameraPosition cameraTarget = new CameraPosition.Builder().target(getCheckLocation()).zoom(DEFAULT_ZOOM_LEVEL).build();

        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(true)
                .camera(cameraTarget);

        // After a configuration change the fragment manager has restored the map already.
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ll_maps);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance(options);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.ll_maps, mMapFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleMap map = mMapFragment.getMap();
        map.setMyLocationEnabled(true);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Taps that arrive before the marker is added are ignored.
                if (mMarker != null) {
                    mMarker.setPosition(point);
                }
            }
        });

        // The marker is added once per activity instance, so a later onStart keeps the existing
        // marker at its moved position.
        if (mMarker == null) {
            mMarker = map.addMarker(new MarkerOptions()
                            .position(getCheckLocation())
                            .title("JJ")
                            .draggable(true)
            );
        }
    }

    /**
     * Reads the check location from the application object and converts its latitude and longitude
     * into a map LatLng.
     */
    private LatLng getCheckLocation() {
        WLApplication wlapp = (WLApplication) getApplicationContext();
        Location loc = wlapp.getCheckLocation(false);
        return new LatLng(loc.latitude, loc.longitude);
    }
}
