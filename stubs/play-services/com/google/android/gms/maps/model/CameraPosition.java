// Stand-in for Google Maps' CameraPosition: the map renderer lives in the Google Play services app, which can't run here. The point the map is centred on and its zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
