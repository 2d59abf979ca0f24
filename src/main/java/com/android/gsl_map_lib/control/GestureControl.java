/*
 * Turns touch events on the map's panel, and on the Google view's overlay panel, into double-tap
 * zooms, one-finger pans and two-finger pinch zooms. A single touch listener runs a state machine
 * kept in gestureStatus (0 idle, 1 one finger down, 2 second finger just landed, 3 dragging, 4
 * pinching), together with fields holding start, last-accepted and pinch positions. While a
 * gesture runs, the map's own drawing is switched off and a screen-capture view is shifted or
 * rescaled as a preview. Pans are committed by _move on release or when a second finger lands,
 * pinches by _zoomTo when a finger lifts, and drawing is restored either at once or when a redraw
 * event reaches the listener registered in setMap. activate attaches the listener only when a map
 * with a panel is set, so setMap has to come first.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A map Control whose touch listener is added to the map panel and the Google overlay panel by
 * activate and taken off both by deactivate, so gestures are read only while the control is
 * active.
 */
public class GestureControl extends Control{

	/**
	 * Optional parent view; when present, each handled touch asks it to stop intercepting, so a
	 * scrolling container around the map cannot take over a pan or pinch halfway through.
	 */
	private ViewGroup mParent;
	
	/**
	 * Pixel where the current drag began (first finger); drag displacement and the committed pan
	 * are both measured from here.
	 */
	private int _initX;
    private int _initY;
    /**
     * Last pixel at which a drag step was accepted; the next step must move far enough from here,
     * and release commits the pan up to this point.
     */
    private int _formerX;
    private int _formerY;
    /**
     * Starting pixel of the second finger, used in status 2 to tell whether the fingers have moved
     * enough to count as a pinch.
     */
    private int _initPinchX;
    private int _initPinchY;

    /**
     * Gate for applying drag steps; nothing in this class assigns it, so drag steps are gated only
     * by _gestureStarted.
     */
    private boolean _panned = true;
    /**
     * Map's touching-features setting saved on ACTION_DOWN; null means nothing is saved, so the
     * value is captured once per gesture and restored and cleared on release.
     */
    private Boolean _mapTouchingFeaturesEnabled = null;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean _gestureStarted = false;
    
    /**
     * Total displacement from the drag start, in pixels, that must be exceeded before a pan counts
     * or is committed.
     */
    private double _minDisplacement = 2;
    /**
     * Step size from the last accepted point, in pixels, that a move must reach (status 1) or
     * exceed (dragging) before the preview follows the finger.
     */
    private double _displacementPrecision = 25;
    /**
     * Tolerances, in pixels, for the first and second finger to still count as resting at their
     * start positions while in status 2.
     */
    private double _initialPositionPrecision = 5;
    private double _pinchPositionPrecision = 15;
	
    /**
     * Finger spacing at the last accepted pinch step; zoom direction comes from comparing new
     * spacings with this.
     */
    private float currentZoomDistance = 0;
	private float minDiferenceBetweenPinchMoves = 10;//All pinches with less than this diference value are ignored
	private float minPinchDistance = 10; //All pinches with less than this distance value are ignored
	/**
	 * 0 no gesture, 1 dragging, 2 pinching; releasing the second finger only commits a zoom when
	 * this is 2.
	 */
	private int mode = 0;
	/**
	 * Direction of the last accepted pinch step: 1 when the fingers spread, -1 when they close, 0
	 * before any step; cleared on pointer-up and release.
	 */
	private int zoomchange = 0;
	/**
	 * Set once a drag step is processed; while set, a second finger landing after a drag does not
	 * fire mapgesturezooming.
	 */
	private boolean _draggingstarted = false;
    
    /**
     * Midpoint of the two fingers from calculateAreaCenter; _zoomTo uses it as the pivot that
     * stays fixed when the zoom is committed.
     */
    private int areaDispX = 0;
    private int areaDispY = 0;
    
	/**
	 * Finger spacing when the pinch began; zoomFactor is the current spacing divided by this, so a
	 * value of 0 disables the zoom maths.
	 */
	private float initialZoomDistance = 0;
	private float zoomFactor = 0;//if 0<zoomFactor<1, it is zoom out, if zoomFactor>1, it is zoom in
	private double zoomChangeFactor = 2;//Defines how much a certain level of zoom is with other
	/**
	 * Set by the imagelimitreached event; while set, pinch steps that do not shrink zoomFactor are
	 * dropped, and the first shrinking step or a commit clears it.
	 */
	private boolean ignoreMovements = false;
	private int blurrImageOnResize = 0;
	/**
	 * Zoom level the pinch preview currently aims at; reset to the map's level when the digital
	 * zoom is initialised.
	 */
	private int nextZoomTo = 0;
	/**
	 * Google zoom range, read when the digital zoom is initialised in the Google view and null
	 * before that; the max is capped at the level the Google view reports as available.
	 */
	private Integer googleMinZoom = null;
	private Integer googleMaxZoom = null;
	/**
	 * Snapshot view that previews pans and pinches; fetched from the map on ACTION_DOWN and in
	 * initializeScreenView, and dropped after a gesture ends outside the Google view.
	 */
	private ImageViewPanel screenCaptureView = null;
	/**
	 * 0 idle, 1 one finger down with no drag yet, 2 second finger just landed, 3 dragging, 4
	 * pinching; every branch of the listener dispatches on this.
	 */
	private int gestureStatus = 0;
	/**
	 * Status before the latest transition; a move in status 1 checks it for 4 to restart the drag
	 * after a pinch.
	 */
	private int gestureFormerStatus = 0;
	/**
	 * True once the digital zoom has been initialised for the current pinch; _zoomTo clears it, so
	 * the next pinch move initialises again first.
	 */
	private boolean zoomInitialized = false;
	/**
	 * Set by _zoomTo when the map level really changed; decides on release whether the Google view
	 * is redrawn and whether mapgestureend waits.
	 */
	private boolean zoomChanged = false;
	/**
	 * Result of the latest drag step's max-extent test; only the last step's value survives to
	 * release, where it forces a Google redraw.
	 */
	private boolean outOfMaxExtent = false;
	/**
	 * True when a Google-view gesture ended with a move or zoom; mapgestureend is then fired by
	 * the redraw listener instead of on release.
	 */
	private boolean gestureEndEventPending = false;
	/**
	 * True when any drag or pinch step ran during the gesture, so a gesture without a move or zoom
	 * still fires mapgestureend.
	 */
	private boolean gesturePerformed = false;
	
	/**
	 * Second switch beside the base class's _active; both must be true for touches to be read.
	 */
	protected boolean enabled = true;
    
	/**
	 * Becomes true once the Google view has been visible, at setMap or on viewchanged, and tells
	 * initializeScreenView whether to take a Google snapshot.
	 */
	boolean mGoogleLoadedOnce = false;
	
    /**
     * The one listener shared by both panels; it returns _consumeEvent unless it handles a double
     * tap.
     */
    private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            // When inactive or disabled, nothing is read and the touch passes on as _consumeEvent
            // says.
            if(_active && enabled) {
                
            	// requestDisallowInterceptTouchEvent(true) stops the parent and its ancestors from
            	// intercepting the rest of this touch stream.
            	if(mParent != null)
            		mParent.requestDisallowInterceptTouchEvent(true); 
                // The double-tap flag is read from whichever panel is on screen: the map panel, or
                // the Google view's overlay panel.
                if((!_map.googleMapsViewVisible() && _map.getPanel().getDoubleTapped()) ||
                   (_map.googleMapsViewVisible() && 
                		_map.getGoogleView().getOverlayPanel().getDoubleTapped())){
             
                    //let listeners handle the double tap first
                    if(_map.getEvents().trigger(new Event("doubletap", event.getX(), event.getY()))) {
                        // A listener that handles doubletap stops the built-in zoom below.
                        return true;
                    }
                    //Zoom in when double tap
                    _map.getEvents().trigger(new Event("doubletapzooming"));
                    
                    // beginzooming carries the extent before the zoom and is paired with
                    // endzooming below, even when the map is already at its deepest level and no
                    // zoom happens.
                    _map.getEvents().trigger(new Event("beginzooming",_map.getExtent()));
                    int pxZoomToX = (int)event.getX();
                    int pxZoomToY = (int)event.getY(); 
                    // A double tap zooms in by exactly one level.
                    int newZoom = _map.getZoomLvl() + 1;
                    
                    double pivotPointX = 0.0;
                    double pivotPointY = 0.0;
                    
                    double newPivotPointX = 0.0;
                    double newPivotPointY = 0.0;
                    
                    // The old center is kept because the pivot correction below shifts it by how
                    // far the tapped coordinate drifts.
                    Coordinates centerZoomTo = _map.getCenter();
                    // Outside the Google view the number of levels is the number of resolutions.
                    int availableZoomLevels = _map.getResolutions().size();
                    if (_map.googleMapsViewVisible()) {
                    	int minGoogleZoomLevel = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
                    	int maxGoogleZoomAvailable = _map.getGoogleView().getMaxZoomLevelAvailable();
                    	int googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
                    	// Caps the layer's max at what the Google view reports as available.
                    	if(googleMaxZoom>maxGoogleZoomAvailable)
                    		googleMaxZoom = maxGoogleZoomAvailable;
                    	
                    	// Levels in the Google range, e.g. min 2, max 18 gives 17 levels, so
                    	// newZoom must stay below 17.
                    	availableZoomLevels = googleMaxZoom - minGoogleZoomLevel + 1;
                    	newZoom = _map.getZoomLvl() + 1;
                    }
                    // The zoom runs only when the next level exists; otherwise just the begin and
                    // end events fire.
                    if(newZoom < availableZoomLevels){
                    	if (_map.googleMapsViewVisible()) {
                    		
                    		
                    		// Pivot anchoring: take the coordinate under the tap, zoom, take the
                    		// coordinate under the same pixel at the new level, and move the
                    		// center by the drift. E.g. center 90, tap at 100; after a 2x zoom the
                    		// pixel shows 95, so the center moves to 90-(95-100)=95 and the pixel
                    		// again shows 100.
                    		double[] values = _map.getCoordFromPixelArray(pxZoomToX, pxZoomToY, false);
                    		pivotPointX = values[0];
                    		pivotPointY = values[1];
                    		// In the Google view the zoom is applied first and the corrected
                    		// center is set by a separate move.
                    		_map.zoomTo(newZoom);
                    		// This overload computes the coordinate as it would be at newZoom.
                    		values = _map.getCoordFromPixelArray(pxZoomToX, pxZoomToY, newZoom);
                    		newPivotPointX = values[0];
                    		newPivotPointY = values[1];
                    		_map.moveTo(centerZoomTo.getX() - (newPivotPointX - pivotPointX), centerZoomTo.getY() - (newPivotPointY - pivotPointY));
                    	}else {
                    		
                    		// Outside the Google view the map does not zoom first; the corrected
                    		// center and the new level go into one moveTo call.
                    		double[] values = _map.getCoordFromPixelArray(pxZoomToX, pxZoomToY, false);
                    		pivotPointX = values[0];
                    		pivotPointY = values[1];
                    		
                    		values = _map.getCoordFromPixelArray(pxZoomToX, pxZoomToY, newZoom);
                    		newPivotPointX = values[0];
                    		newPivotPointY = values[1];
                    		_map.moveTo(centerZoomTo.getX() - (newPivotPointX - pivotPointX), 
                    					centerZoomTo.getY() - (newPivotPointY - pivotPointY), newZoom);
                    	}
                    	
                    }
                    
                    _map.getEvents().trigger(new Event("endzooming"));
                    // The double tap is consumed, so neither other listeners nor the gesture
                    // switch see this event.
                    return true;
                    
                }
                
                // Any exception in gesture handling is logged and swallowed; the event then falls
                // through to return _consumeEvent.
                try {
                    // ACTION_MASK strips the pointer index, so a second finger's down and up match
                    // POINTER_DOWN and POINTER_UP whichever index it has.
                    switch(event.getAction() & MotionEvent.ACTION_MASK) {
                        // First finger down: start a new gesture and clear the outcome flags of
                        // the last one.
                        case MotionEvent.ACTION_DOWN:
                        	
                        	//Avoid triggering map gesture end event if the next finger drop is a new gesture
                        	gestureEndEventPending =false;
                            
                        	// Status becomes 1; dragging only starts once ACTION_MOVE sees enough
                        	// movement.
                        	gestureFormerStatus = gestureStatus;
                            gestureStatus = 1; //Dragging
                            gesturePerformed = false;
                            zoomChanged = false;
                            outOfMaxExtent = false;
                            
                            
                            // The capture view is fetched anew on each gesture, because a gesture
                            // outside the Google view sets it to null when it ends.
                            screenCaptureView = _map.getScreenCaptureView();
                            
                            // Outside the Google view, the main panel stops drawing and the
                            // capture view takes a fresh snapshot to be moved instead.
                            if(!_map.googleMapsViewVisible()){
                            	if(screenCaptureView!=null){
                                	screenCaptureView.enableMovement(true);
                            		_map.getMainPanel().disableDrawing();
                                    screenCaptureView.updateView();	             
                                    screenCaptureView.requestFocus();
                            	}
                            }else{
                            	// In the Google view the capture view gets the current extent and
                            	// is raised above the map before the snapshot, then Google drawing
                            	// stops.
                            	if(screenCaptureView!=null){
                                	screenCaptureView.enableMovement(true);
                            		screenCaptureView.setExtent(_map.getExtent());
                            		screenCaptureView.bringToFront();
                            		screenCaptureView.updateView();
                            		screenCaptureView.requestFocus();
                            		_map.getGoogleView().disableDrawing();
                            	}
                            }
                            
                            // Start, last-accepted and current positions all begin at the touch
                            // point, so the first move is measured from here.
                            _gestureStarted = true;
                            _initX = (int)event.getX();
                            _initY = (int)event.getY();
                            _formerX = (int)event.getX();
                            _formerY = (int)event.getY();
                            
                            //disable touching features that have handler until screen is un-touched
                            if(_mapTouchingFeaturesEnabled == null) {
                            	// Saved only when nothing is saved, so a gesture never overwrites
                            	// the value from before it began.
                            	_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
                            }
                            if(_mapTouchingFeaturesEnabled) {
                            	// Touching features are switched off for the whole gesture and
                            	// restored on release.
                            	_map.setTouchingFeaturesEnabledValue(false);
                            }
                            mode = 0;
                            _draggingstarted = false;
                            break;
                        // CANCEL is handled exactly like UP, so an interrupted gesture still
                        // commits its pan and restores drawing.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        {
                        	// moved records whether a pan was committed; newGoogleResolution asks
                        	// for a full Google redraw.
                        	boolean moved = false;
                        	boolean newGoogleResolution = false;
                        	// The capture view stops following input once the fingers are off.
                        	if(screenCaptureView!=null)screenCaptureView.enableMovement(false);
                        	 // Only status 1 (finger down, no drag) and 3 (dragging) need extra
                        	 // work here; a release from 2 or 4 goes straight to the common
                        	 // cleanup.
                        	 switch(gestureStatus) {
                        	 // No drag on this release, but a pinch or a rejected drag step
                        	 // earlier in the gesture still calls for a new Google resolution.
                        	 case 1:
                        		 if(zoomChanged || outOfMaxExtent){
                        			 if(_map.googleMapsViewVisible()){
                        				 newGoogleResolution = true;
                        			 }
                        		 }
                        		 break;
                        	 // The pan so far has only moved the preview; it is committed here
                        	 // from the start pixel to the last accepted one.
                        	 case 3:
                        	 {
                        		 gestureFormerStatus = gestureStatus;
	                             // Cumulative displacement, e.g. start 100 and last accepted 130
	                             // gives 30.
	                             double mapDisplacementX = _formerX - _initX;
	                             double mapDisplacementY = _formerY - _initY;
	                             
	                             // Pans of _minDisplacement pixels or less are dropped, e.g. with
	                             // 2 a displacement of 2 is ignored and 3 is committed.
	                             if(Math.abs(mapDisplacementX) > _minDisplacement || Math.abs(mapDisplacementY) > _minDisplacement) {
	                                 if(!(_formerX == _initX) || !(_formerY == _initY)){
	                                     moved = true;
	                                     _move(_formerX, _formerY);
	                                 }
	                             }
	                             // Drag mode is switched off on the map before the common cleanup.
	                             getMap().setDragging(false); 
	                             // If the last drag step was outside the max extent, the Google
	                             // view needs a full redraw to drop the preview offset.
	                             if(outOfMaxExtent && _map.googleMapsViewVisible()){
	                            	 newGoogleResolution = true;
	                             }
                        	 }
                        	 }
                             
                            // mapgestureend fires only for gestures that moved, zoomed or ran a
                            // drag or pinch step.
                            if(moved||zoomChanged||gesturePerformed){
                            	// This reduces to: Google view visible and the map moved or
                            	// zoomed; then the event waits for the redraw listener in setMap,
                            	// otherwise it fires now.
                            	if((_map.googleMapsViewVisible()) && 
                            	   (!_map.googleMapsViewVisible() || (moved || zoomChanged))){
                            		//We are moving googlemaps view and haven't processed action yet
                            		//We have to wait until it is redrawn to trigger the event
                            		gestureEndEventPending = true;
                                }else{
                                    _map.getEvents().trigger(new Event("mapgestureend"));
                                }    
                            }
                            
                            //reset touching features to previous state
                            if(_mapTouchingFeaturesEnabled != null) {
                            	_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
                            	_mapTouchingFeaturesEnabled = null;
                            }
                            // Reset to the idle state so the next ACTION_DOWN starts clean.
                            mode = 0;
                            gestureStatus = 0;
                            zoomchange = 0;
                            _draggingstarted = false;
                            
                            _gestureStarted = false;
                            // processaction runs only when a preview existed, and the capture view
                            // is told to clear its computed pixels before the next snapshot.
                            if(screenCaptureView!=null){
                            	_map.getEvents().trigger(new Event("processaction"));
                            	screenCaptureView.setClearComputedPixels(true);
                            }
                            _map.deactivateBitmapPanel();
                            
                            // In the Google view with no move or zoom, the capture is hidden and
                            // drawing comes back at once; otherwise the view is told a redraw is
                            // due and the capture stays up until a redraw event arrives.
                            if(_map.googleMapsViewVisible()){
                            	if(!(moved)&& !zoomChanged){
                            		if(screenCaptureView!=null){
                                		_map.getGoogleView().enableDrawing();
                                		screenCaptureView.setVisible(false);
                                    	_map.getGoogleView().redrawOverlay();
                                	}
                            	}else{
                            		_map.getGoogleView().notifyRedraw(true);
                            	}
                            	// Extra full redraw requested by a pinch or an out-of-extent drag.
                            	if(newGoogleResolution){
                            		_map.getGoogleView().redraw();
                                }
                            }else{
                            	// Outside the Google view the capture is hidden and dropped, and
                            	// the main panel draws again straight away.
                            	if(screenCaptureView!=null){
                            		screenCaptureView.setVisible(false);
                            	}
                            	screenCaptureView = null;
                            	_map.getMainPanel().enableDrawing();
                            	_map.getMainPanel().invalidate();
                            }
                        	
                            break;
                        }
                        // Second finger down: leave single-finger mode and set up a pinch.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // The capture view follows input again for the pinch preview.
                            if(screenCaptureView!=null)screenCaptureView.enableMovement(true);
                            
                            // From status 1 only the positions are reset; from status 3 the drag
                            // so far is committed first.
                            switch(gestureStatus) {
                            case 1:
                            	gestureFormerStatus = gestureStatus;
                            	//Transition between drag and pinch
                            	//reset dragging positions
                            	
                            	currentZoomDistance = spacing(event.getX(0),event.getX(1),event.getY(0),event.getY(1));
                            	// Initial spacing equals current spacing, so the first zoomFactor
                            	// for this pinch is 1.
                            	initialZoomDistance = currentZoomDistance;
                            	_draggingstarted = false;
                            	// Index 0 is taken as the first finger and index 1 as the second.
                            	_initPinchX = (int)event.getX(1);
                            	_initPinchY = (int)event.getY(1);
                            	mode = 2;
                            	_initX = (int)event.getX(0);
                            	_initY = (int)event.getY(0);
                            	_formerX = (int)event.getX(0);
                            	_formerY = (int)event.getY(0);
                            	_initPinchX = (int)event.getX(1);
                            	_initPinchY = (int)event.getY(1);
                            	break;
                           	// Mid-drag: commit the pan, redraw, take a new snapshot, then start
                           	// the pinch from the current finger positions.
                           	case 3:
                           		gestureFormerStatus = gestureStatus;
                           		//Transition between drag and pinch
                            	//reset dragging positions
                            	double mapDisplacementX = _formerX - _initX;
   	                            double mapDisplacementY = _formerY - _initY;
   	                             
   	                            // Same threshold test as on release, so a drag of _minDisplacement
   	                            // pixels or less is dropped here too.
   	                            if(Math.abs(mapDisplacementX) > _minDisplacement || Math.abs(mapDisplacementY) > _minDisplacement) {
   	                                 if(!(_formerX == _initX) || !(_formerY == _initY)) {
   	                                     _move(_formerX, _formerY);
   	                                     // The Google capture view gets the extent after the pan
   	                                     // so the new snapshot lines up.
   	                                     if(_map.googleMapsViewVisible() && screenCaptureView!=null){
   	                                    	 screenCaptureView.setExtent(_map.getExtent());
   	                                     }
   	                                 }
   	                            }
   	                            // Google drawing is switched back on so the committed pan shows
   	                            // before the fresh snapshot below stops it again.
   	                            if(_map.googleMapsViewVisible()){
                            		_map.getGoogleView().enableDrawing();
                            		_map.getGoogleView().redrawOverlay();
                            	}
	                            
   	                            // The drag and pinch starts move to where the fingers are now,
   	                            // because the pan up to here is already committed.
   	                            _initX = (int)event.getX(0);
                            	_initY = (int)event.getY(0);
                            	_formerX = (int)event.getX(0);
                            	_formerY = (int)event.getY(0);
                            	_initPinchX = (int)event.getX(1);
                            	_initPinchY = (int)event.getY(1);
                            	// A new snapshot is taken of the map as it is after the committed
                            	// pan.
                            	if(!_map.googleMapsViewVisible()){
                            		if(screenCaptureView!=null){
	                            		_map.getMainPanel().disableDrawing();
	                            		screenCaptureView.updateView();	         
	                            		screenCaptureView.requestFocus();
                                	}
                            	}else{
                            		if(screenCaptureView!=null){
	                            		_map.getGoogleView().disableDrawing();
	                            		screenCaptureView.updateView();	         
	                            		screenCaptureView.requestFocus();
                                	}
                            	}
                            	
                            	// Fingers closer than minPinchDistance do not start the pinch
                            	// here; status still becomes 2 and ACTION_MOVE decides.
                            	currentZoomDistance = spacing(event.getX(0),event.getX(1),event.getY(0),event.getY(1));
                            	initialZoomDistance = currentZoomDistance;
                            	if(currentZoomDistance > minPinchDistance){
                            		// mapgesturezooming fires and dragging is marked only if no
                            		// drag step was processed during this gesture.
                            		if (!_gestureStarted || !_draggingstarted){
                            			getMap().setDragging(true);
                            			_map.getEvents().trigger(new Event("mapgesturezooming"));
                            		}
	                            	_draggingstarted = false;
	                            	mode = 2;
	                            	_initX = (int)event.getX(0);
	                            	_initY = (int)event.getY(0);
	                            	_formerX = (int)event.getX(0);
	                            	_formerY = (int)event.getY(0);
	                            	_initPinchX = (int)event.getX(1);
	                            	_initPinchY = (int)event.getY(1);
	                            	float oldZoomDistance = currentZoomDistance;
	                            	currentZoomDistance = spacing(event.getX(0),event.getX(1),event.getY(0),event.getY(1));
	                            	if(_map.googleMapsViewVisible()){
	                            		// Top level index: the Google range (e.g. min 3, max 18
	                            		// gives 15) once it is known, otherwise the resolution
	                            		// count minus one.
	                            		int currentZoomLevel = _map.getZoomLvl();
	                            		int maxZoomLevel;
	                            		if(googleMaxZoom!=null&&googleMinZoom!=null){
	                            			maxZoomLevel = googleMaxZoom - googleMinZoom;
	                            		}else{
	                            			maxZoomLevel = _map.getResolutions().size() - 1;
	                            		}
		                            	boolean googleUpdated = false;
		                            	Integer pointX = null;
		                            	Integer pointY = null;
		                            	// Both spacings must be nonzero, because the relative
		                            	// change below divides by the old spacing.
		                            	if(initialZoomDistance!=0 && currentZoomDistance != 0){
		                            		// The camera zooms only in a direction with room left:
		                            		// out above level 0, in below the top level.
		                            		if((zoomchange < 0 && currentZoomLevel > 0) || 
		        		                    	   (zoomchange > 0 && currentZoomLevel < maxZoomLevel)){
		                            			
		                            			// Relative change in finger spacing, e.g. 200 to 300
		                            			// pixels gives 0.5.
		                            			float zoomLevelsFactor = (currentZoomDistance-oldZoomDistance)/oldZoomDistance;
		                            			// Pivot is the midpoint between fingers: start at
		                            			// finger 0 and move half the span toward finger 1,
		                            			// e.g. x0=300, x1=100 gives 300-100=200, and x0=100,
		                            			// x1=300 gives 100+100=200.
		                            			float x = (event.getX(0));
	                               			 	float halfSpanX = (Math.abs(event.getX(0)-event.getX(1))/2);
	                               			 	pointX = (int) Math.floor(x + halfSpanX*(event.getX(0) > event.getX(1)?-1:1));

		                            			float y = (event.getY(0));
	                               			 	float halfSpanY = (Math.abs(event.getY(0)-event.getY(1))/2);
	                               			 	pointY = (int) Math.floor(y + halfSpanY*(event.getY(0) > event.getY(1)?-1:1));
	                               			 	
	                               			 	//Instruct the map to zoom using the pivot
		            							Point cameraDisplacement = 
		            									new Point(pointX, pointY); 
		            							// zoomBy on the Google map object takes the change
		            							// factor and the pivot pixel.
		            							_map.getGoogleView().getGoogleMapObject().zoomBy(zoomLevelsFactor,cameraDisplacement);
												googleUpdated = true;
		                            		}
		                            	}
		                            	// zoomType 0 initialises the digital zoom: pinch center,
		                            	// nextZoomTo and the Google zoom range.
		                            	_doDigitalZoom((int)event.getX(0), (int)event.getY(0), 
		                            			 	   (int)event.getX(1), (int)event.getY(1), 0, true,
		                            			 	   pointX, pointY);
		                            	
		                            	// After a camera change the capture view takes the Google
		                            	// map's visible region, longitude as X and latitude as Y,
		                            	// so the preview matches the camera.
		                            	if(googleUpdated){
		                            		//Update the min and max extent of the virtual map
			                            	VisibleRegion virtualVisibleRegion = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
	                		            	double maxVirtX = virtualVisibleRegion.latLngBounds.northeast.longitude;
	                		            	double maxVirtY = virtualVisibleRegion.latLngBounds.northeast.latitude;
	                		        		double minVirtX = virtualVisibleRegion.latLngBounds.southwest.longitude;
	                		    			double minVirtY = virtualVisibleRegion.latLngBounds.southwest.latitude;
	                		    			screenCaptureView.setExtent(minVirtX, minVirtY, maxVirtX, maxVirtY, _map.getProjection());
	                		    			// A zero displacement puts the image back at the new
	                		    			// extent's origin.
	                		    			screenCaptureView.displaceImage(0,0);
		                            	}
	                            	}else{
	                            		// Outside the Google view only the digital zoom is
	                            		// initialised; the map does not zoom until a finger lifts.
	                            		_doDigitalZoom((int)event.getX(0), (int)event.getY(0), 
	                          				 	   (int)event.getX(1), (int)event.getY(1), 0);
	                            	}
                            	}
   	                            
                           		// Marks the gesture as having done something, so mapgestureend
                           		// fires on release.
                           		gesturePerformed = true;
                           		break;
                            }
                            
                            // Whatever the earlier status, two fingers down means status 2 until
                            // ACTION_MOVE shows a pinch.
                            gestureStatus = 2;
                            break;
                        // A finger lifted while another stays down.
                        case MotionEvent.ACTION_POINTER_UP:
                        	// The capture view stops following input.
                        	if(screenCaptureView!=null)screenCaptureView.enableMovement(false);
                        	 switch(gestureStatus) {
                        	 // The second finger lifted before any pinch step: fall back to one
                        	 // finger with no zoom.
                        	 case 2:
                        		 gestureFormerStatus = gestureStatus;
	                             gestureStatus = 1;/*drag*/   
                        		 break;
                        	 // A pinch ended: commit the zoom from zoomFactor and the pinch
                        	 // center.
                        	 case 4:
	                        	 gestureFormerStatus = gestureStatus;
	                             // A zoom is committed only after at least one accepted pinch step
	                             // set a direction.
	                             if (mode == 2 && zoomchange!=0){
	                                 _zoomTo(zoomchange);
	                                 if(screenCaptureView!=null){
	                                	 // processaction runs for the preview, and the Google
	                                	 // capture view gets the extent after the zoom.
	                                	 _map.getEvents().trigger(new Event("processaction"));
	                                	 if(_map.googleMapsViewVisible()){
	                                		 screenCaptureView.setExtent(_map.getExtent());
	                                	 }
	                                 }
	                             }
	                             // Pinch state is cleared so a later pinch starts without an old
	                             // direction.
	                             getMap().setDragging(false);
	                             zoomchange = 0;
	                             _draggingstarted = false;
	                             
	                             // After a real Google zoom a new snapshot is taken for the
	                             // single-finger drag that may follow.
	                             if(_map.googleMapsViewVisible()&&zoomChanged){
	                            	 if(screenCaptureView!=null){
	                            		 screenCaptureView.updateView();
	                            		 screenCaptureView.requestFocus();
	                            	 }
	                             }
	                             // Back to one finger; gestureFormerStatus is still 4, so the next
	                             // move restarts the drag from the finger's current spot.
	                             gestureStatus = 1;/*drag*/      
	                             gesturePerformed = true;
	                             break;
                        	 }
                        	 
                            break;
                        // Moves are sorted by status; a drag step only runs when dragging is set.
                        case MotionEvent.ACTION_MOVE:
                        {
                        	boolean dragging = false;
                        	switch(gestureStatus) {
                        	// One finger down, not yet dragging.
                        	case 1:
                        		if(gestureFormerStatus == 4){
                        			//A pinch has just finished: restart dragging from the first finger
                        			_initX = (int)event.getX(0);
                        			_initY = (int)event.getY(0);
                        			_formerX = (int)event.getX(0);
                        			_formerY = (int)event.getY(0);
                        			if(!_map.googleMapsViewVisible()){
                        				if(screenCaptureView!=null){
                        					_map.getMainPanel().disableDrawing();
                        					screenCaptureView.updateView();
                        					screenCaptureView.requestFocus();
                        				}
                        			}else{
                        				if(screenCaptureView!=null){
                        					screenCaptureView.setExtent(_map.getExtent());
                        					_map.getGoogleView().disableDrawing();
                        					screenCaptureView.updateView();
                        					screenCaptureView.requestFocus();
                        				}
                        			}
                        		}
                        		// Step from the last accepted point; e.g. with precision 25 a step
                        		// of exactly 25 starts dragging, though the drag step below needs
                        		// more than 25 before the preview moves.
                        		double moveX = (int)event.getX() - _formerX;
                        		double moveY = (int)event.getY() - _formerY;
                        		if(Math.abs(moveX) >= _displacementPrecision || Math.abs(moveY) >= _displacementPrecision){
                        			dragging = true;
                        		}else{
                        			// Too small a step: stay in status 1 and record it as the
                        			// former status.
                        			gestureFormerStatus = gestureStatus;
                        		}
                        		break;
                        	case 2:
                        		//Transition prior to pinch action
                           		int pinchPixel0X = (int)event.getX(0);
                           		int pinchPixel0Y = (int)event.getY(0);
                           		int pinchPixel1X = (int)event.getX(1);
                           		int pinchPixel1Y = (int)event.getY(1);

                           		// Both fingers still within their tolerances (5 and 15 pixels by
                           		// default) of where they landed: refresh the second finger's start
                           		// and the spacing, stay in status 2 and leave the switch.
                           		if((Math.abs(_initX - pinchPixel0X) <= _initialPositionPrecision) && 
                           				(Math.abs(_initY - pinchPixel0Y) <= _initialPositionPrecision) &&
                           				(Math.abs(_initPinchX - pinchPixel1X) <= _pinchPositionPrecision) &&
                           				(Math.abs(_initPinchY - pinchPixel1Y) <= _pinchPositionPrecision)) {
                           			gestureFormerStatus = gestureStatus;
                           		
                           			_initPinchX = (int)event.getX(1);
                           			_initPinchY = (int)event.getY(1);
                           	
                           			currentZoomDistance = spacing(event.getX(0),event.getX(1),event.getY(0),event.getY(1));
                           			initialZoomDistance = currentZoomDistance;
	                           		gestureStatus = 2;
	                           		mode = 2;
	                           		// Listeners hear of the pinch even before any zoom step is
	                           		// applied.
	                           		_map.getEvents().trigger(new Event("mapgesturezooming"));
                           			break;
                           		}
                           		//The fingers moved enough: continue as a pinch
                        	case 4:
                        		// A pinch step, reached directly in status 4 or by falling through
                        		// from status 2 once the fingers have moved.
                        		gestureFormerStatus = gestureStatus;
                        		float newZoomDistance = spacing(event.getX(0),event.getX(1),event.getY(0),event.getY(1));
                        		// Spacings at or below minPinchDistance, and changes of
                        		// minDiferenceBetweenPinchMoves or less, are ignored; e.g. with
                        		// 10, going from 200 to 205 is dropped and 200 to 215 sets
                        		// zoomchange to 1.
                        		if(newZoomDistance > minPinchDistance && Math.abs(newZoomDistance - currentZoomDistance) > minDiferenceBetweenPinchMoves){
                        			_map.getEvents().trigger(new Event("mapgesturezooming"));
                        			getMap().setDragging(true);
                        			if(currentZoomDistance < newZoomDistance){
                        				zoomchange = 1;
                        			}else if(currentZoomDistance > newZoomDistance){
                        				zoomchange = -1;
                        			}
                        			// The old spacing is kept for the relative change the Google
                        			// camera needs.
                        			float oldZoomDistance = currentZoomDistance;
                        			currentZoomDistance = newZoomDistance;
                        			// If the capture view was hidden, e.g. by a redraw event
                        			// during the pinch, Google drawing stops and the capture is
                        			// shown again at the current extent.
                        			if(_map.googleMapsViewVisible() && screenCaptureView != null && (screenCaptureView.getVisibility() != View.VISIBLE)){
                        				_map.getGoogleView().disableDrawing();
                        				screenCaptureView.setVisible(true);
                        				screenCaptureView.setExtent(_map.getExtent());
                        			}
                        			if(_map.googleMapsViewVisible()){
	                            		// Same top-level rule as when the second finger lands.
	                            		int currentZoomLevel = _map.getZoomLvl();
	                            		int maxZoomLevel;
	                            		if(googleMaxZoom!=null&&googleMinZoom!=null){
	                            			maxZoomLevel = googleMaxZoom - googleMinZoom;
	                            		}else{
	                            			maxZoomLevel = _map.getResolutions().size() - 1;
	                            		}
		                            	boolean googleUpdated = false;
		                            	Integer pointX = null;
		                            	Integer pointY = null;
		                            	if(initialZoomDistance!=0 && currentZoomDistance != 0){
		                            		if((zoomchange < 0 && currentZoomLevel > 0) || 
		        		                    	   (zoomchange > 0 && currentZoomLevel < maxZoomLevel)){
		                            			
		                            			// Relative spacing change of this step alone, e.g.
		                            			// 200 to 220 gives 0.1.
		                            			float zoomLevelsFactor = (currentZoomDistance-oldZoomDistance)/oldZoomDistance;
		                            			float x = (event.getX(0));
	                               			 	float halfSpanX = (Math.abs(event.getX(0)-event.getX(1))/2);
	                               			 	pointX = (int) Math.floor(x + halfSpanX*(event.getX(0) > event.getX(1)?-1:1));

		                            			float y = (event.getY(0));
	                               			 	float halfSpanY = (Math.abs(event.getY(0)-event.getY(1))/2);
	                               			 	pointY = (int) Math.floor(y + halfSpanY*(event.getY(0) > event.getY(1)?-1:1));
	                               			 	
	                               			 	//Instruct the map to zoom using the pivot
		            							Point cameraDisplacement = 
		            									new Point(pointX, pointY); 
		            							// The Google camera zooms live during the pinch,
		            							// around the finger midpoint.
		            							_map.getGoogleView().getGoogleMapObject().zoomBy(zoomLevelsFactor,cameraDisplacement);
												googleUpdated = true;
		                            		}
		                            	}
		                            	// The digital zoom is initialised on the first step after
		                            	// each commit, because _zoomTo clears zoomInitialized.
		                            	if(!zoomInitialized){
		                            		_doDigitalZoom((int)event.getX(0), (int)event.getY(0), 
		                            				 	   (int)event.getX(1), (int)event.getY(1), 0, true,
		                            				 	   pointX, pointY);
		                            	}
		                            	// Rescales the preview around the pivot; with a null pivot
		                            	// it uses the pinch center.
		                            	_doDigitalZoom((int)event.getX(0), (int)event.getY(0), 
		                            				 (int)event.getX(1), (int)event.getY(1), zoomchange, true,
		                            				 pointX, pointY);
		                            	
		                            	// The capture view takes the camera's new visible region
		                            	// so the rescaled preview fits it.
		                            	if(googleUpdated && screenCaptureView != null){
		                            		//Update the min and max extent of the virtual map
			                            	VisibleRegion virtualVisibleRegion = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
	                		            	double maxVirtX = virtualVisibleRegion.latLngBounds.northeast.longitude;
	                		            	double maxVirtY = virtualVisibleRegion.latLngBounds.northeast.latitude;
	                		        		double minVirtX = virtualVisibleRegion.latLngBounds.southwest.longitude;
	                		    			double minVirtY = virtualVisibleRegion.latLngBounds.southwest.latitude;
	                		    			screenCaptureView.setExtent(minVirtX, minVirtY, maxVirtX, maxVirtY, _map.getProjection());
	                		    			screenCaptureView.displaceImage(0,0);
		                            	}
	                            	}else{
	                            		// Outside the Google view nothing changes on the map until
	                            		// a finger lifts; only the preview scales.
	                            		if(!zoomInitialized){
	                            			_doDigitalZoom((int)event.getX(0), (int)event.getY(0), 
	                          				 	   (int)event.getX(1), (int)event.getY(1), 0);
	                            		}
	                            		_doDigitalZoom((int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1), zoomchange);
	                            	}
                        		}
                        		// Status 4 is set even when the step was ignored, so a finger that
                        		// moves out of its status-2 tolerance enters the pinch at once.
                        		mode = 2;
                        		gestureStatus = 4;
                        		gesturePerformed = true;
                        		break;
                        	// While dragging, each move is handed to the drag step below.
                        	case 3:
                        		dragging = true;
                        		break;
                        	}
                        	
                        	// One drag step: check thresholds and the max extent, then move the
                        	// preview.
                        	if(dragging){
                        		gestureFormerStatus = gestureStatus;
                        		// Cleared per step so only the latest step's extent test reaches
                        		// release.
                        		outOfMaxExtent = false;	
                                if(_panned && _gestureStarted) {
                                    _draggingstarted = true;
                                    

                                    // Total displacement from the drag start, which the preview
                                    // offset and the extent test use.
                                    double currentMapDisplacementX = (int)event.getX() - _initX;
                                    double currentMapDisplacementY = (int)event.getY() - _initY;
                                    
                                    // Step since the last accepted point, which the Google camera
                                    // scroll uses.
                                    double currentMoveX = (int)event.getX() - _formerX;
                                    double currentMoveY = (int)event.getY() - _formerY;
                                    // Both tests must pass, e.g. start 100, last accepted 100, now
                                    // 130: total 30 > 2 and step 30 > 25, so the step is applied.
                                    if((Math.abs(currentMapDisplacementX) > _minDisplacement || Math.abs(currentMapDisplacementY) > _minDisplacement) && 
                                       (Math.abs(currentMoveX) > _displacementPrecision || Math.abs(currentMoveY) > _displacementPrecision)) {
                                    	
                                    	_map.getEvents().trigger(new Event("mapgesturedragging"));
                                    	getMap().setDragging(true); 
                                    	
                                    	
                                    	double extentMinX = 0;
                            			double extentMinY = 0;
                            			double extentMaxX = 0;
                            			double extentMaxY = 0;
                            			
                        				// The extent the map would have if the pan so far were
                        				// committed.
                        				if(_map.getMaxExtent() != null){
                            				double[] extent = getMoveExtent((int)event.getX(), (int)event.getY());
                            				extentMinX = extent[0];
                            				extentMinY = extent[1];
                            				extentMaxX = extent[2]; 
                            				extentMaxY = extent[3];
                            			}
                        				// A pan that would leave the max extent is flagged and not
                        				// applied; _formerX stays put, so the next step is
                        				// measured from the last accepted point.
                        				if(_map.getMaxExtent() != null && 
                        						!_map.getMaxExtent().contains(extentMinX, extentMinY, extentMaxX, extentMaxY, _map.getProjection(), true)) {
                        					
                            				outOfMaxExtent = true;
		                            		
	                            		} else { /*ADD THE FULL MOVE*/
	                            			// Coordinate at the screen center shifted back by the
	                            			// displacement, i.e. the would-be new center; e.g.
	                            			// width 800 and a 30 pixel move right gives pixel 370.
	                            			if(_map.getMaxExtent() != null){
		                        				double[] values = _map.getCoordFromPixelArray(
		                        						Math.round(_map.getWidth() / 2) - (int)currentMapDisplacementX, Math.round(_map.getHeight() / 2) - (int)currentMapDisplacementY, false);
		                        				extentMinX = values[0];
		                        				extentMinY = values[1];
		                        			}
	                            			
	                            			// Applied when there is no max extent, or when the
	                            			// would-be center lies inside it.
	                            			if(_map.getMaxExtent() == null || (_map.getMaxExtent() != null && 
                            							_map.getMaxExtent().contains(extentMinX, extentMinY, _map.getProjection()))) {
	                            		
		                                 		// The step is accepted, so later steps are measured
		                                 		// from here.
		                                 		_formerX = (int)event.getX();
		                                        _formerY = (int)event.getY();
		                                        
		                                        // do the preview panning
		                                		if(screenCaptureView!=null){
		                                    		if(_map.googleMapsViewVisible()){
		                                    			// The Google camera scrolls by the negative step so
		                                    			// the map follows the finger; a hidden capture is
		                                    			// shown again with drawing off.
		                                    			_map.getGoogleView().getGoogleMapObject().scrollViewBy((float)-currentMoveX, (float)-currentMoveY);
		                                    			if(_map.googleMapsViewVisible() && (screenCaptureView.getVisibility()!= View.VISIBLE)){
		                                					_map.getGoogleView().disableDrawing();
		                                        			screenCaptureView.setVisible(true);
		                                				}
		                                    			// The preview is offset by the total displacement,
		                                    			// not the step, so it lines up with what release
		                                    			// will commit.
		                                    			screenCaptureView.displaceImage((int)currentMapDisplacementX, (int)currentMapDisplacementY);
		                                    		}else{
		                                    			screenCaptureView.displaceImage((int)currentMapDisplacementX, (int)currentMapDisplacementY);
		                                    		}
		                                		}
	                                		}
	                            		}
		                                
                                    }
                                }

                        		
                           		// Status 3 is set whenever the drag branch runs, even when the
                           		// step was rejected.
                           		mode = 1;
                           		gestureStatus = 3;/*Drag*/      
                           		gesturePerformed = true;
                        	}
                            
                            break;
                        }
                    }
                }catch(Exception e){
                    // The exception message and stack trace are logged; gesture state stays as it
                    // was when the exception hit.
                    Log.e("[GestureControl]", "Exception (onTouch): " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // init sets this to false, so Android treats the touch as not consumed and other
            // listeners still get it.
            return _consumeEvent;
        }
    };

    
    /**
     * The parent may be null; then no intercept request is made.
     */
    public GestureControl(ViewGroup parent) {
    	mParent = parent;
    	init();
    }
    
    public GestureControl(boolean initiallyActivated, ViewGroup parent) {
    	// Passes the starting activation state on to Control.
    	super(initiallyActivated);
    	mParent = parent;
    	init();
    }
    
    public GestureControl() {
    	// No parent view, so touches never ask a container to stop intercepting.
    	this(null);
    }
    
    public GestureControl(boolean initiallyActivated) {
    	this(initiallyActivated, null);
    }
    
    /**
     * Sets the base control's flags; _consumeEvent false means the listener returns false for
     * every touch except a double tap.
     */
    public void init(){
        _isToggle = true;
        _isExcluder = true;
        _consumeEvent = false;
	}
    
    /**
     * Also registers this control's listener for five map events, so each call adds another
     * registration.
     */
    public void setMap(Map map)
    {
        super.setMap(map);
        // Fallback used when the map has no resolutions.
        zoomChangeFactor = 0.5;
        // Average ratio between neighbouring resolutions, e.g. [4,2,1] gives ratios 2 and 2, so
        // zoomChangeFactor is 2; pinch factors are turned into level counts with it.
        if(map.getResolutions().size()>0){
        	int len = map.getResolutions().size()-1;
        	double factor=0;
        	for (int i=0;i<len; i++){
        		factor+= map.getResolutions().get(i)/map.getResolutions().get(i+1);
        	}
            zoomChangeFactor = factor/(map.getResolutions().size()-1);
        }
        
        
        // Handles redraw and view events that end a preview and may fire a held-back
        // mapgestureend.
        ActionListener listener = new ActionListener(){
            public boolean actionPerformed(Event event)
            {
                boolean ret = false;
                // Once the preview image hits its limit, further pinch growth is dropped until a
                // shrinking step or a commit.
                if(event.getType().compareTo("imagelimitreached") == 0) {
                	ignoreMovements = true;
                	ret = true;
                } else if((event.getType().compareTo("actionprocessed") == 0) || (event.getType().compareTo("featuretouched") == 0) || (event.getType().compareTo("viewpanelredrawn") == 0) ){
                    
                	// A redraw finished: Google drawing resumes, the capture is hidden and the
                	// overlay redrawn.
                	if(_map.googleMapsViewVisible()){
                		_map.getGoogleView().enableDrawing();
                		if(screenCaptureView!=null){
	                		screenCaptureView.setVisible(false);
                		} 
                		_map.getGoogleView().redrawOverlay();
                		
                		// Fires the end event held back on ACTION_UP once, then clears the flag.
                		if(gestureEndEventPending){
                			gestureEndEventPending = false;
                			_map.getEvents().trigger(new Event("mapgestureend"));
                		}
                		
                    }else{
                    	// Outside the Google view: bitmap panel off, capture hidden, main panel
                    	// drawing again and the main view invalidated.
                    	_map.deactivateBitmapPanel();
                    	if(screenCaptureView!=null){
                    		screenCaptureView.setVisible(false);
                		}
                    	_map.getMainPanel().enableDrawing();
                    	_map.getMainView().invalidate();
                    }
                } else if(event.getType().compareTo("viewchanged") == 0) {
                	
                	// On a view switch the capture view is set up again; a Google snapshot is
                	// taken only if Google was shown before.
                	initializeScreenView(mGoogleLoadedOnce);
                	
                	if(_map.googleMapsViewVisible()){
                		mGoogleLoadedOnce = true;
                	}
                }
                
                return ret;
                
            }
        };
        
        // The same listener serves every event type; its branches match on the type string.
        _map.getEvents().register(listener, "imagelimitreached");
        _map.getEvents().register(listener, "actionprocessed");
        _map.getEvents().register(listener, "featuretouched");
        _map.getEvents().register(listener, "viewpanelredrawn");
        _map.getEvents().register(listener, "viewchanged");
        
        
        // Setting this before initializeScreenView means a later viewchanged treats Google as
        // already loaded.
        if(_map.googleMapsViewVisible()){
        	mGoogleLoadedOnce = true;
        }
        
        // A Google snapshot is skipped here, so at start the capture view only takes one outside
        // the Google view.
        initializeScreenView(!_map.googleMapsViewVisible());
    }  

    
    /**
	 * 
	 * @param minDiferenceBetweenPinchMoves different between two consecutive pinch zooms to consider them valid
	 */
    public void setMinDiferenceBetweenPinchMoves(float minDiferenceBetweenPinchMoves)
    {
        // Larger values make the pinch react only to bigger spacing changes.
        this.minDiferenceBetweenPinchMoves = minDiferenceBetweenPinchMoves;
    }

    public void activate()
    {
        // The base class is activated first, then the listener is attached to both panels when
        // they exist.
        super.activate();
        if(_map != null && _map.getPanel() != null){
            // Registered under this class, so both panels get the same listener instance.
            _map.getPanel().addTouchListener(_handler, GestureControl.class);
            if(_map.getGoogleView()!=null){
            	if(_map.getGoogleView().getOverlayPanel()!=null)
            		_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, GestureControl.class);
            }
        }
    }

    public void deactivate()
    {
        // The listener is taken off both panels before the base class is deactivated.
        if(_map != null && _map.getPanel() != null){
            _map.getPanel().removeTouchListener(_handler);
            if(_map.getGoogleView()!=null){
            	if(_map.getGoogleView().getOverlayPanel()!=null)
            		_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
            }
        }
        super.deactivate();
    }
    
    /**
     * Public and read only by its getter in this class.
     */
    public double mGoogleDigitalZoomFactor = 1.0;
    
    public double getGoogleDigitalZoomFactor(){
    	return mGoogleDigitalZoomFactor;
    }
    
    /**
     * Midpoint in whole pixels; integer division truncates before the round, e.g. (101+200)/2
     * gives 150.
     */
    private void calculateAreaCenter(int x0,int y0,int x1,int y1) {
         areaDispX = Math.round((x0+x1)/2);
         areaDispY = Math.round((y0+y1)/2);
    }
    
    /**
     * Determine the space between the first two fingers
     */
    private float spacing(float x0, float x1, float y0, float y1) {
       // Euclidean distance between the two fingers, e.g. (0,0) and (30,40) gives 50.
       float x = x0 - x1;
       float y = y0 - y1;
       return (float)Math.sqrt(x * x + y * y);
    }
    
    /**
     * @param zoomType positive to zoom in, otherwise zoom out
     */
    private void _zoomTo(int zoomType)
    {
    	// Commits a pinch: turns zoomFactor into whole levels with zoomChangeFactor, then moves
    	// the map so the coordinate under the pinch center stays put; at the end it sets
    	// zoomChanged if the level moved and clears zoomInitialized and ignoreMovements.
    	int currentZoomLevel = _map.getZoomLvl();
    	int zoomChange = 0;
    	double pivotPointX = 0.0;
		double pivotPointY = 0.0;
		
		double newPivotPointX = 0.0;
		double newPivotPointY = 0.0;
		
    	 // The coordinate under the pinch center before the zoom, for the drift correction below.
    	 double[] values = _map.getCoordFromPixelArray(areaDispX, areaDispY, false);
		 pivotPointX = values[0];
		 pivotPointY = values[1];
        
        // A running Google camera animation is stopped before the zoom is committed.
        if(_map.googleMapsViewVisible())_map.getGoogleView().getGoogleMapObject().stopAnimation();
        // A zoomFactor of 0 means no pinch step was accepted, so nothing is committed.
        if(zoomFactor >0){
        	 if(zoomType>0){
                 int maxZoomLevel = _map.getResolutions().size() - 1;
                 
                 // Already at the deepest level: no zoom in.
                 if(currentZoomLevel != maxZoomLevel) {
             			
             			// Levels in, e.g. zoomFactor 2.2 with zoomChangeFactor 2 gives
             			// round(0.6)=1.
             			int zoomLevels = (int) Math.round((zoomFactor-1)/zoomChangeFactor);
             			
             			// A modest spread still counts as one level, e.g. zoomFactor 1.5 rounds to
             			// 0 but 0.5 lies in (0.1, 1), so one level.
             			if(zoomLevels==0 && (zoomFactor-1) > 0.1 && (zoomFactor-1) < 1 )
             				zoomLevels = 1;
             			
             			if(zoomLevels>0){

                 			int newZoom = (currentZoomLevel+zoomLevels);
     		                // Clamped to the deepest resolution index.
     		                if(newZoom>=_map.getResolutions().size()){
     		                 	newZoom=_map.getResolutions().size() - 1;
     		                }
     		               
     		                // In the Google view the map keeps the camera's current center, which
     		                // zoomBy already moved around the pivot.
     		                if(_map.googleMapsViewVisible()){
     		                	LatLng centerLatLng = getMap().getGoogleView().getCenter();
     		                	_map.moveTo(centerLatLng.longitude, centerLatLng.latitude, newZoom);
     		                }
     		             
     		               else{

     			                // Same pivot anchoring as the double tap: shift the center by how
     			                // far the coordinate under the pinch center drifts at the new
     			                // level.
     			                values = _map.getCoordFromPixelArray(areaDispX, areaDispY, newZoom);
 				            	newPivotPointX = values[0];
 				            	newPivotPointY = values[1];
 		                		Coordinates newCenter = _map.getCenter();
 		                		_map.moveTo(newCenter.getX() - (newPivotPointX - pivotPointX), newCenter.getY() - (newPivotPointY - pivotPointY), 
 	         		                				newZoom);
 		                		
     		           		}
             			}
             	}
         }else{
         	
         	// Already at level 0: no zoom out.
         	if(currentZoomLevel != 0){
         			
         			// Levels out use multiplication, e.g. zoomFactor 0.5 with zoomChangeFactor 2
         			// gives round(1.0)=1.
         			int zoomLevels = (int) Math.round((1f-zoomFactor)*zoomChangeFactor);
         			
         			// A modest close still counts as one level, e.g. zoomFactor 0.8 rounds to 0
         			// but 0.2 lies in (0, 0.9), so one level.
         			if(zoomLevels==0 && (1f-zoomFactor) > 0 && (1f-zoomFactor) < 0.9 )
         				zoomLevels = 1;
         			
         			
         			if(zoomLevels>0){
	         			int newZoom = (currentZoomLevel-zoomLevels);
		                // Clamped so zooming out stops at level 0.
		                if(newZoom<0){ 
		                    newZoom=0;
		                }
		                if(newZoom>=_map.getResolutions().size()){
		                 	newZoom=_map.getResolutions().size();
		                 }
		                if(_map.googleMapsViewVisible()){
		                	LatLng centerLatLng = getMap().getGoogleView().getCenter();
		                	_map.moveTo(centerLatLng.longitude, centerLatLng.latitude, newZoom);
		                }
		                else{

		                	// Pivot anchoring for zoom out, as for zoom in.
		                	values = _map.getCoordFromPixelArray(areaDispX, areaDispY, newZoom);
			            	newPivotPointX = values[0];
			            	newPivotPointY = values[1];
	                		Coordinates newCenter = _map.getCenter();
	                		_map.moveTo(newCenter.getX() - (newPivotPointX - pivotPointX), newCenter.getY() - (newPivotPointY - pivotPointY), 
        				                				newZoom);
		                }
	                }
         	}
         }
        }
        
        // zoomChanged only reflects a real level change, which release and pointer-up use to
        // choose redraws.
        if(currentZoomLevel!=getMap().getZoomLvl()){
        	 zoomChanged = true;
         }
        
        // The next pinch must initialise the digital zoom again, and any image-limit block ends
        // with the commit.
        zoomInitialized = false;
        ignoreMovements = false;
    }
    
    /**
     * 
     * @param pX x component of the pixel coordinate
     * @param pY y component of the pixel coordinate
     * @return the extent the map would have after moving to the given pixel
     */
    private double[] getMoveExtent(int pX, int pY){
        // The center moves opposite to the finger's coordinate change, then the map works out the
        // extent around that center.
        double[] values = _map.getCoordFromPixelArray(_initX, _initY, pX, pY, false);
        double newX = _map.getCenter().getX() - (values[2] - values[0]);
        double newY = _map.getCenter().getY() - (values[3] - values[1]);
        return _map.calculateExtentArray(newX, newY);
    }
    
    /**
     * 
     * @param pX x component of the pixel coordinate
     * @param pY y component of the pixel coordinate
     */
    private void _move(int pX, int pY)
    {
        // Commits a pan from the drag start to the given pixel by moving the center opposite to
        // the finger's coordinate change; a null result leaves the map where it is.
        double[] values = _map.getCoordFromPixelArray(_initX, _initY, pX, pY, false);
        if (values != null){
            _map.moveTo(_map.getCenter().getX() - (values[2] - values[0]), _map.getCenter().getY() - (values[3] - values[1]));
        }
    }

    /**
     * 
     * @param value minimum displacement to start the move
     */
    public void setMinDisplacement(double value)
    {
        // Drag and commit thresholds compare against this with a strict greater-than.
        _minDisplacement = value;
    }

    /**
     * 
     * @param value displacement precision
     */
    public void setDisplacementPrecision(double value)
    {
        // A move in status 1 starts a drag at this step size; later drag steps must exceed it.
        _displacementPrecision = value;
    }
    
    /**
     * Tolerance for the first finger in status 2; read only by this getter and the status-2 test.
     */
    public double getInitialPositionPrecision(){
    	return _initialPositionPrecision;
    }
    
    /**
     * Tolerance for the second finger in status 2.
     */
    public double getPinchPositionPrecision(){
    	return _pinchPositionPrecision;
    }

    
    /**
     * Always rescales the capture view and uses the pinch center as pivot.
     */
    private void _doDigitalZoom(int x0,int y0,int x1,int y1, int zoomType){
    	_doDigitalZoom(x0, y0, x1, y1, zoomType, true, null, null);
    }
    
    /**
     * 
     * @param zoomType zoomIn/zoomOut, 0 initializes the digital zoom
     * @param updateScreenCaptureView whether the screen capture view has to be rescaled
     * @param pivotX x pixel to scale around, or null to use the pinch center
     * @param pivotY y pixel to scale around, or null to use the pinch center
     */
    private void _doDigitalZoom(int x0,int y0,int x1,int y1, int zoomType, boolean updateScreenCaptureView, Integer pivotX, Integer pivotY){
	    // zoomType 0 initialises the pinch; otherwise works out zoomFactor and the target level,
	    // rejects steps that would pass the zoom bounds or the image limit, and rescales the
	    // preview by the spacing ratio.
	    int currentZoomLevel = _map.getZoomLvl();
	    int maxZoomLevel = _map.getResolutions().size() - 1;
	    
	    // In the Google view the top index comes from the Google range once it is known.
	    if(_map.googleMapsViewVisible() && (googleMaxZoom!=null) && (googleMinZoom!=null))
	    	maxZoomLevel = googleMaxZoom - googleMinZoom;
	    // A nonzero zoomType is a pinch step; 0 goes to initialisation.
	    if(zoomType!=0){
		    // Both spacings must be nonzero because zoomFactor divides by initialZoomDistance.
		    if(initialZoomDistance!=0 && currentZoomDistance != 0 &&
		      ((zoomType < 0 && currentZoomLevel >= 0) || 
		       (zoomType > 0 && currentZoomLevel < maxZoomLevel))){
		    	float oldZoomFactor = zoomFactor;
		    	// Ratio to the pinch start, e.g. 300/200 gives 1.5; restored below if the step is
		    	// rejected.
		    	zoomFactor = (currentZoomDistance/initialZoomDistance);
		    	int zoomLevels = 0;
		    	int newZoomTo = 0;
		    	double zoomLevelsFactor = 0;
		    	if(zoomType > 0){
		    		// Target level in, with the same one-level bump as _zoomTo but only in the
		    		// Google view.
		    		zoomLevelsFactor = ((zoomFactor-1.0)/zoomChangeFactor);
		    		zoomLevels = (int) Math.round(zoomLevelsFactor);
		    			if(_map.googleMapsViewVisible() && zoomLevels==0 && (zoomFactor-1) > 0.1 && (zoomFactor-1) < 1 )
		    				zoomLevels = 1;
		    		newZoomTo = currentZoomLevel+zoomLevels;
		    		
		    	}else{
		    		 // Target level out, with the Google-only bump as in _zoomTo.
		    		 zoomLevelsFactor = ((1.0-zoomFactor)*zoomChangeFactor);
		    		 zoomLevels = (int) Math.round(zoomLevelsFactor);
		    			 if(_map.googleMapsViewVisible() && zoomLevels==0 && (1f-zoomFactor) > 0 && (1f-zoomFactor) < 0.9 )
		    				zoomLevels = 1;
		    		 newZoomTo = currentZoomLevel-zoomLevels;
		    	}
		    	
		    	// After the image-limit event, a step that does not shrink zoomFactor is undone
		    	// and dropped.
		    	if(ignoreMovements && 
		    	   (zoomFactor >= oldZoomFactor)){
		    		zoomFactor = oldZoomFactor;
		    		return;
		    	}else if(ignoreMovements){
		    		ignoreMovements = false;
		    	}
		    	
		    	// Accepts the step only if the target is in range, it does not push past level 0
		    	// or the top level, and rounding does not reach a bound with a fraction left over.
		    	if(((newZoomTo == currentZoomLevel) || ((newZoomTo >= 0) && (newZoomTo <= maxZoomLevel))) && 
		            !(( currentZoomLevel==0 && currentZoomDistance<initialZoomDistance )) && 
		            !((currentZoomLevel == maxZoomLevel && currentZoomDistance>initialZoomDistance)) && 
		            !(newZoomTo==0&&zoomLevels>0&&(zoomLevelsFactor-zoomLevels)>0) &&
		            !(newZoomTo==maxZoomLevel&&zoomLevels>0&&(zoomLevelsFactor-zoomLevels)>0)){
		    		
		    		// The pinch center is refreshed for each accepted step, so _zoomTo pivots on
		    		// the latest midpoint.
		    		calculateAreaCenter(x0,y0,x1,y1);
		      	 
		    		if(!_map.googleMapsViewVisible()){
		        		
		        		// The map stops clearing on redraw when the target gets deeper and clears
		        		// again when it gets shallower.
		        		if(newZoomTo!=nextZoomTo){
		        			if(newZoomTo>nextZoomTo){
		        				_map.setClearOnRedraw(false);
		        			}else{
		        				_map.setClearOnRedraw(true);
		        			}
		        			nextZoomTo = newZoomTo;
	        			}
		        		
		        		if(screenCaptureView!=null && updateScreenCaptureView){
		        			// The preview scale is the total spacing ratio since the pinch began,
		        			// e.g. 1.5 for 200 to 300.
		        			if(pivotX!=null&&pivotY!=null)screenCaptureView.updateScale(pivotX, pivotY, (currentZoomDistance/initialZoomDistance));
		        			else screenCaptureView.updateScale(areaDispX, areaDispY, (currentZoomDistance/initialZoomDistance));
		        		}
		            }else{
		            	//Google maps view
		            	if(newZoomTo>=0 && newZoomTo <= maxZoomLevel){
		            		// nextZoomTo moves only when the target passes it in the step's
		            		// direction, bounded by the Google zoom range.
		            		if(zoomType<0 && newZoomTo<nextZoomTo && newZoomTo>=0){
		            			if(googleMinZoom!=null&&newZoomTo>=googleMinZoom)
		            				nextZoomTo=googleMinZoom;
		            			else
		            				nextZoomTo=newZoomTo;
		            		}else if(zoomType>0 && newZoomTo>nextZoomTo){
			            		if(googleMaxZoom!=null&&newZoomTo>googleMaxZoom)
		            				nextZoomTo=googleMaxZoom;
			            		else
			            			nextZoomTo=newZoomTo;
			            	}
		            	
		            	}
		            	
		            	// The Google preview scales the same way as outside it.
		            	if(screenCaptureView!=null && updateScreenCaptureView){
			        		if(pivotX!=null&&pivotY!=null)
			        			screenCaptureView.updateScale(pivotX, pivotY, (currentZoomDistance/initialZoomDistance));
			        		else
			        			screenCaptureView.updateScale(areaDispX, areaDispY, (currentZoomDistance/initialZoomDistance));
			        	}
		            	
		            }
		    	}else{
		    		// A rejected step puts zoomFactor back, so _zoomTo commits the last accepted
		    		// factor.
		    		zoomFactor = oldZoomFactor;
		    	}
		    }
	    }else{
	    	// Initialisation: mark it done, take the pinch center and start nextZoomTo at the
	    	// current level.
	    	zoomInitialized = true;
	    	calculateAreaCenter(x0,y0,x1,y1);
		      	 
	    	nextZoomTo = _map.getZoomLvl();
	    	
	    	if(_map.googleMapsViewVisible()){
	    		// The Google zoom range is read here so later steps can bound levels against it.
	    		googleMinZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
	    		int maxGoogleZoomAvailable = _map.getGoogleView().getMaxZoomLevelAvailable();
	    		googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
	    		// Capped at the level the Google view reports as available.
	    		if(googleMaxZoom>maxGoogleZoomAvailable)
	        		googleMaxZoom = maxGoogleZoomAvailable;
			}
	    }
    }
    
    /**
     * Average ratio between neighbouring resolutions set in setMap, or 0.5 without resolutions.
     */
    public double getZoomChangeFactor(){
    	return zoomChangeFactor;
    }
    
    public boolean getBlurrImageOnResize(){
    	// True only when blurrImageOnResize is 1.
    	return (blurrImageOnResize==1)?true:false;
    }

    /**
     * Takes a snapshot into the capture view and then hands the map straight back to normal
     * drawing, leaving the capture hidden; captureImage only matters in the Google view.
     */
    public void initializeScreenView(boolean captureImage){
		screenCaptureView = _map.getScreenCaptureView();
		
		if(!_map.googleMapsViewVisible()){
			if(screenCaptureView!=null){
    			_map.getMainPanel().disableDrawing();
                screenCaptureView.updateView();	             
                screenCaptureView.requestFocus();
    		}
        }else{
        	if(screenCaptureView!=null&&captureImage){
        		// In the Google view the snapshot is taken only when asked, with the capture view
        		// raised and Google drawing off.
        		screenCaptureView.bringToFront();
        		_map.getGoogleView().disableDrawing();
        		screenCaptureView.updateView();
        		screenCaptureView.requestFocus();
        	}
        }
		// processaction only fires when there is a capture view.
		if(screenCaptureView!=null)_map.getEvents().trigger(new Event("processaction"));
		_map.deactivateBitmapPanel();
    	// Google drawing is only switched back on when a capture view exists, mirroring where it
    	// was switched off.
    	if(_map.googleMapsViewVisible()){
            if(screenCaptureView!=null){
            	screenCaptureView.setVisible(false);
            	_map.getGoogleView().enableDrawing();
            	_map.getGoogleView().redrawOverlay();
            }
        }else{
        	if(screenCaptureView!=null)screenCaptureView.setVisible(false);
        	// Outside the Google view the capture is dropped, so ACTION_DOWN fetches it anew.
        	screenCaptureView = null;
        	_map.getMainPanel().enableDrawing();
        	_map.getMainPanel().invalidate();
        }
    }    
   
}
