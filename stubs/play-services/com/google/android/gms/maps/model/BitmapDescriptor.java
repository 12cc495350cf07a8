// Stand-in for Google Maps' BitmapDescriptor: the map renderer lives in the Google Play services app, which can't run here. Holds the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
