// Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (the point at the centre of the view) and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
