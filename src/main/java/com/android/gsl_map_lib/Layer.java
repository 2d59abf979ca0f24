package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.layer.Google;

import java.util.ArrayList;

/**
 * Wrapper for layers
 */
public class Layer {
	/**
	 * Layer name
	 */
	protected String _name="";
	/**
	 * Layer type
	 */
	protected String _type="";
	/**
	 * The map use to draw the layer
	 */
	protected Map _map = null;
	/**
	 * Layer visibility
	 */
	protected boolean _visibility = true;
	/**
	 * Defines if the current layer should be hidden
	 */
	protected boolean _hidden = false;
	/**
	 * Stored layer visibility
	 */
	protected boolean _storedVisibility = true;
	/**
	 * Projection for the layer, the default projection must be 'EPSG:4326'
	 */
	protected String _projection = "EPSG:4326";
	/**
	 * The extent for the layer
	 */
	protected Extent _extent = null;
	/**
	 * Max extent for the layer
	 */
	protected Extent _maxExtent;
	/**
	 * Forces (if it is possible) to load all the tiles instead to only the needed
	 */
	protected boolean _alwaysLoadAllTiles = false;
	/**
	 * The layer events
	 */
	protected EventsManager _events = new EventsManager();
	/**
	 * The transition effect that must be done once the loading is finished
	 */
	protected String _transitionEffect = null;
	/**
	 * Defines if the active icon control is displayed during the loading
	 */
	public boolean _activeLoadingIconControl = true;
	/**
	 * Defines the strategies for the layer
	 */
	protected ArrayList<Strategy> _strategyList = new ArrayList<Strategy>();
	/**
	 * Defines if the layer is ignored
	 */
	protected boolean _ignored=false;
	/**
	 * Defines the max visibility scale
	 */
	protected double _maxVisibleScale;
	/**
	 * Defines if the visibilty scale is restriceted
	 */
	protected boolean _visibilityScaleLimited=false;
	/**
	 * Defines if the layer has been hidden because of the scale limit
	 */
	protected boolean _scaleLimitHidden = false;
	/**
	 * Stores the visibility of the layer before the scale limit
	 */
	protected boolean _scaleLimitVisibilityStored = false;

	protected boolean ignoreMaxExtentConstraint=false;

	/**
	 * Defines if the layers is always in range, in other words
	 * if the layer is visible to the current zoom level 
	 */
	protected Boolean alwaysInRange = true;
	/**
	 * Minimum resolution
	 */
	protected Double minResolution = null;
	/**
	 * Maximum resolution
	 */
	protected Double maxResolution = null;
	/**
	 * Defines if the layer is in range
	 */
	protected boolean inRange = false;
	/**
	 * Defines if the layer must be displayed or not
	 */
	protected boolean display = false;
	/**
	 * Defines if the default tile must be shown or not.
	 */
	protected boolean showDefaultTileOnLoadingFail = false;
	/**
	 * Defines if the map should hide the layer if it is out of scope
	 */
	protected boolean hideIfOutOfScope = true;
	/**
	 * Defines if the current layer is a baselayer
	 */
	protected boolean isBaseLayer = false;
	
	public Layer(){
	
	}
	public Layer(String name){
		this._name=name;
	}

	public String getName(){
		return this._name;
	}
	public String getType(){
		return this._type;
	}
	public void setName(String value){
		this._name=value;
	}
	public void setType(String value){
		this._type=value;
	}
	public Map getMap(){
		return this._map;
	}
	public void setMap(Map map){
		setMap(map,true);
	}
	/**
	 * Sets the map and the default parameters
	 * @param map
	 * @param refreshLayer
	 */
	public void setMap(Map map,boolean refreshLayer){
		// The map must not be null, since its projection is read at once. A max extent that was
		// already set is kept; only a missing one is taken from the map.
		this._map=map;
		//Get the map projection
		this._projection=map.getProjection();
		//Defines the max extent
		if(this._maxExtent==null){
			this._maxExtent=this._map.getMaxExtent();
		}

		//If the scale is limited we must be check it
		if(_visibilityScaleLimited){
			//Check the scale limit
			if(getMap().getActualScale()>=getScaleLimit()){
				//Hide the layer
				hideLayer(true);
			}
			//Subscribe to the scalelimit component
			getMap().addScaleLimit(getScaleLimit(), getName());
		}
		// inRange and display are always recomputed here, even when refreshLayer is false.
		this.inRange=calculateInRange();
		this.display(this.inRange);

		if(refreshLayer)
			this.refresh();
	}
	public boolean getVisibility(){
		return this._visibility;
	}
	public void setVisibility(boolean value){
		setVisibility(value,true);
	}

	public void setVisibility(boolean value,boolean updateView){
		// The map is redrawn only when a map is attached and the value actually changes, and this
		// happens before the field is updated.
		if(updateView){
			if(this.getMap()!=null){
				if(this._visibility!=value){
					this.getMap().refreshMap();
				}
			}
		}
		//Check if we must trigger the change
		if (this._visibility!=value)
			this._events.trigger(new Event("visibilitychanged",value));
		//Update the visibility
		this._visibility=value;
	}
	public Extent getMaxExtent(){
		return this._maxExtent;
	}
	public void setMaxExtent(Extent value){
		this._maxExtent=value;
	}
	
	public String getProjection(){
		return this._projection;
	}
	public void changeProjection(String value){
		this._projection=value;
		if(this._extent!=null){
			this._extent.changeProjection(value);
		}
		if(this._maxExtent!=null){
			this._maxExtent.changeProjection(value);
		}
	}

	public Extent getExtent(){
		if(this._extent!=null){
			return this._extent;
		}else{
			//Use the map extent
			Extent extent =this.getMap().getExtent();
			//Check if we must change projection
			if(this.getProjection().compareTo(extent.getProjection())!=0){
				extent.changeProjection(this.getProjection());
			}
			return extent;
		}
	}
	/**
	 * Sets the layer extent
	 * @param value
	 */
	public void setExtent(Extent value){
		//The call must be avoided if is not initialized
		if(value!=null){
			//Check if exists the extent
			if(this._extent==null){
				// The first extent is cloned. Later calls copy the values into that same object,
				// so anyone holding the returned extent sees the updates.
				this._extent=value.clone();
			}else{
				//Set the same values
				this._extent.setValues(value.getMinX(),value.getMinY(), 
						value.getMaxX(),value.getMaxY(), value.getProjection());
			}
			//The extent must be in the same projection to the layer projection
			if(this.getProjection().compareTo(this._extent.getProjection())!=0){
				this._extent.changeProjection( this.getProjection());
			}
		}else{
			// Passing null clears the extent, and getExtent then falls back to the map extent.
			this._extent=null;
		}
	}
	
	public void refresh(){
		// Implement on decend layers
	}
	/**
	 * Returns the layer graphic object list, empty if it is not defined
	 * @return list of graphic obejcts graphic objects
	 */
	public ArrayList<GraphicObject> getGraphicObjectList(){
		// A new empty list is returned on every call, so anything added to it is not kept.
		return new ArrayList<GraphicObject>();
	}


	public void setIgnoreMaxExtentConstraints(boolean value){
		ignoreMaxExtentConstraint=value;
	}

	public boolean ignoreExtentConstraints(){
		return ignoreMaxExtentConstraint;
	}
	public void draw(Canvas c){
		this.draw(c, 0,0 );
	}
	
	public void draw(Canvas c,int dispX, int dispY){
		//Defines the centerX and centerY
		int centerX=Math.round(_map.getWidth()/2);
		int centerY=Math.round(_map.getHeight()/2);

		// If the map is at max extent and we have setted an maxextent then
		// hidden the layer beacuse the layer must be hidden at max extent
		if (!ignoreExtentConstraints() && hideLayerIfOutScope()){
			//The max extent contains the center of the last center point
			boolean isInMaxExtent = false;
			if (_maxExtent != null){
				// The point tested is the map centre shifted back by the pan displacement, so a
				// layer is hidden by where the view is heading during a drag.
				isInMaxExtent = _maxExtent.contains(_map.getCoordFromPixel(centerX - dispX, centerY - dispY,false));
			}
			//Check if must hide the layer
			if ((!_hidden) && (_maxExtent != null) && (!isInMaxExtent)) {
				_hidden = true;
				_storedVisibility = _visibility;
				_visibility = false;
			}
			else if (_hidden && isInMaxExtent) {
				_hidden = false;
				_visibility = _storedVisibility;
			}
		}
	}

	/**
	 * Draws the layer using the matix to apply the scale factor
	 * @param c Canvas
	 * @param dispX Displacement x
	 * @param dispY Displacement y
	 * @param scaleMatrix Scalematrix
	 */
	public void draw(Canvas c,int dispX, int dispY, Matrix scaleMatrix){
		// The scale matrix is ignored; only the displacement is used.
		this.draw(c, dispX,  dispY);
	}
	
	
	/**
	 * Draws the layer with the given extent
	 * @param c
	 * @param mapExtent
	 * @param dispX
	 * @param dispY
	 */
	public void draw(Canvas c,Extent mapExtent,int dispX, int dispY){
		//Defines the centerX and centerY
		int centerX=Math.round(_map.getWidth()/2);
		int centerY=Math.round(_map.getHeight()/2);

		// If the map is at max extent and we have setted an maxextent then
		// hidden the layer beacuse the layer must be hidden at max extent
		if (!ignoreExtentConstraints() && hideLayerIfOutScope()){
			//The max extent contains the center of the last center point
			boolean isInMaxExtent = false;
			if (_maxExtent != null){
				// This is the same hide rule as the other draw, but the centre pixel is converted
				// against the given extent instead of the map's current one.
				isInMaxExtent = _maxExtent.contains(_map.getCoordFromPixel(centerX - dispX, centerY - dispY,
						mapExtent.getMinX(),mapExtent.getMinY(),mapExtent.getMaxX(),mapExtent.getMaxY(),mapExtent.getProjection())
						);
			}
			//Check if must hide the layer
			if ((!_hidden) && (_maxExtent != null) && (!isInMaxExtent)) {
				_hidden = true;
				_storedVisibility = _visibility;
				_visibility = false;
			}
			else if (_hidden && isInMaxExtent) {
				_hidden = false;
				_visibility = _storedVisibility;
			}
		}
	}

	
	
	public EventsManager getEvents(){
		return _events;
	}
	
	public boolean isLoaded(){
		// Implement on decend layers
		return true;
	}
	public boolean getActiveLoadingIconControl(){
		return this._activeLoadingIconControl;
	}
	/**
	 * Defines if it is in the loading icon initial state.
	 */
	public void setActiveLoadingIconControl(boolean value){
		this._activeLoadingIconControl=value;
	}
	/**
	 * @return Returns the transition effect used to blend the layer
	 */
	public String getTransitionEffect(){
		return this._transitionEffect;
	}
	
	/**
	 * Adds a strategy to the current layer
	 * @param strategy
	 */
	public void addStrategy(Strategy strategy){
		//Add the strategy
		_strategyList.add(strategy);
		// Set the layer
		strategy.setLayer(this);
	}	
	/**
	 * Checks if the layer is ignored
	 * @return returns true if the layer is ignored false in other cases
	 */
	public boolean isIgnored(){
		return _ignored;
	}
	public void onBeforeRemove(){
		int ilen= this._strategyList.size();
		for(int i=0;i<ilen;i++){
			// Strategies are detached while the layer still has its map, before the list is nulled.
			this._strategyList.get(i).removeLayer(this);
		}
		this.inRange=false;
		this._name=null;
		this._type=null;
		this._map=null;
		this._projection=null;
		this._extent=null;
		this._maxExtent=null;
		this._transitionEffect=null;
		
		this._strategyList=null;
		// After this call the layer must not be used again, since getAlwaysInRange and
		// calculateInRange unbox this nulled value.
		this.alwaysInRange=null;
		this.minResolution=null;
		this.maxResolution=null;
		
	}
	/**
	 * Gets the scale restriction of the layer
	 * @return Returns the maxVisibleScale if the scale limit is setted. -1 in other case
	 */
	public double getScaleLimit(){
		// -1 means no scale limit is set.
		return this._visibilityScaleLimited?this._maxVisibleScale:-1;
	}
	public void hideLayer(boolean value){
		if (value) {
			//Check the layer visibility
			if (!_scaleLimitHidden){
				_scaleLimitVisibilityStored = this.getVisibility();
			}
			this.setVisibility(false);
			_scaleLimitHidden = true;
		}
		else {
			// Unhiding restores the stored value and fires visibilitychanged if it differs.
			this.setVisibility(_scaleLimitVisibilityStored);
			_scaleLimitHidden = false;
		}
	}
	/**
	 * Is the layer hidden by scale limit
	 * @return
	 */
	public boolean isScaleLimitHidden(){
		return this._scaleLimitHidden;
	}
	
	/**
	 * Returns if the layer is must load all the tiles or only the necesary
	 * @return
	 */
	public boolean getLoadAlwaysAllTiles(){
		return this._alwaysLoadAllTiles;
	}
	/**
	 * Defines if the current layer is in the visibility range
	 */
	public boolean calculateInRange(){
		boolean inRange=false;
		if(this.alwaysInRange) inRange=true;
		else if(this.getMap()!=null){
			//Defines the resolution
			Double resolution;
			// The match is on the exact simple class name "Google", so a subclass of Google with
			// another name uses the map resolution. A base layer must be set.
			if(this.getMap().getBaseLayer().getClass().getSimpleName().compareTo("Google")==0&&((Google)this.getMap().getBaseLayer()).usesSphericalMercator() ){
				resolution=((Google)this.getMap().getBaseLayer()).getMercatorResolution(this.getMap().getZoomLvl());
				if(resolution==null){
					// If no Mercator resolution is known for the zoom level, the map resolution is
					// used.
					resolution=this.getMap().getResolution();
				}
			}else{
				resolution=this.getMap().getResolution();
			}
			//Compare with the limits
			if((this.minResolution==null||resolution>=this.minResolution)&&(this.maxResolution==null||resolution<=this.maxResolution)){
				inRange=true;
			}
		}
		return inRange;
	}
	/**
	 * Defines if the current layer is in the current range
	 * @param val
	 */
	public void setInRange(boolean val){
		this.inRange=val;
	}
	/**
	 * Check if the current layer is in range
	 * @return
	 */
	public boolean getInRange(){
		return this.inRange;
	}
	/**
	 * Defines the minimun resoluion of the layer
	 * @param minResolution
	 */
	public void setMinResolution(Double minResolution){
		// A non-null value turns alwaysInRange off for good; passing null later does not turn it
		// back on.
		if(minResolution!=null) this.alwaysInRange=false;
		this.minResolution = minResolution;
		boolean currentInRange = this.inRange;
		this.inRange=calculateInRange();
		this.display(this.inRange);
		//To refresh we must compare the inRange with the
		//current inRange
		if(currentInRange!=this.inRange){
			this.refresh();
		}

	}
	/**
	 * Gets the minimun resoluion of the layer
	 */
	public Double getMinResolution(){
		return this.minResolution;
	}
	
	public Double getMaxResolution() {
		return this.maxResolution;
	}
	
	/**
	 * Set the if the layer must be displayed or not
	 * @param val
	 */
	public void display(boolean val){
		this.display=val;
	}
	/**
	 * Check if the layer must be displayed or not
	 * @return display
	 */
	public boolean getDisplay(){
		return this.display;
	}
	
	public boolean getShowDefaultTileOnLoadingFail(){
		return this.showDefaultTileOnLoadingFail;
	}
	/**
	 * If the always in range is false and the layer is out scope the icon 
	 * is not shown to the user. However if you want to the layer update it 
	 * you must active this
	 * @return alwayInRange
	 */
	public boolean getAlwaysInRange(){
		return this.alwaysInRange;
	}
	/**
	 * if active it will hide the layer if it is out of the max extent
	 * false in other cases
	 * @return the hideIfOutOfScope
	 */
	public boolean hideLayerIfOutScope() {
		return hideIfOutOfScope;
	}
	/**
	 * Defines if the current layer is a base layer or not
	 * @param value
	 */
	public void setIsBaseLayer(boolean value){
		this.isBaseLayer= value;
	}
	/**
	 * Returns if the current layer is a base layer or not
	 * @return isbaseLayer
	 */
	public boolean getIsBaseLayer(){
		return this.isBaseLayer;
	}
	public void onPause() {
		//Try to implement decend methods
	}
	public void onResume() {
		//Try to implement decend methods
	}
	public void destroy() {
		this._name=null;
		this._type=null;
		this._map=null;
		this._projection=null;
		this._extent=null;
		this._maxExtent=null;
		if(this._events!=null){
			// Strategies are dropped without removeLayer being called on them.
			this._events.destroy();
		}
		this._events=null;
		this._transitionEffect=null;
		
		if(_strategyList!=null)
			_strategyList.clear();
		_strategyList = null;		
	}
}
