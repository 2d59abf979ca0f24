// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services' maps client
// (which needs the Play services app on a device). Only the members this project uses. It keeps
// the camera and the map type; it draws nothing.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 21;
    /** Latitude of the top and bottom edges of the square Web Mercator world. */
    private static final double MAX_LATITUDE = 85.05112878;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Projection for the current camera and the view's current size. */
    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Applies the update at once, keeping the zoom within its limits and the centre inside the world. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, next.target.latitude));
        camera = new CameraPosition(new LatLng(lat, next.target.longitude), clampZoom(next.zoom));
    }

    /** moveCamera does not animate, so there is nothing to stop. */
    public void stopAnimation() {
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    /** Hands a blank bitmap of the view's size to the callback, on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(bitmap));
    }
}
