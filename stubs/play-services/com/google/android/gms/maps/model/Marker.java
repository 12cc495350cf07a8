// Stand-in for Google Maps' Marker: the map renderer lives in the Google Play services app, which can't run here. A marker on the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    /** The markers of the map this one was added to. */
    private final List<Marker> mapMarkers;

    public Marker(LatLng position, List<Marker> mapMarkers) {
        this.position = position;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
