/*
 * Lets the user pick a place by putting a draggable marker on a map, then hands its coordinates
 * and short address to the hosting LocationActivity on confirm. The outer fragment adds the map
 * child once in onStart under MARKER_MAP_FRAGMENT_TAG. On the confirm button it reads the child's
 * public lastLat, lastLng and shortAddress, the state the two fragments share. When the map is
 * ready, the child moves the marker to the app's check location, and later to each tapped or
 * dragged-to point. Each move clears shortAddress, then refills it from a per-language address
 * cache or from an asynchronous reverse geocoding request.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.model.ReverseGeocodingResponse;
import com.zenrarex.weatherlocker.ui.activity.LocationActivity;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.Locale;

public class LocationMapSearchFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = LogUtils.makeLogTag(LocationMapSearchFragment.class);

	/**
	 * Zoom used only for the first placement when the map becomes ready; later moves keep whatever
	 * zoom the camera has.
	 */
	private static final float DEFAULT_ZOOM_LEVEL = 14;

	/**
	 * Tag used both to add the map child here and to find it again, including from
	 * LocationTextSearchFragment.
	 */
	public static final String MARKER_MAP_FRAGMENT_TAG = "MARKER_MAP_FRAGMENT_TAG";

	public LocationMapSearchFragment() {
	}

	public static LocationMapSearchFragment newInstance() {
		return new LocationMapSearchFragment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_locate_confirm:
			LocationActivity locationActivity = (LocationActivity) getActivity();

			MarkerMapFragment markerMapFragment = (MarkerMapFragment) getChildFragmentManager().findFragmentByTag(MARKER_MAP_FRAGMENT_TAG);

			// The host may not be a LocationActivity yet, and the child may not be added yet; in
			// either case nothing is remembered. Nor is it until the marker's place has an address:
			// shortAddress is null before a lookup succeeds and after the marker moves.
			if (locationActivity != null && markerMapFragment != null && markerMapFragment.shortAddress != null) {
				locationActivity.rememberCustomLocation(markerMapFragment.lastLat, markerMapFragment.lastLng, markerMapFragment.shortAddress);
			}

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.location_map_search_fragment, container, false);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();

		FragmentManager fragmentManager = getChildFragmentManager();
		// Looking up by tag first keeps a restored or already added child from being added a
		// second time when onStart runs again.
		Fragment markerMapFragment = fragmentManager.findFragmentByTag(MARKER_MAP_FRAGMENT_TAG);

		if (markerMapFragment == null) {
			markerMapFragment = MarkerMapFragment.newInstance();

			// commit() runs later on the main thread, so a lookup right after this can still
			// return null; onClick treats that as nothing to confirm.
			fragmentManager.beginTransaction().add(R.id.fl_marker_map_container, markerMapFragment, MARKER_MAP_FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// These views are found through the activity rather than the passed view, so their ids
		// must already be reachable in the activity's hierarchy here. Selecting the TextView lets
		// a marquee ellipsize setting scroll a long address.
		TextView textView = (TextView) getActivity().findViewById(R.id.tv_marker_address);

		textView.setSelected(true);

		getActivity().findViewById(R.id.btn_locate_confirm).setOnClickListener(this);
	}

	/**
	 * Map child that owns the single marker and resolves its address; mMap is usable only between
	 * the map-ready callback and onDetach.
	 */
	public static class MarkerMapFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

		private static final String TAG = LogUtils.makeLogTag(MarkerMapFragment.class);

		private GoogleMap mMap;

		private Marker mMarker;

		private TextView mMarkerAddressView;

		/**
		 * Short address of the current marker position, or null while unresolved; the outer
		 * fragment's confirm handler requires it to be non-null.
		 */
		public String shortAddress;

		/**
		 * Coordinates of the last position whose address was resolved, always set together with
		 * shortAddress.
		 */
		public double lastLat;

		public double lastLng;

		/**
		 * Full first geocoding result for the last position resolved over the network.
		 */
		public ReverseGeocodingResponse.Result lastReverseGeocodingResult;

		/**
		 * Enables the my-location layer only when fine location permission is already granted,
		 * since enabling it without that permission throws a SecurityException. It then places the
		 * marker at the app's check location and registers the tap and drag listeners.
		 */
		private void didCallOnMapReady() {

			if (mMap == null) {
				return;
			}

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			int hasFinePermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (hasFinePermission == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
			}

			mMap.getUiSettings().setCompassEnabled(true);

			LatLng location = getCheckLocation(getActivity());

			setLocation(location, DEFAULT_ZOOM_LEVEL);

			mMap.setOnMapClickListener(this);

			mMap.setOnMarkerDragListener(this);
		}

		private LatLng getCheckLocation(Context context) {
			// Reads the check location from the application object, passing false, and converts it
			// to a map LatLng.
			Location location = ((WLApplication) context.getApplicationContext()).getCheckLocation(false);

			return new LatLng(location.latitude, location.longitude);
		}

		public static MarkerMapFragment newInstance() {
			return new MarkerMapFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = super.onCreateView(inflater, container, savedInstanceState);

			// The address view lives in the activity, outside this map's own view; both the cache
			// path and the geocoding callback write into it.
			mMarkerAddressView = (TextView) getActivity().findViewById(R.id.tv_marker_address);

			// mMap stays null until this callback fires, so any setLocation call made before then
			// does nothing.
			getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {

					mMap = googleMap;

					didCallOnMapReady();
				}
			});

			return layout;
		}

		@Override
		public void onDetach() {

			super.onDetach();

			// With mMap cleared, setLocation returns at once after detach.
			mMap = null;

			if (mMarker != null) {
				mMarker.remove();
			}
		}

		@Override
		public void onMapClick(LatLng latLng) {
			setLocation(latLng);
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			// Only the drop position starts an address lookup; intermediate drag events are
			// ignored, so one drag costs one request.
			setLocation(marker.getPosition());
		}

		@Override
		public void onMarkerDragStart(Marker marker) {
		}

		@Override
		public void onStart() {
			super.onStart();

			getActivity().findViewById(R.id.v_map_shadow).bringToFront();
		}

		/**
		 * Keeps the current camera zoom; this reads the camera, so it checks mMap before calling
		 * the two-argument form.
		 */
		public void setLocation(LatLng latLng) {
			if (mMap != null) {
				setLocation(latLng, mMap.getCameraPosition().zoom);
			}
		}

		/**
		 * Moves or creates the marker, animates the camera, then resolves the address. The
		 * coordinates are rounded to two decimals to form a per-language cache key, e.g. 37.56789
		 * gives 37.57. A hit fills the view and fields at once; a miss starts a
		 * ReverseGeocodingTask whose callback fills them and stores the address under the same
		 * rounded key.
		 */
		public void setLocation(final LatLng latLng, float zoomLevel) {
			if (mMap == null) {
				return;
			}

			// The marker leaves the last resolved place; confirming waits for this one's address.
			shortAddress = null;

			if (mMarker == null) {
				MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("").draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locate_marker));

				// Only this branch adds a marker, so at most one marker exists while mMap is set.
				mMarker = mMap.addMarker(markerOptions);
			} else {
				mMarker.setPosition(latLng);
			}

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

			ReverseGeocodingTask task = new ReverseGeocodingTask() {
				@Override
				public void onPostExecute(ReverseGeocodingResponse response) {
					// Only a first result with a non-empty formatted address counts as success.
					// After a failure shortAddress stays null, so the earlier location is not
					// confirmed for this one.
					if (response != null && response.results != null && response.results.length != 0 && response.results[0].formatted_address != null && !response.results[0].formatted_address.equals("")) {
						mMarkerAddressView.setText(response.results[0].formatted_address);
						lastReverseGeocodingResult = response.results[0];
						lastLat = latLng.latitude;
						lastLng = latLng.longitude;

						shortAddress = com.zenrarex.weatherlocker.model.Location.getShortAddress(response.results[0].address_components);

						// Rounded exactly as for the lookup below, so any point that rounds to the
						// same two decimals later finds this entry.
						double latitudeByCache = Math.round(latLng.latitude * 100) / (double) 100;
						double longitudeByCache =  Math.round(latLng.longitude * 100) / (double) 100;

						// The fragment may have detached while the request ran; without an
						// activity the cache write is skipped.
						if (getActivity() != null) {
							ForecastUtils.setCachedAddress(getActivity(), latitudeByCache, longitudeByCache, Locale.getDefault().getLanguage(), response.results[0].formatted_address);
						}
					} else {
						LogUtils.LOGE(TAG, "[LOCAT] Getting reverse geocoding is failed");

						// Only an over-limit status gets a toast; any other failure is only
						// logged.
						if (response!= null && response.status != null && response.status.equals("OVER_QUERY_LIMIT") && getActivity() != null) {
							Toast.makeText(getActivity(), getString(R.string.reverse_geocoding_exceed_limit_msg), Toast.LENGTH_SHORT).show();
						}
					}
				}
			};

			double latitudeByCache = Math.round(latLng.latitude * 100) / (double) 100;
			double longitudeByCache =  Math.round(latLng.longitude * 100) / (double) 100;

			String cachedAddress = ForecastUtils.getCachedAddress(getActivity(), latitudeByCache, longitudeByCache, Locale.getDefault().getLanguage());

			// A miss comes back as the cache's default constant, which decides whether a network
			// lookup is needed.
			if (cachedAddress.equals(ForecastUtils.REVERSE_GEO_CODING_CACHE_DEFAULT)) {
				// The task receives the unrounded coordinates; only the cache key is rounded.
				task.execute(latLng.latitude, latLng.longitude);
			} else {
				// 캐시를 사용한다.
				mMarkerAddressView.setText(cachedAddress);
				lastLat = latLng.latitude;
				lastLng = latLng.longitude;
				shortAddress = cachedAddress;
			}
		}

	}

	/**
	 * Fetches reverse geocoding JSON for a latitude and longitude in the device language and
	 * parses it with Gson. A request or parse error gives null, which the caller's onPostExecute
	 * treats as failure.
	 */
	private static class ReverseGeocodingTask extends AsyncTask<Double, Void, ReverseGeocodingResponse> {

		@Override
		protected ReverseGeocodingResponse doInBackground(Double... params) {
			// Parameters are latitude then longitude; with fewer than two, null is returned.
			if (params.length < 2) {
				return null;
			}

			double latitude = params[0];
			double longitude = params[1];
			int code;
			String response;

			ReverseGeocodingResponse result = null;

			try {
				// The true flag makes HttpRequest URL-encode the parameters; the language
				// parameter asks for address text in the device language.
				HttpRequest request = HttpRequest.get("https://maps.googleapis.com/maps/api/geocode/json", true, "latlng", latitude + "," + longitude, "language", Locale.getDefault().getLanguage(), "sensor",
						"false");

				// The status code is only logged; the body is parsed whatever the code is.
				code = request.code();
				response = request.body();

				LogUtils.LOGV(TAG, "[LOCAT] code => " + code + " // response => " + response);

				Gson gson = new Gson();
				result = gson.fromJson(response, ReverseGeocodingResponse.class);

			} catch (HttpRequest.HttpRequestException e) {
				LogUtils.LOGE(TAG, "Getting reverse geocoding is failed", e);
			} catch (JsonParseException e) {
				LogUtils.LOGE(TAG, "Getting reverse geocoding is failed", e);
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

	}

}
