package com.android.gsl_map_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.model.LatLng;

/**
 * A view with the Google Layer is added to this panel.
 *
 * @see Layer
 */
public class GooglePanel extends RelativeLayout {

	/**
	 * Overlay panel to be added on top of Google Layer.
	 */
	private VectorOverlayPanel _overlayPanel = null;
	/**
	 * The Google Layer.
	 */
	private Google _googleLayer = null;
	/**
	 * The Map object of the applications.
	 */
	private Map _map = null;
	/**
	 * The map view object from the Google layer. This might not exist if the Google Layer has not been created, or it was 
	 * destroyed.
	 */
	private GSLMapView _googleMapObject;
	/**
	 * An image panel to put on top of the Google Layer, it usually allows for screen capture of the Google Layer without modifying
	 * this layer.
	 */
	private ImageViewPanel _screenCaptureView = null;
	
	/**
	 * Only the constructors taking a Map call init; the Context constructors leave _map null, so
	 * init must run before setVisibility or any method that uses the map.
	 */
	public GooglePanel(Map map){
		super(map.getContext());
		init(map);
	}
	
	/**
	 * Storing the layer here does not add its map view; setGoogleLayer is what adds it to the
	 * panel.
	 */
	public GooglePanel(Map map, Google googleLayer){
		super(map.getContext());
		_googleLayer = googleLayer;
		init(map);
	}
	
    public GooglePanel(Context context) {
        this(context, null);
    }
    
    public GooglePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GooglePanel(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }
	
	public GooglePanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void init(Map map){		

		this.setId(R.id.map_google_maps_view);
		
		_map = map;
		
		// The overlay is added first and is the only child at this point; setGoogleLayer later
		// brings it above the Google map view.
		_overlayPanel = new VectorOverlayPanel(map.getContext());
		_overlayPanel.setConsumeTouchEvent(true);
		_overlayPanel.setTriggerMapClick(true);		
				
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);				
		params.leftMargin = 0;
		params.topMargin = 0;
		
		_overlayPanel.setLayoutParams(params);
		_overlayPanel.setMap(_map);
		
		this.addView(_overlayPanel);	
		
		/**
		 * It monitor the map resized event, which indicates the panel has been resized, allowing for 
		 * the Google Layer to be resized.
		 */
		ActionListener listener = new ActionListener(){
			public boolean actionPerformed(Event evt) {
				// The event object must be a RelativeLayout.LayoutParams, or the cast throws.
				if(evt.getType().compareTo("mapviewresized") == 0){
					_map.getGoogleView().setLayoutParams((LayoutParams)evt.getObject());
				}
				return false;
			}			
		};
		_map.getEvents().register(listener, "mapviewresized");
		
		// Render this panel in software when hardware acceleration is disabled for the map.
		if (_map.getDisableHardwareAcceleration())
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Sets the Google Layer, this allows for the Google map view to be part of the main view panel.
	 * @param googleLayer The Google Layer to be added.
	 */
	public void setGoogleLayer(Google googleLayer){
		boolean addView = true;
		
		// When the new layer has the same map view, it is already a child and is not added again.
		// When it differs, the old view is removed before the new one is added.
		if(_googleLayer != null && _googleMapObject != null){
			//Check if this is the same map object, if different, then the Google Layer has been changed.
			//If the Google Layer has been changed, the map object as well.
			if(getGoogleMapObject() != googleLayer.getGoogleMapObject()){
				removeView(getGoogleMapObject());
			}else{
				addView = false;
			}
		}
		
		_googleLayer = googleLayer;
		setGoogleMapObject(_googleLayer.getGoogleMapObject());
		
		if(addView){
			this.addView(_googleLayer.getGoogleMapObject());	
		}
		
		// The map view was just added on top, so the overlay is raised over it and the capture
		// panel is then raised over both.
		_overlayPanel.bringToFront();		
		_map.getEvents().trigger(new Event("addoverlayedelement"));
		
		// The capture panel is created only once. Later calls only restore it to the top of the
		// z-order.
		if(_screenCaptureView == null){//Create image view panel and put it on top the Google Layer and overlay panel.
			_screenCaptureView = new ImageViewPanel(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);					
			
			// Needs this panel's layout params to already be RelativeLayout.LayoutParams, which
			// means the panel must be attached with params before the first call.
			params.leftMargin = ((LayoutParams)getLayoutParams()).leftMargin;
			params.topMargin = ((LayoutParams)getLayoutParams()).topMargin;
			
			_screenCaptureView.setLayoutParams(params);
			// Only the left margin is passed on as displacement; the vertical displacement is
			// always 0.
			_screenCaptureView.setViewDisplacement(params.leftMargin, 0);
			_screenCaptureView.setIgnoreMapSizeChanges(true);
			
			_screenCaptureView.setMap(_map);
			this.addView(_screenCaptureView);
			// Starts hidden and stays under the control of the capture logic.
			_screenCaptureView.setVisibility(View.INVISIBLE);
			_screenCaptureView.setFocusable(true);
			
			_screenCaptureView.invalidate();
			
		}else{//Put it to front.
			_screenCaptureView.bringToFront();
			_screenCaptureView.invalidate();
		}
	}
	
	/**
	 * Return the image view panel which captures the image from the Google Layer view.
	 * @return The image view panel.
	 */ 
	public ImageViewPanel getScreenCaptureView(){
		return _screenCaptureView;
	}
	
	/**
	 * Return the Google Layer object.
	 * @return The Google Layer object.
	 */
	public Google getGoogleLayer(){
		return _googleLayer;
	}
	
	public VectorOverlayPanel getOverlayPanel(){
		return _overlayPanel;
	}
	
	/**
	 * Return the map view object from the Google layer. This might not exist if the Google Layer has not been created, or it was 
	 * destroyed.
	 * @return The map view from Google.
	 */
	public GSLMapView getGoogleMapObject(){
		if(_googleMapObject != null){
			return _googleMapObject;
		}else if(_googleLayer != null){
			return _googleLayer.getGoogleMapObject();
		}
		return null;
	}
	
	/**
	 * Sets the map view object from Google.
	 * @param gmapObject The GSLMapView object, which is the map view.
	 */
	public void setGoogleMapObject(GSLMapView gmapObject){
		_googleMapObject = gmapObject;
	}
	
	/**
	 * Disables the overlay panel
	 */
	public void disableDrawing(){
		if(_overlayPanel != null){
			_overlayPanel.disableDrawing();
			_overlayPanel.invalidate();					
		}
	}
	
	/**
	 * Enables the overlay panel
	 */
	public void enableDrawing(){
		if(_overlayPanel != null){
			_overlayPanel.enableDrawing();
			_overlayPanel.invalidate();
		}		
	}

	/* (non-Javadoc)
	 * Sets the visibility of the Google panel and overlay panel.
	 * @see android.view.View#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility){
		super.setVisibility(visibility);
		
		// The loading flag is toggled only if it was not already set. This leaves a caller's own
		// loading state untouched.
		boolean mapLoadingState = _map.isMapLoading();
		
		if(visibility == View.VISIBLE){//Make panel visible.
			if(!mapLoadingState){
				_map.setMapLoading(true);
			}
						
			// Showing the panel hides the main map panel and turns off every visible WMS or WMSC
			// base layer. Each one has its requests stopped and fires layerloaded.
			_map.getPanel().setVisibility(View.INVISIBLE);
			int l = _map.getNumLayers();
			for(int i=0; i<l;i++){
				try{
					if((((Layer)_map.getLayers().get(i)).getVisibility()) 
							&& (((Layer)_map.getLayers().get(i)).getType().compareTo("WMS") == 0 || ((Layer)_map.getLayers().get(i)).getType().compareTo("WMSC") == 0) && ((Layer)_map.getLayers().get(i)).getIsBaseLayer()){
						((WMS)_map.getLayers().get(i)).stopRequests();
						((Layer)_map.getLayers().get(i)).getEvents().trigger(new Event("layerloaded"));
						((Layer)_map.getLayers().get(i)).setVisibility(false, false);
					}
				}catch(Exception e){Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());}
			}			
			
			// Requires a Google layer to be set; this branch has no null check.
			_googleLayer.setVisibility(true);
			_map.changeMapPropertiesForGoogle();
			
			if(_overlayPanel != null){				
				_overlayPanel.setVisibility(visibility);
			}
			
			enableDrawing();
			
			if(!mapLoadingState){
				_map.setMapLoading(false);
			}
					
			requestLayout();			
		}else{//Make panel invisible.
			if(!mapLoadingState){
				_map.setMapLoading(true);
			}
			
			//Disable the overlay panel.
			disableDrawing();
			
			// Every hidden WMS or WMSC base layer is made visible here, not only the ones hidden
			// when the panel was shown.
			int l = _map.getNumLayers();
			for(int i=0; i<l;i++){
				try{
					//Google Layer is being disabled, therefore put all hidden WMS base layers visible.
					if(((Layer)_map.getLayers().get(i)).getVisibility() == false  
							&& (((Layer)_map.getLayers().get(i)).getType().compareTo("WMS") == 0 || ((Layer)_map.getLayers().get(i)).getType().compareTo("WMSC") == 0) && ((Layer)_map.getLayers().get(i)).getIsBaseLayer()){
						((Layer)_map.getLayers().get(i)).setVisibility(true, false);
					}
				}catch(Exception e){Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());}
			}
			
			_map.getPanel().setVisibility(View.VISIBLE);
			
			//Hide overlay panel.
			if(_overlayPanel != null){
				_overlayPanel.setVisibility(visibility);
			}
			if(_googleLayer != null){
				// Map properties are restored only when the Google layer was visible. This keeps
				// repeated hide calls from restoring twice.
				if(_googleLayer.getVisibility()){
					_googleLayer.setVisibility(false);
					_map.restoreMapPropertiesFromGoogle();
				}
			}
			
			if(!mapLoadingState){
				_map.setMapLoading(false);
			}
		}
	}
	
	/**
	 * It gets the corresponding zoom level for the Google Layer according to the pixel resolution in the map.
	 * @param resolution The pixel resolution in the map.
	 * @return The zoom level for Google layer.
	 */
	public int getZoomForResolution(double resolution){
		// Returns -1 when there is no Google layer.
		return getGoogleLayer() != null ? getGoogleLayer().getZoomForResolution(resolution) : -1;
	}
	
	/**
	 * Set zoom in Google layer.
	 * @param zoom The zoom level of Google Layer. 
	 */
	public void setZoom(int zoom){
		if(getGoogleLayer() != null){
			getGoogleLayer().setZoom(zoom);
		}
	}
	
	/**
	 * Gets the zoom level from Google layer.
	 * @return The zoom level that Google Layer is currently set.
	 */
	public int getZoom(){
		return getGoogleLayer() != null ? getGoogleLayer().getZoom() : -1;
	}
	
	/**
	 * Sets the center position in the Google Layer.
	 * @param center LatLng object with the new center coordinates
	 */
	public void setCenter(LatLng center){
		if(getGoogleLayer() != null){
			getGoogleLayer().setCenter(center);
		}
	}
	
	/**
	 * Gets the max zoom level available from the map type displayed.
	 * @return The max zoom level, or -1 if there is no Google layer.
	 */
	public int getMaxZoomLevelAvailable(){
		return getGoogleLayer() != null ? getGoogleLayer().getMaxZoomLevelAvailable() : -1;
	}
	
	/**
	 * Requires a Google layer; unlike the zoom and center accessors this one has no null check.
	 */
	public String getGoogleLayerProjection()
	{
		return getGoogleLayer().getProjection();
	}
	
	/**
	 * Requires a Google layer, as getGoogleLayerProjection does.
	 */
	public void setGoogleLayerProjection(String projection)
	{
		getGoogleLayer().changeProjection(projection);
	}
	
	/**
	 * Get the center from the Google layer.
	 * @return The center of the Google layer.
	 */
	public LatLng getCenter(){
		return getGoogleLayer() != null ? getGoogleLayer().getCenter() : null;
	}
	
	public void redrawOverlay()
	{
		if(_overlayPanel != null){
			_overlayPanel.refreshPanel();
		}
	}
	
	public void notifyRedraw(boolean redraw)
	{
		// Does nothing without a map view, and fires viewpanelredrawn only when redraw is true.
		if(getGoogleMapObject() != null){
			getGoogleMapObject().notifyRedraw(redraw);
			if(redraw)
				_map.getEvents().trigger(new Event("viewpanelredrawn"));
		}
	}
	
	public void redraw(){
		if(_googleLayer != null){
			_googleLayer.refresh();
		}
	}
	
	/**
	 * Destroys the overlay and capture panels and drops the layer and map references; the Google
	 * map view itself is not destroyed here.
	 */
	public void destroy(){
		_overlayPanel.destroy();
		_overlayPanel = null;
		_googleLayer = null;
		_map = null;
		if(_screenCaptureView != null){
			_screenCaptureView.destroy();
		}
		_screenCaptureView = null;
	}
}
