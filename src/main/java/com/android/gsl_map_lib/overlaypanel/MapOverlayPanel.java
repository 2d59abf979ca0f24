package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.util.Date;

/**
 * Class of the OverlayPanel which manages the actions and taps on the map view.
 */
public class MapOverlayPanel extends OverlayPanel{

	/** Indicates if a touch action is being processed */
	private boolean _processingAction = false;

	/**
	 * Constructor.
	 * @param context Context in which the overlay panel will be used
	 */
	public MapOverlayPanel(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for MapOverlayPanel
	 * @param context Context in which the overlay panel will be used
	 * @param attrs Set of attributes to apply to the OverlayPanel
	 */
	public MapOverlayPanel(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Constructor for XML declared instances
	 * @param context Context in which the overlay panel will be used
	 * @param attrs Set of attributes to apply to the OverlayPanel
	 * @param defStyle Default style attribute
	 */
	public MapOverlayPanel(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// A tap is DOWN then UP with no MOVE later than the map's touch-move delay after DOWN. A
		// slower move, or a move with no recorded DOWN, cancels it.
		if (evt.getAction() == MotionEvent.ACTION_DOWN){
			this._clicked = true;
			this.touchDownTime = new Date();
		}
		else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
			Date touchMoveTime = new Date();
			if ((this.touchDownTime != null && (touchMoveTime.getTime() - this.touchDownTime.getTime() > this.getMap().getTouchMoveDelayMinTime())) ||
					(this.touchDownTime == null)){
				this._clicked = false;
			}
		}
		else if (evt.getAction() == MotionEvent.ACTION_UP) {
			// mapclicked is raised only for a tap that was not ignored, hit the panel and hit no
			// feature. The feature flag is cleared after every such tap so it never carries over.
			if (_clicked){
				if (!_ignoreTouch){
					if (this.getPanelClicked() && !this.getFeatureClicked()){
						// Trigger "mapclicked" (with the double tap flag)
						_map.getEvents().trigger(new Event("mapclicked", this.getDoubleTapped(), evt.getX(), evt.getY()));
					} 
					this.setFeatureClicked(false);
				}
				else{
					// An ignored tap is swallowed and touch is re-enabled for the next one.
					this.enableTouch(true);
				}
			}
			this.touchDownTime = null;
		}
		// Always consumes the event, so the panel keeps receiving the rest of the gesture.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.OverlayPanel#setMap(com.android.gsl_map_lib.Map)
	 */
	@Override
	public void setMap(Map map){
		super.setMap(map);
		ActionListener listener = new ActionListener(){
			@Override
			public boolean actionPerformed(Event evt) {
				if (evt.getType().compareTo("mapviewresized") == 0){
					// The margins are kept in the panel's fields as well as applied as its layout.
					leftViewMargin = ((RelativeLayout.LayoutParams)evt.getObject()).leftMargin;
					topViewMargin = ((RelativeLayout.LayoutParams)evt.getObject()).topMargin;
					setLayoutParams ((RelativeLayout.LayoutParams)evt.getObject());
					// Forza llamar a onDraw
					postInvalidate();
				}
				else if (evt.getType().compareTo("tileloaded") == 0 || evt.getType().compareTo("alltilesloaded") == 0 
						|| evt.getType().compareTo("tileloadingerror") == 0 || evt.getType().compareTo("refreshlayer") == 0){
					// Forza llamar a onDraw
					postInvalidate();
				}
				else if(evt.getType().compareTo("timeout") == 0 && ((Integer)evt.getObject()).intValue() > 0){
					// Only a positive timeout count triggers a redraw.
					postInvalidate(); // Force the panel to redraw
				}
				else if (evt.getType().compareTo("processaction") == 0
						|| evt.getType().compareTo("movedfrommaptip") == 0
						|| evt.getType().compareTo("featuretouched") == 0){
					if(!_map.googleMapsViewVisible()){
						// Reenable visibility
						setVisibility(VISIBLE); 
					}
					setProcessingAction(true);// Sets the _processingAction property to true
					// featuretouched is the only one of these three events for which the listener
					// returns false.
					return (evt.getType().compareTo("featuretouched") != 0);
				}
				else if (getVisibility() == VISIBLE && evt.getType().compareTo("featureclicked") == 0){
					setFeatureClicked(true);
				}
				return false;
			}
		};
		// Each event type handled above must be registered here, or it never reaches the listener.
		_map.getEvents().register(listener, "mapviewresized");
		_map.getEvents().register(listener, "tileloaded");
		_map.getEvents().register(listener, "alltilesloaded");
		_map.getEvents().register(listener, "tileloadingerror");
		_map.getEvents().register(listener, "refreshlayer");
		_map.getEvents().register(listener, "timeout");
		_map.getEvents().register(listener, "processaction");
		_map.getEvents().register(listener, "movedfrommaptip");
		_map.getEvents().register(listener, "featuretouched");
		_map.getEvents().register(listener, "featureclicked");
	}

	/** 
	 * Callback method for a draw over the object, to reimplement so
	 * we can draw the geometries over any type of background (actuating above it). 
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int asyncTaskCount = 0;
		if(_map != null && _map.getScreenCaptureView() != null){
			asyncTaskCount = _map.getScreenCaptureView().getAsyncTaskCount();
		}
		// Nothing is drawn while the screen capture view still has async tasks running.
		if(!_drawingDisabled && asyncTaskCount == 0){
			boolean allLoaded = true;
			if(_map != null){
				Layer layer = null;
				int l = _map.getNumLayers();
				for(int i=0; i < l; i++){
					// A failing layer is logged and skipped so the others still draw.
					try{
						layer = (Layer)_map.getLayers().get(i);
						if (layer.getVisibility()){
							// Reset per layer so one layer's transform does not carry into the
							// next.
							updateMatrix.reset();
							if (layer instanceof Vector) {
								((Vector)layer).draw(canvas, _displacementX, _displacementY, updateMatrix, true);
							}else {
								layer.draw(canvas, _displacementX, _displacementY, updateMatrix);
							}
						}
					} catch (Exception ex) {
						Log.e("[MapOverlayPanel]", "Excepcion (onDraw): " + ex.getMessage());
					}
				}
				// Graphic objects are drawn after all layers, so they appear on top.
				int m = _map.getNumGraphicObjects();
				for(int j=0; j < m ; j++){
					_map.getGraphicObject(j).draw(canvas);
				}
			}
			// Once drawn, a pending action is marked as processed
			if(this.isProcessingAction() && allLoaded){
				this.setProcessingAction(false);
			}
		}
	}

	/**
	 * Indicates if there is an action being processed (a feature was clicked, etc.)
	 * @return value that indicates if there is an action being processed
	 */
	private boolean isProcessingAction() {
		return _processingAction;
	}

	/**
	 * Sets if an action is being processed (a feature was clicked, etc.)
	 * @param value indicating if an action is being processed
	 */
	private void setProcessingAction(boolean value) {
		this._processingAction = value;
		// Only false notifies, and every call with false raises actionprocessed again.
		if(this._processingAction == false && this._map != null){
			// Notifies that the actions have been processed
			this._map.getEvents().trigger(new Event("actionprocessed"));
		}
	}

	@Override
	public void refreshPanel(){
		super.refreshPanel();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	    // No redraw while the map is still loading.
	    if(this.getMap() != null && !this.getMap().isMapLoading()){
	    	this.getMap().redraw();
	    }
	}
	
}
