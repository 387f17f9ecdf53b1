/*
 * Lets the user pick a place on a map and confirm it as a custom location. On start the outer
 * fragment adds a nested map fragment, which puts a draggable marker at the app's current check
 * location. A tap or the end of a drag moves the marker and looks up that point's address: first
 * in a cache keyed by coordinates rounded to two decimals plus the device language, otherwise
 * through a background reverse-geocoding HTTP request parsed with Gson. The result is shown in a
 * text view owned by the activity and kept in public fields, which the confirm button reads and
 * hands to LocationActivity.rememberCustomLocation.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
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
import com.zenrarex.weatherlocker.util.ForecastUtils;

import java.util.Locale;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

/**
 * Shell around the nested map fragment: it owns the confirm button and reads the picked point back
 * from the child fragment by its tag.
 */
public class LocationMapSearchFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = makeLogTag(LocationMapSearchFragment.class);

    public static final String MARKER_MAP_FRAGMENT_TAG = "MARKER_MAP_FRAGMENT_TAG";

    /**
     * Used only for the first placement; later moves keep whatever zoom the camera already has.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 14;

    public LocationMapSearchFragment() {}

    public static LocationMapSearchFragment newInstance() {
        LocationMapSearchFragment fragment = new LocationMapSearchFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.location_map_search_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both views are looked up in the activity's layout, not in this fragment's view, so the
        // hosting activity must contain tv_marker_address and btn_locate_confirm.
        TextView markerAddressView = (TextView) getActivity().findViewById(R.id.tv_marker_address);
        markerAddressView.setSelected(true);

        getActivity().findViewById(R.id.btn_locate_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_locate_confirm:
            {
                // The cast assumes the host is a LocationActivity; any other host throws
                // ClassCastException here.
                LocationActivity locationActivity = (LocationActivity) getActivity();
                FragmentManager fm = getChildFragmentManager();
                MarkerMapFragment markerMapFragment = (MarkerMapFragment) fm.findFragmentByTag(MARKER_MAP_FRAGMENT_TAG);

                // Nothing is passed on until the marker's place has an address: shortAddress is
                // null before any address has resolved and after the marker moves.
                if ( locationActivity != null && markerMapFragment != null && markerMapFragment.shortAddress != null ) {
                    // lastLat and lastLng are the coordinates of the point whose address produced
                    // shortAddress, not necessarily where the marker is drawn.
                    locationActivity.rememberCustomLocation( markerMapFragment.lastLat, markerMapFragment.lastLng, markerMapFragment.shortAddress );
                }

                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the fragment becomes visible, so the map is added only when the
        // child manager does not already hold one under the tag; otherwise a second map would
        // stack on the first after a restart.
        FragmentManager fm = getChildFragmentManager();

        MarkerMapFragment markerMapFragment = (MarkerMapFragment) fm.findFragmentByTag(MARKER_MAP_FRAGMENT_TAG);

        if ( markerMapFragment == null ) {
            fm.beginTransaction()
                    .add(R.id.fl_marker_map_container, MarkerMapFragment.newInstance(), MARKER_MAP_FRAGMENT_TAG )
                    .commit();
        }
    }

    /**
     * Map that holds a single marker and resolves an address for each new marker position; its
     * public fields are the hand-off to the outer fragment.
     */
    public static class MarkerMapFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {
        private static final String TAG = makeLogTag(MarkerMapFragment.class);

        private GoogleMap           mMap;
        private Marker              mMarker;
        private TextView            mMarkerAddressView;

        /**
         * Set only when an address comes from the network; a cache hit leaves the previous result
         * in place.
         */
        public ReverseGeocodingResponse.Result lastReverseGeocodingResult;
        public double               lastLat;
        public double               lastLng;
        /**
         * On a network result this is the short form built from address components; on a cache hit
         * it is the full cached address string.
         */
        public String               shortAddress;

        public static MarkerMapFragment newInstance() {
            MarkerMapFragment fragment = new MarkerMapFragment();
            return fragment;
        }

        public MarkerMapFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            mMarkerAddressView = (TextView) getActivity().findViewById(R.id.tv_marker_address);
            // getMap can return null when the map is not available, in which case no marker is
            // placed and every later setLocation call only logs an error.
            mMap = this.getMap();

            if ( mMap != null ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
                mMap.setMyLocationEnabled(true);

                UiSettings usettings = mMap.getUiSettings();
                usettings.setCompassEnabled(true);

                // The initial point comes from the application's stored check location, asked for
                // with false, and must not be null.
                LatLng ll = getCheckLocation( getActivity() );


                setLocation( ll, DEFAULT_ZOOM_LEVEL );

                mMap.setOnMapClickListener( this );
                mMap.setOnMarkerDragListener( this );

            }

            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // hacking for bring shadow view above SupportmapFragment
            getActivity().findViewById(R.id.v_map_shadow).bringToFront();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing mMap makes any later setLocation call take the "Map is null" branch instead
            // of touching a map that is gone.
            mMap = null;
            if ( mMarker != null )
                mMarker.remove();
        }

        /**
         * Assumes the application object is a WLApplication.
         */
        private LatLng getCheckLocation( Context context ) {
            WLApplication wlapp = (WLApplication) context.getApplicationContext();
            Location loc = wlapp.getCheckLocation( false );

            return new LatLng( loc.latitude, loc.longitude );
        }

        @Override
        public void onMapClick(LatLng point) {
            setLocation( point );
        }

        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker draggedMarker) {
            LatLng point = draggedMarker.getPosition();
            setLocation( point );
        }

        @Override
        public void onMarkerDragStart(Marker marker) {

        }

        /**
         * Keeps the current camera zoom; does nothing when the map is gone.
         */
        public void setLocation( LatLng point) {
            if ( mMap != null ) {
                 setLocation( point, mMap.getCameraPosition().zoom );
            }
        }

        /**
         * Moves or creates the marker, animates the camera to it, then fills in the address either
         * from the cache or from a reverse-geocoding task.
         */
        public void setLocation( final LatLng point, float zoomLevel) {
            Log.d( TAG + "LOCAT ", "setLocation" );

            if ( mMap == null ) {
                LOGE( TAG + "LOCAT", "Map is null" );
            } else {

                // The marker leaves the last resolved place; confirming waits for this one's
                // address.
                shortAddress = null;

                // The marker is created lazily on the first call, so it exists only after an
                // initial location has been set.
                if ( mMarker == null ) {
                    LOGE( TAG + "LOCAT", "Marker is null" );
                    MarkerOptions opt = new MarkerOptions().position( point ).title("").draggable( true )
                            .icon( BitmapDescriptorFactory.fromResource(R.drawable.ic_locate_marker));
                    mMarker = mMap.addMarker( opt );
                } else {
                    Log.d( TAG + "LOCAT ", "mMarker.setPosition" );
                    mMarker.setPosition( point );
                }

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoomLevel));

                // The anonymous subclass captures point, so the callback stores the coordinates
                // that were actually looked up. onPostExecute runs on the UI thread, which makes
                // touching views and fields here valid.
                ReverseGeocodingTask rgTask = new ReverseGeocodingTask() {
                    @Override
                    public void onPostExecute(ReverseGeocodingResponse r) {
                        // The fragment may have been detached while the request ran.
                        if ( MarkerMapFragment.this.getActivity() == null )
                            return;

                        // Any empty or missing part of the response counts as a failure. In that
                        // case shortAddress stays null, so confirming does nothing until a point
                        // resolves.
                        if ( r == null
                                || r.results == null
                                || r.results.length == 0
                                || r.results[0].formatted_address == null
                                || r.results[0].formatted_address.equals("") ) {
                            LOGE( TAG + "LOCAT", "Getting reverse geocoding is failed");

                            if ( r != null && "OVER_QUERY_LIMIT".equals(r.status) )
                                Toast.makeText( MarkerMapFragment.this.getActivity(), getString( R.string.reverse_geocoding_exceed_limit_msg), Toast.LENGTH_SHORT ).show();

                            return;
                        }

                        // Past this check, results[0] has a non-empty formatted_address, which is
                        // shown, cached and turned into the short address.
                        Log.d( TAG + "LOCAT", "r.results[0].formatted_address : " + r.results[0].formatted_address + " , lat : " + point.latitude +  " , lng : " + point.longitude );
                        mMarkerAddressView.setText(r.results[0].formatted_address);
                        lastReverseGeocodingResult = r.results[0];
                        lastLat = point.latitude;
                        lastLng = point.longitude;
                        shortAddress = Location.getShortAddress(r.results[0].address_components);

                        // Rounding to two decimals makes nearby points share one cache entry, e.g.
                        // 37.5665 gives 3756.65, which rounds to 3757 and becomes 37.57, and
                        // -122.4194 becomes -122.42. This must match the key used for the lookup
                        // below.
                        double lat_rounded = (double) Math.round( point.latitude * 100 ) / 100;
                        double lng_rounded = (double) Math.round( point.longitude * 100 ) / 100;

                        ForecastUtils.setCachedAddress(MarkerMapFragment.this.getActivity(), lat_rounded, lng_rounded, Locale.getDefault().getLanguage(), r.results[0].formatted_address);
                    }
                };

                // Same rounding as in onPostExecute, so a point stored there is found again here
                // under the same key and language.
                double lat_rounded = (double) Math.round( point.latitude * 100 ) / 100;
                double lng_rounded = (double) Math.round( point.longitude * 100 ) / 100;
                String savedAddress = ForecastUtils.getCachedAddress(getActivity(), lat_rounded, lng_rounded, Locale.getDefault().getLanguage());

                // A miss is signalled by the cache returning its default constant rather than
                // null, so getCachedAddress must never return null or equals would throw.
                if ( savedAddress.equals( ForecastUtils.REVERSE_GEO_CODING_CACHE_DEFAULT ) ) {
                    // NO Cache
                    rgTask.execute( point.latitude, point.longitude );
                } else {
                    // EXIST Cache
                    mMarkerAddressView.setText(savedAddress);
                    // A cache hit completes synchronously, so confirming works at once without
                    // waiting on the network.
                    lastLat = point.latitude;
                    lastLng = point.longitude;
                    shortAddress = savedAddress;
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to a fragment; the caller's subclass decides what to do
     * with the parsed response.
     */
    private static class ReverseGeocodingTask extends AsyncTask<Double, Void, ReverseGeocodingResponse> {
        @Override
        protected void onProgressUpdate(Void... progress) {}

        @Override
        protected ReverseGeocodingResponse doInBackground(Double... coordinates) {
            ReverseGeocodingResponse result;

            // Fewer than two arguments yields null, which the caller treats as a failed lookup.
            if (coordinates.length < 2) {
                result = null;
            } else {
                double lat = coordinates[0];
                double lng = coordinates[1];

                try {
                    // create an HTTP request
                    Log.d( TAG + " LOCAT", "latlng : " + lat + "," + lng + " , lang : " + Locale.getDefault().getLanguage());
                    // The true argument URL-encodes the parameters; latlng is sent as "lat,lng"
                    // and language follows the device locale, so cached addresses are per
                    // language.
                    HttpRequest request = HttpRequest.get("https://maps.googleapis.com/maps/api/geocode/json", true,
                            "latlng", lat + "," + lng,
                            "language", Locale.getDefault().getLanguage(),
                            "sensor", "false"
                            );

                    // The status code is only logged; the body is parsed whatever the code, and
                    // API-level failures such as OVER_QUERY_LIMIT arrive through the response's
                    // status field.
                    int statusCode = request.code();
                    String responseBody = request.body();

                    Log.d( TAG + " LOCAT", "code => " + statusCode + " // response => " + responseBody );

                    Gson gson = new Gson();

                    // Gson fills ReverseGeocodingResponse by matching JSON field names, and an
                    // empty body gives null, which the caller treats as a failure.
                    result = gson.fromJson(responseBody, ReverseGeocodingResponse.class);
                } catch (HttpRequest.HttpRequestException ex) {
                    // Network failures surface from HttpRequest as this unchecked exception; both
                    // catch blocks turn errors into a null result instead of crashing the
                    // background thread.
                    LOGE(TAG, "Getting reverse geocoding is failed", ex);
                    result = null;
                } catch ( JsonParseException e ) {
                    LOGE(TAG, "Getting reverse geocoding is failed", e);
                    result = null;
                }
            }

            return result;
        }
    }
}
