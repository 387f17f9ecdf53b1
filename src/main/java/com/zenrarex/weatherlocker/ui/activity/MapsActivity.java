/*
 * Shows a map centred on the application's check location. Once fine location permission is
 * granted, it also shows a draggable marker that moves to wherever the user taps. onCreate adds
 * the map fragment with the camera options only if the fragment manager has not restored one.
 * onStart asks for the map each time, and onMapReady wires up the layer, marker and tap handling.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.model.Location;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Zoom level fed into the initial camera position.
	 */
	private static final float DEFAULT_ZOOM_LEVEL = 7.6f;
	private SupportMapFragment mMapFragment;
	private Marker mMarker;

	private LatLng getCheckLocation() {
		WLApplication app = (WLApplication) getApplicationContext();
		Location checkLocation = app.getCheckLocation(false);
		return new LatLng(checkLocation.latitude, checkLocation.longitude);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maps);

		// The camera starts at the check location at DEFAULT_ZOOM_LEVEL. These options apply only
		// when a new fragment is created below.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(getCheckLocation())
				.zoom(DEFAULT_ZOOM_LEVEL)
				.build();

		GoogleMapOptions gmo = new GoogleMapOptions();
		gmo.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(true)
				.camera(cameraPosition);

		// After a configuration change the fragment manager has restored the map already.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ll_maps);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance(gmo);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.ll_maps, mMapFragment);
			ft.commit();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		// Without fine location permission nothing is set up: no my-location layer, no marker and
		// no tap handling.
		if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);

			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					if (mMarker != null)
						mMarker.setPosition(latLng);
				}
			});

			// onMapReady follows each onStart, so this null check keeps a single marker per
			// activity instance.
			if (mMarker == null) {
				mMarker = googleMap.addMarker(new MarkerOptions()
						.position(getCheckLocation())
						.title("JJ")
						.draggable(true));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Relies on onCreate having already set mMapFragment, whether restored or newly added.
		mMapFragment.getMapAsync(this);
	}
}
