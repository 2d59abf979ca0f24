// Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps.model;

/**
 * A point in degrees: latitude kept within -90..90, longitude wrapped into [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = (longitude >= -180 && longitude < 180) ? longitude
                : ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
