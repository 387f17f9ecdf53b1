// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: target and zoom only.
package com.google.android.gms.maps.model;

public final class CameraPosition implements java.io.Serializable {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        /**
         * The target defaults to 0,0, whereas Google Maps' builder needs a target set.
         */
        private LatLng mTarget = new LatLng(0, 0);
        private float mZoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
