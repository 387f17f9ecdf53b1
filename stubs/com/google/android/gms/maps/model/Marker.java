// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker. It lives in the marker list
// of the stand-in GoogleMap that made it; remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private final boolean mDraggable;
    private LatLng mPosition;

    /**
     * Not part of the real API: used by the stand-in GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mDraggable = options.draggable;
        mPosition = options.position;
        owner.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
