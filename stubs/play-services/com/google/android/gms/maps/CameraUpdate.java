// Stand-in for Google Maps' CameraUpdate: the map renderer lives in the Google Play services app, which can't run here. A camera move to a point and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
