// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment. Its view is a plain
// View with no map drawn. The GoogleMap is ready once the view exists; getMapAsync callbacks run
// from the main looper after that, as with the real fragment.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private static final String ARG_OPTIONS = "MapOptions";
    private GoogleMap mMap;
    private View mMapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OPTIONS, options); // arguments outlive a configuration change
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(getArguments() == null ? null : (GoogleMapOptions) getArguments().getSerializable(ARG_OPTIONS));
        }
        mMapView = new MapTouchView(inflater.getContext(), mMap);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            postMapReady(callback);
        }
        mPendingCallbacks.clear();
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        mMapView = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            postMapReady(callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view went away meanwhile: wait for the next one.
                if (mMapView == null) {
                    mPendingCallbacks.add(callback);
                    return;
                }
                callback.onMapReady(mMap);
            }
        });
    }

    /**
     * A tap becomes onMapClick at the tapped point (performClick without a touch taps the
     * centre). A press on a draggable marker followed by a move drags it.
     */
    private static final class MapTouchView extends View {
        private final GoogleMap mMap;
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;
        private Marker mPressedMarker;
        private boolean mDragging;
        private float mTapX = -1;
        private float mTapY = -1;

        MapTouchView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            boolean moved = Math.hypot(x - mDownX, y - mDownY) > mTouchSlop;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = x;
                    mDownY = y;
                    mPressedMarker = mMap.draggableMarkerAt(this, x, y);
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once a press on a draggable marker moves past the touch slop,
                    // whereas Google Maps starts a marker drag only after a long press.
                    if (mPressedMarker != null && (mDragging || moved)) {
                        if (!mDragging) {
                            mDragging = true;
                            mMap.dragStart(mPressedMarker);
                        }
                        mMap.drag(mPressedMarker, mMap.fromScreen(this, x, y));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        mMap.drag(mPressedMarker, mMap.fromScreen(this, x, y));
                        mMap.dragEnd(mPressedMarker);
                    } else if (!moved) {
                        mTapX = x;
                        mTapY = y;
                        performClick();
                    }
                    mPressedMarker = null;
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mMap.dragEnd(mPressedMarker);
                    }
                    mPressedMarker = null;
                    mDragging = false;
                    break;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            float x = mTapX >= 0 ? mTapX : getWidth() / 2f;
            float y = mTapY >= 0 ? mTapY : getHeight() / 2f;
            mTapX = -1;
            mTapY = -1;
            LatLng latLng = mMap.fromScreen(this, x, y);
            mMap.click(latLng);
            return true;
        }
    }
}
