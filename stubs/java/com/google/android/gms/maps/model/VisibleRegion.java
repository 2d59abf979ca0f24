// Stand-in for com.google.android.gms.maps.model.VisibleRegion of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps.model;

/**
 * The part of the world a map view shows; the map has no tilt, so it is a latitude/longitude rectangle.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
