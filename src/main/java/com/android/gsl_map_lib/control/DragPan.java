/*
 * Turns drags on the map panel into map pans. On ACTION_DOWN the handler records the start point,
 * freezes the current picture in a screen-capture view and turns off feature touching. Each
 * ACTION_MOVE that passes the distance and max-extent checks shifts that picture and records the
 * point. ACTION_UP or ACTION_CANCEL then moves the map centre once, fires mapdragend and restores
 * drawing. activate and deactivate attach and remove the handler. A listener registered in setMap
 * also restores normal drawing after an action is processed or a feature is touched.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.google.android.gms.maps.GoogleMap;

/**
 * This is the class that adds pan dragging functionality. It allows to move the map and view
 * with your device, by moving your finger through the screen.
 *
 */
public class DragPan extends Control {

    private boolean _panned = true; ///< Indicates if the map has been two times panned
    private boolean _panStarted = false; ///< Indicates if pannig operation started
    private Pixel _initPx; ///< Initial point
    /**
     * Updated only when a move passes every check, so it holds the last point the captured image
     * was shifted to. The up handler pans the map to this point.
     */
    private Pixel _formerPx; ///< Former point
    private double _minDisplacement = 2.0; ///< Minimum displacement to move, in pixels
    private double _displacementPrecision = 25.0; ///< Displacement precision, in pixels
    /**
     * Holds the map's feature-touching setting from the last ACTION_DOWN, which turns it off.
     * ACTION_UP puts it back.
     */
    private boolean _mapTouchingFeaturesEnabled;
    /**
     * Parent told not to intercept touches during a gesture. It stays null with the no-argument
     * and one-argument constructors.
     */
    private ViewGroup mParent;

    private ImageViewPanel screenCaptureView = null;

    /**
     * Checked together with _active. When either is false the handler ignores every event.
     */
    protected boolean enabled = true;

    private View.OnTouchListener _handler = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {

            if (_active && enabled) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {

                    if (mParent != null) {
                        mParent.requestDisallowInterceptTouchEvent(true);
                    }

                    // Both points start at the touch-down position. Moves are measured from the
                    // start and also from the last accepted point.
                    _panStarted = true;
                    _initPx = new Pixel((int) e.getX(), (int) e.getY());
                    _formerPx = new Pixel((int) e.getX(), (int) e.getY());

                    screenCaptureView = _map.getScreenCaptureView();
                    if (!_map.googleMapsViewVisible())
                    {
                        if (screenCaptureView != null) {    //Lo hacemos con screenCaptureView solo si este es cargado
                            _map.getMainPanel().disableDrawing();    //De esta forma los layers pueden mandar a dibujar y nosotros no las atenderemos
                            screenCaptureView.updateView();
                            screenCaptureView.requestFocus();
                        }
                    }
                    else {
                        if(screenCaptureView != null) {
                            _map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(true);
                            // The snapshot arrives asynchronously, so the capture view is filled
                            // and focused only when the callback runs, which may be after later
                            // touch events.
                            _map.getGoogleView().getGoogleMapObject().getGoogleMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    screenCaptureView.setScreenBitmap(bitmap);
                                    screenCaptureView.updateView();
                                    screenCaptureView.requestFocus();
                                }
                            });

                        }
                    }

                    _mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
                    if (_mapTouchingFeaturesEnabled) {
                        _map.setTouchingFeaturesEnabledValue(false);
                    }

                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (mParent != null) {
                        mParent.requestDisallowInterceptTouchEvent(true);
                    }

                    // This is false when no ACTION_DOWN reached the handler while it was active.
                    // Then no pan or mapdragend happens, but the panels below are still reset.
                    if (_panStarted) {
                        Pixel endPx = new Pixel((int) e.getX(), (int) e.getY());

                        // The offset is taken from _formerPx, not the up point, so the map ends
                        // where the image was last drawn. Example: down at (100,100), last
                        // accepted move at (140,100), up at (145,100) gives an offset of 40, which
                        // is over 2, so the map pans to (140,100).
                        double mapDisplacementX = _formerPx.getX() - _initPx.getX();
                        double mapDisplacementY = _formerPx.getY() - _initPx.getY();
                        if ((Math.abs(mapDisplacementX) > _minDisplacement
                                || Math.abs(mapDisplacementY) > _minDisplacement)
                                && (endPx.getX() != _initPx.getX() || endPx.getY() != _initPx.getY())) {
                            _move(_formerPx);
                        }

                        getMap().setDragging(false);

                        if (_map.googleMapsViewVisible()) {
                            _map.getGoogleView().redrawOverlay();
                        }

                        _map.getEvents().trigger(new Event("mapdragend"));
                        _map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);

                        _panStarted = false;
                    }
                    // This cleanup runs on every up or cancel. On the Google path the capture view
                    // is only hidden. Otherwise the reference is dropped and main-panel drawing,
                    // disabled on ACTION_DOWN, is re-enabled and redrawn.
                    _map.deactivateBitmapPanel();

                    if (_map.googleMapsViewVisible()) {
                        if(screenCaptureView != null)
                            screenCaptureView.setVisible(false);
                    }
                    else {
                        screenCaptureView = null;
                        _map.getMainPanel().enableDrawing();
                        _map.getMainPanel().invalidate();
                    }
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

                    //check if the box has been panned the first time

                    if (_panned && _panStarted) {

                        if (mParent != null) {
                            mParent.requestDisallowInterceptTouchEvent(true);
                        }

                        // These run on every move once a pan has started, even when the checks
                        // below reject the move.
                        _map.getEvents().trigger(new Event("mapdragging"));
                        getMap().setDragging(true);

                        double currentMapDisplacementX = (int) e.getX() - _initPx.getX();
                        double currentMapDisplacementY = (int) e.getY() - _initPx.getY();
                        double currentMoveX = (int) e.getX() - _formerPx.getX();
                        double currentMoveY = (int) e.getY() - _formerPx.getY();

                        // A move needs a total offset above _minDisplacement and a step above
                        // _displacementPrecision on either axis. With the defaults 2 and 25,
                        // starting at (100,100): (110,100) gives a step of 10 and is skipped,
                        // while (130,100) gives a step of 30 and goes on to the extent check.
                        if ((Math.abs(currentMapDisplacementX) > _minDisplacement
                                || Math.abs(currentMapDisplacementY) > _minDisplacement)

                                && (Math.abs(currentMoveX) > _displacementPrecision
                                || Math.abs(currentMoveY) > _displacementPrecision)) {

                            // pxAux is the pixel that would become the new centre. On an 800x600
                            // map the centre is (400,300), and an offset of (30,0) gives
                            // (370,300).
                            Pixel initCenterPx = new Pixel(Math.round(_map.getWidth() / 2), Math.round(_map.getHeight() / 2));
                            Pixel pxAux = new Pixel(initCenterPx.getX() - (int) currentMapDisplacementX,
                                                    initCenterPx.getY() - (int) currentMapDisplacementY);

                            // With a max extent set, the move is kept only if the extent around
                            // the new centre fits inside it and the coordinate under pxAux lies
                            // inside it. With no max extent every move is kept.
                            if ((_map.getMaxExtent() == null) || (_map.getMaxExtent().contains(
                                    getMoveExtent(new Pixel((int) e.getX(), (int) e.getY())), true))
                                    && ((_map.getMaxExtent() == null) || (_map.getMaxExtent().contains(_map.getCoordFromPixel(pxAux, false))))) {
                                _formerPx.setX((int) e.getX());
                                _formerPx.setY((int) e.getY());

                                // The image is shifted by the total offset from touch-down, not by
                                // the step.
                                if(screenCaptureView != null)
                                    screenCaptureView.displaceImage(currentMapDisplacementX, currentMapDisplacementY);
                            }
                        }
                    }
                }
            }
            return _consumeEvent;
        }
    };


    /**
     * Constructor
     */
    public DragPan() {
        init();
    }

    /**
     * Constructor with initially activated value
     *
     * @param initiallyActivated Initial activation value
     */
    public DragPan(boolean initiallyActivated) {
        super(initiallyActivated);
        init();
    }

    /**
     * Constructor with initially activated value
     *
     * @param initiallyActivated Initial activation value
     * @param parent View elemenet to avoid parent to intercept touch events
     */
    public DragPan(boolean initiallyActivated, ViewGroup parent) {
        super(initiallyActivated);
        mParent = parent;
        init();
    }

    /**
     * This method initialize the pan.
     */
    public void init() {
        // Sets the inherited toggle and excluder flags and makes the handler return false for
        // every touch.
        _isToggle = true;
        _isExcluder = true;
        _consumeEvent = false;
    }

    /**
     * Set the map to use pan.
     *
     * @param map: @link Map to use.
     */
    public void setMap(Map map) {
        super.setMap(map);

        // Undoes the drag-time display state: it hides the capture view on the Google path, or
        // otherwise deactivates the bitmap panel and re-enables and redraws main-panel drawing.
        ActionListener actionProcessedListener = new ActionListener() {
            public boolean actionPerformed(Event e) {

                if (e.getType().compareTo("actionprocessed") == 0 ||
                        e.getType().compareTo("featuretouched") == 0) {

                    if (_map.googleMapsViewVisible())
                    {
                        if(screenCaptureView != null)
                            screenCaptureView.setVisible(false);
                    }
                    else {
                        _map.deactivateBitmapPanel();
                        _map.getMainPanel().enableDrawing();
                        _map.getMainView().invalidate();
                    }

                }
                return false;
            }
        };

        _map.getEvents().register(actionProcessedListener, "actionprocessed");
        _map.getEvents().register(actionProcessedListener, "featuretouched");
    }


    /**
     * This method activates the pan.
     */
    public void activate() {
        super.activate();

        if (_map != null) {
            if (_map.getPanel() != null) {
                // The handler is keyed by DragPan.class on the map panel and, when present, on the
                // Google overlay panel. Nothing is attached while the map or its panel is null.
                _map.getPanel().addTouchListener(_handler, DragPan.class);

                if (_map.getGoogleView() != null) {
                    if (_map.getGoogleView().getOverlayPanel() != null) {
                        _map.getGoogleView().getOverlayPanel().addTouchListener(_handler, DragPan.class);
                    }
                }
            }
        }
    }

    /**
     * This method deactivates the pan.
     */
    public void deactivate() {
        if (_map != null) {
            if (_map.getPanel() != null) {
                _map.getPanel().removeTouchListener(_handler);

                if (_map.getGoogleView() != null) {
                    if (_map.getGoogleView().getOverlayPanel() != null) {
                        _map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
                    }
                }
            }
        }

        super.deactivate();
    }

    /**
     * Gets the move extent.
     *
     * @param endPx The end pixel.
     * @return Move extent
     */
    private Extent getMoveExtent(Pixel endPx) {

        // getMoveExtent and _move share the same arithmetic: the coordinate offset between the
        // start and end pixels is subtracted from the current centre. Example: start at x=1000,
        // end at x=1100 and centre at x=5000 give a new centre at x=4900.
        Coordinates initCoords = _map.getCoordFromPixel(_initPx, false);
        Coordinates endCoords = _map.getCoordFromPixel(endPx, false);

        double displacementX = endCoords.getX() - initCoords.getX();
        double displacementY = endCoords.getY() - initCoords.getY();

        double newX = _map.getCenter().getX() - displacementX;
        double newY = _map.getCenter().getY() - displacementY;

        Coordinates newCenter = new Coordinates(newX, newY, endCoords.getProjection());

        // Only the extent around that centre is returned; the map does not move.
        return _map.calculateExtent(newCenter);
    }

    /**
     * Move to pixel point and set coordinates.
     *
     * @param endPx The end pixel.
     */
    private void _move(Pixel endPx) {

        Coordinates initCoords = _map.getCoordFromPixel(_initPx, false);
        Coordinates endCoords = _map.getCoordFromPixel(endPx, false);

        double displacementX = endCoords.getX() - initCoords.getX();
        double displacementY = endCoords.getY() - initCoords.getY();

        double newX = _map.getCenter().getX() - displacementX;
        double newY = _map.getCenter().getY() - displacementY;

        Coordinates newCenter = new Coordinates(newX, newY, endCoords.getProjection());

        // Unlike getMoveExtent, this actually moves the map to the computed centre.
        _map.moveTo(newCenter);
    }

    /**
     * Set the minimum displacement to move, in pixels.
     *
     * @param value: Pixel value.
     */
    public void setMinDisplacement(double value){
        // Only the total-offset threshold changes; _displacementPrecision keeps its default of 25.
        _minDisplacement = value;
    }

}
