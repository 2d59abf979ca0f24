// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on a point, keeping the zoom. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom));
    }

    /** Sets the zoom level, keeping the centre. */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(map.getCameraPosition().target, zoom));
    }

    /**
     * Changes the zoom level by amount; the place under focus (screen pixels) stays under it. A
     * null focus zooms about the centre.
     */
    public static CameraUpdate zoomBy(final float amount, final Point focus) {
        return new CameraUpdate(map -> {
            CameraPosition cam = map.getCameraPosition();
            float zoom = map.clampZoom(cam.zoom + amount);
            if (focus == null) {
                return new CameraPosition(cam.target, zoom);
            }
            Projection before = map.getProjection();
            LatLng under = before.fromScreenLocation(focus);
            // Offset of the focus from the centre, in pixels, is kept at the new zoom.
            double dx = focus.x - before.width / 2.0;
            double dy = focus.y - before.height / 2.0;
            double[] w = Projection.toWorld(under, zoom);
            return new CameraPosition(Projection.fromWorld(w[0] - dx, w[1] - dy, zoom), zoom);
        });
    }

    /** Moves the camera by x pixels to the right and y pixels down. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(map -> {
            CameraPosition cam = map.getCameraPosition();
            double[] c = Projection.toWorld(cam.target, cam.zoom);
            return new CameraPosition(Projection.fromWorld(c[0] + xPixel, c[1] + yPixel, cam.zoom), cam.zoom);
        });
    }
}
