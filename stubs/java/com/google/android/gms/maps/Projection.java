// Stand-in for com.google.android.gms.maps.Projection of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels to latitude/longitude and back for the camera and view size it was made with:
 * spherical Web Mercator, the world 256 pixels wide at zoom 0 and doubling at each level, the
 * camera target at the centre of the view.
 */
public final class Projection {
    private final CameraPosition camera;
    final int width;
    final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** World pixel position {x, y} of a point at a zoom level, from the world's top left corner. */
    static double[] toWorld(LatLng p, double zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double x = (p.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] { x, y };
    }

    /** The point at a world pixel position; y beyond the world's edges is taken at the edge. */
    static LatLng fromWorld(double x, double y, double zoom) {
        double size = 256 * Math.pow(2, zoom);
        y = Math.max(0, Math.min(size, y));
        double lng = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }

    private LatLng at(double sx, double sy) {
        double[] c = toWorld(camera.target, camera.zoom);
        return fromWorld(c[0] + sx - width / 2.0, c[1] + sy - height / 2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double[] c = toWorld(camera.target, camera.zoom);
        double[] w = toWorld(location, camera.zoom);
        return new Point((int) Math.round(w[0] - c[0] + width / 2.0), (int) Math.round(w[1] - c[1] + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(at(0, height), at(width, 0)));
    }
}
