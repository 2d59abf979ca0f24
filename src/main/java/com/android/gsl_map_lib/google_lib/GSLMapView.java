package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**Class extending com.google.android.gms.maps.MapView, adding to it a redraw flag,
 * access to the visible bounds and tools to move, zoom and refresh the display manually.
 */
public class GSLMapView extends MapView {
    GoogleMap mMap; /**< GoogleMap object*/
    /**
     * This flag must be set through setMapReady, together with setGoogleMap. Until both are set,
     * every camera and map type call does nothing, and the getters return null or 0.
     */
    boolean mapReady = false; /**< Flag to keep track of Map initialization and readiness*/
    /**
     * Valid values are 0 to 4, matching the GoogleMap constants MAP_TYPE_NONE (0), NORMAL (1),
     * SATELLITE (2), TERRAIN (3) and HYBRID (4).
     */
    int mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL; /**< Map type used when a map type is unchecked*/
    /**
     * Refreshed only by setCenter, setZoom, zoomBy and scrollViewBy. Camera moves made any other
     * way leave it stale.
     */
    LatLngBounds _googleBounds = null; /**< LatLngBounds object updated after each camera move*/
    private VectorOverlayPanel _overlayPanel = null; /**< Overlay for drawing feature onscreen*/
    private boolean triggerRedrawEvent = false; /**< Flag to trigger a redraw event on Map's panel*/

    public GSLMapView(Context context) {
        super(context);
    }

    public GSLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSLMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GSLMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    public void setOverlayPanel(VectorOverlayPanel overlay) {
        _overlayPanel = overlay;
    }
    

    /**
     * The map draws itself first. A pending redraw request is then consumed and reset, so it is
     * handled once per notifyRedraw(true).
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (triggerRedrawEvent) {
	        notifyRedraw(false);
            if (_overlayPanel != null) {
            }
        }
    }

    /**
     * True arms a one-shot redraw for the next dispatchDraw, and false cancels it.
     */
    public void notifyRedraw(boolean redraw) {
        triggerRedrawEvent = redraw;
    
    }
    /**Returns the current center of the map, or null if the map is not ready.
     */
    public LatLng getMapCenter() {
        return ((isMapReady()) && (mMap != null)) ? mMap.getCameraPosition().target : null;
    }

    /**
     * Moving to the current center refreshes the stored bounds before the overlay panel is reset.
     * The panel is therefore rebuilt after the bounds update.
     */
    public void updateView() {
        setCenter(getMapCenter());
        if (_overlayPanel != null) {
            _overlayPanel.resetPanel();
        }
    }

    /**Updates the boundaries of the current map, based upon the current location.
     */
    private void updateBounds() {
        if ((isMapReady()) && (mMap != null)) {
            _googleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        }
    }

    /**Returns the last computed boundaries of the map. If they have not been computed yet, returns null.
     * @return LatLngBounds object for the map. Class describes a geographical rectangle with latitude and longitude bounds.
     */
    public LatLngBounds getGoogleBounds() {
        return _googleBounds;
    }

    public void setCenter(LatLng location) {
        if ((isMapReady()) && (mMap != null)) {
            // moveCamera applies the change immediately, without animation, so the bounds read
            // right after it reflect the new position.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            updateBounds();
        }
    }

    public void setZoom(int zoom) {
        if ((isMapReady()) && (mMap != null)) {
            mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            updateBounds();
        }
    }


    public void zoomBy(float amount, Point focus) {
        if ((isMapReady()) && (mMap != null)) {
            mMap.moveCamera(CameraUpdateFactory.zoomBy(amount, focus));
            updateBounds();
        }
    }

    public void scrollViewBy(float amountX, float amountY) {
        if ((isMapReady()) && (mMap != null)) {
            mMap.moveCamera(CameraUpdateFactory.scrollBy(amountX, amountY));
            updateBounds();
        }
    }

    public int getZoom() {
        // The float zoom is truncated. For example, 12.7 gives 12. The method returns 0 while the
        // map is not ready.
        return ((isMapReady()) && (mMap != null)) ? (int)mMap.getCameraPosition().zoom : 0;
    }

    public void stopAnimation() {
        if ((isMapReady()) && (mMap != null)) {
            mMap.stopAnimation();
        }
    }

    /**Returns the maximum zoom level allowed for the current Map type and area of the world
     * @return maximum zoom level
     */
    public int getMaxZoomLevel() {
        return ((isMapReady()) && (mMap != null)) ? (int)mMap.getMaxZoomLevel() : 0;
    }


    /**
     * Unchecking any map type option switches to the default type, not to the type shown before.
     */
    public void setNormal(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            int type;
            if (isChecked) {
                type = GoogleMap.MAP_TYPE_NORMAL;
            } else {
                type = mDefaultMapType;
            }
            mMap.setMapType(type);
        }
    }

    public void setSatellite(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            int type;
            if (isChecked) {
                type = GoogleMap.MAP_TYPE_SATELLITE;
            } else {
                type = mDefaultMapType;
            }
            mMap.setMapType(type);
        }
    }

    public void setHybrid(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            int type;
            if (isChecked) {
                type = GoogleMap.MAP_TYPE_HYBRID;
            } else {
                type = mDefaultMapType;
            }
            mMap.setMapType(type);
        }
    }

    public void setTerrain(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            int type;
            if (isChecked) {
                type = GoogleMap.MAP_TYPE_TERRAIN;
            } else {
                type = mDefaultMapType;
            }
            mMap.setMapType(type);
        }
    }

    public void setNone(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            int type;
            if (isChecked) {
                type = GoogleMap.MAP_TYPE_NONE;
            } else {
                type = mDefaultMapType;
            }
            mMap.setMapType(type);
        }
    }

    public void setStreetView(boolean isChecked) {
    }

    public void setBuildingsEnabled(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            mMap.setBuildingsEnabled(isChecked);
        }
    }

    public void setIndoorEnabled(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
            mMap.setIndoorEnabled(isChecked);
        }
    }

    public void setTraffic(boolean isChecked) {
        if ((isMapReady()) && (mMap != null)) {
        }
    }

    /**
     * Any value outside 0 to 4 falls back to 1, the normal map type.
     */
    public void setDefaultMapType(int type) {
        switch (type) {
            case GoogleMap.MAP_TYPE_NONE:
            case GoogleMap.MAP_TYPE_NORMAL:
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_TERRAIN:
            case GoogleMap.MAP_TYPE_HYBRID:
                mDefaultMapType = type;
                break;
            default:
                mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
    }


    public void setGoogleMap(GoogleMap map) {
        mMap = map;
    }

    public GoogleMap getGoogleMap() {
        return mMap;
    }

    public void setMapReady(boolean ready) {
        mapReady = ready;
    }

    public boolean isMapReady() {
        return mapReady;
    }
}
