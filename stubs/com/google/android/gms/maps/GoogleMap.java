// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. Nothing is drawn: it keeps the
// markers and the camera (animateCamera moves it at once) and turns taps and marker drags on the
// SupportMapFragment's view into the listeners' calls. Screen points map to coordinates linearly
// around the camera target, at 360 / (256 * 2^zoom) degrees per dp in both directions.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float DEFAULT_ZOOM = 2f;
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;

    GoogleMap(GoogleMapOptions options) {
        if (options != null && options.camera != null) {
            mCamera = options.camera;
        } else {
            mCamera = new CameraPosition.Builder().zoom(DEFAULT_ZOOM).build();
        }
    }

    public void setMapType(int type) {
    }

    /**
     * The flag is ignored with no permission check, unlike Google Maps, which throws
     * SecurityException when no location permission has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = new CameraPosition.Builder().target(update.target).zoom(update.zoom).build();
    }

    private double degreesPerPixel(View view) {
        // Google Maps uses the Web Mercator projection, so its degrees per pixel vary with
        // latitude; here they are the same at every latitude and in both directions.
        return 360.0 / (256.0 * Math.pow(2, mCamera.zoom) * view.getResources().getDisplayMetrics().density);
    }

    LatLng fromScreen(View view, float x, float y) {
        double dpp = degreesPerPixel(view);
        return new LatLng(mCamera.target.latitude - (y - view.getHeight() / 2f) * dpp,
                mCamera.target.longitude + (x - view.getWidth() / 2f) * dpp);
    }

    /**
     * The topmost draggable marker within reach of the point, or null.
     */
    Marker draggableMarkerAt(View view, float x, float y) {
        double dpp = degreesPerPixel(view);
        float radius = MARKER_TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!marker.isDraggable() || marker.getPosition() == null) {
                continue;
            }
            double mx = view.getWidth() / 2f + (marker.getPosition().longitude - mCamera.target.longitude) / dpp;
            double my = view.getHeight() / 2f - (marker.getPosition().latitude - mCamera.target.latitude) / dpp;
            if (Math.hypot(mx - x, my - y) <= radius) {
                return marker;
            }
        }
        return null;
    }

    void click(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }

    void dragStart(Marker marker) {
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragStart(marker);
        }
    }

    void drag(Marker marker, LatLng latLng) {
        marker.setPosition(latLng);
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDrag(marker);
        }
    }

    void dragEnd(Marker marker) {
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
    }
}
