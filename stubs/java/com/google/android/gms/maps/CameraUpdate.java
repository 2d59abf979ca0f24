// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services' maps client
// (which needs the Play services app on a device). Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, applied by GoogleMap.moveCamera.
 */
public final class CameraUpdate {
    interface Move {
        /** The new camera for this map (its current camera, zoom limits and view size). */
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
