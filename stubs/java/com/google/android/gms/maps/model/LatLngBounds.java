// Stand-in for com.google.android.gms.maps.model.LatLngBounds of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
