package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Keeps the current selection as a (layer index, feature index) pair across the map's Vector
 * layers, and reports feature count changes through "changenumfeatures".
 */
public class FeatureSelector extends Control implements ActionListener{
	
	//
	// Properties
	//
	
	/**
    * This variable is used to keep track of our current layer.
     */
    protected int _selectedLayerIndex = -1;
	
	/**
    * This variable is used to keep track of our current feature.
     */
    protected int _selectedFeatureIndex = -1;

    /**
    * Allow the user to select a feature even if it is outside the map extent
     */
    protected boolean _areFeaturesOutOfExtentSelectables = true;

    /**
    * If features are selectable when out of the extent, then we should
    * move the map to that feature so that the user doesn't get lost.
    * This boolean makes it possible to disable that functionality. 
     */
    protected boolean _centerInFeaturesOutOfExtentWhenSelected = true;

        /**
        * Allowed tolerance (in pixels) between click and feature geometry
    */
    protected int _clickTolerance = 5;

    private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// Converts the position on finger lift to map coordinates. Returning false leaves
				// the touch for other listeners.
				_doClick(_map.getCoordFromPixel(new Pixel((int)e.getX(), (int)e.getY()), false));
			}
			
			return false;
		}
	};
	
// Class initialization
    
	public FeatureSelector() {
		_isToggle = true;
    }

	public FeatureSelector(boolean initiallyActivated) {
		super(initiallyActivated);
		_isToggle = true;
	}

	// Other methods

	/**
	/* At least 1 feature should be selected when selectors are activated
	 */
	@Override
	public void activate() {
		super.activate();
		// Reselects the stored feature, so activation restores the selection that deactivate()
		// cleared.
		selectCurrentFeature();
		if (_map != null) {
			if (_map.getPanel() != null ) {
				// The handler is attached to the panel and, when present, to the Google view
				// overlay panel. deactivate() removes it under the same conditions.
				_map.getPanel().addTouchListener(_handler);
				if (_map.getGoogleView() != null) {
					if (_map.getGoogleView().getOverlayPanel() != null) {
						_map.getGoogleView().getOverlayPanel().addTouchListener(_handler);
					}
				}
			}				
		}
	}
	
	/**
	/* Unselect the selected feature when selectors are deactivated
	 */
	@Override
	public void deactivate() {
		unselectCurrentFeature();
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
    /* Registers the layer and feature listeners on the map
     */
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		
		// Layers added later are hooked through "addlayer"; Vector layers already in the map are
		// hooked in the loop below.
		_map.getEvents().register(this, "addlayer");
		_map.getEvents().register(this, "removelayer");
		boolean numFeaturesChanged = false;
		final int l = _map.getNumLayers();
		for(int i=0; i<l; i++) {
			Layer layer = _map.getLayer(i);
			if (layer instanceof Vector) {
				layer.getEvents().register(this, "addfeature");
				layer.getEvents().register(this, "removefeature");
				numFeaturesChanged |= (((Vector)layer).getNumFeatures() > 0);
			}
		}
		// Fires only when at least one existing Vector layer holds features.
		if (numFeaturesChanged) {
			getEvents().trigger(new Event("changenumfeatures", getNumFeaturesInMap()));
		}
	}

	/**
	 * 
	 * @return The click tolerance for the selection
	 */
	public  int getClickTolerance() {
		return _clickTolerance;
	}
	
// Other methods

  /**
    * Common actions to be done on feature selection
    *
    * @param {Vector.Feature} feature The vector feature to select
    */
	protected void _selectFeature(Feature feature) {
        feature.select();

		if (feature.getGeometry() != null && _centerInFeaturesOutOfExtentWhenSelected) 
		{
			Extent geomExtent = feature.getGeometry().getBounds();
			// The map moves only when centering is enabled and the geometry neither intersects nor lies within the extent.
			// It centers on the bounds one zoom level below the level that fits them.
			if (!feature.getGeometry().intersects(_map.getExtent())) if (!_map.getExtent().contains(geomExtent))
			{
				final Coordinates c = geomExtent.getCenter();
				this._map.moveTo(c, _map.getZoomForExtent(geomExtent) - 1);
			}
		}
	}
	
	/**
    * Select the currently selected feature
    * 
    * @return True if one feature has been selected, false otherwisw
    */
	public boolean selectCurrentFeature() {
		boolean result = false;
		final Feature lastSelectedFeature = getSelectedFeature();
		if (lastSelectedFeature != null) {
			lastSelectedFeature.select();
			result = true;
		} 
		return result;
	}

	/**
    * Unselect the currently selected feature
    * 
    * @return True if one feature has been unselected, false otherwisw
    */
	public boolean unselectCurrentFeature() {
		boolean result = false;
		final Feature lastSelectedFeature = getSelectedFeature();
		if (lastSelectedFeature != null) {
			lastSelectedFeature.unselect();
			result = true;
		}
		return result;
	}
	
	/**
    * Select the next selectable feature in the map
    * 
    * @return True if one feature has been selected, false otherwise
    */
		public boolean selectNextFeature() {
		boolean found = false;
		Layer layer = null;
		
		// We should always check to see if there are any layers...
		// If there are no layers, then there is nothing to select.
		final int l = _map.getNumLayers();
		// With no layers there is nothing to select, so the selection is cleared.
		if (l == 0) {
			_selectedFeatureIndex=-1;
			_selectedLayerIndex=-1;
			return false;
		}

		// We should first see if there is a feature selected
		if (_selectedLayerIndex >= 0 && _selectedLayerIndex < l) {
			//we already have a feature selected: we unselect it!
			Feature lastSelectedFeature = getSelectedFeature();
			if (lastSelectedFeature != null) {
				lastSelectedFeature.unselect();
			}
		}
		else
		{
			//Otherwise we must select the first layer
			_selectedLayerIndex = 0;
		}
		
		//Now we search for the next layer and next feature
		int indLayer = 0;
		// Allows l + 1 layer visits. The start layer is first scanned only after the current
		// feature; after wrapping, it is scanned again from index -1 to reach the features before
		// it.
		while( indLayer <= l && !found  ) {

			//Next layer
			layer = _map.getLayer(_selectedLayerIndex);
			if (layer != null && (layer instanceof Vector)) {
				// A feature qualifies when it is selectable and navigable, and also in view if
				// out-of-extent selection is disabled.
				while( _selectedFeatureIndex +1 < ((Vector)layer).getNumFeatures() && !found) {
					//Next feature
					_selectedFeatureIndex++;

					//Feature selectables?
					boolean inRange = true;
					if (!_areFeaturesOutOfExtentSelectables) {
						inRange = (((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry()
								.intersects(_map.getExtent()) || _map.getExtent()
								.contains(((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry()));
					}

					//If the feature is selectable, we have some work to do.
					if (inRange
							&& ((Vector)layer).getFeature(_selectedFeatureIndex).getSelectable()
							&& ((Vector)layer).getFeature(_selectedFeatureIndex).getNavigable()
							) {
						found = true;
					}
					else {
						found = false;
					}
				}
			}
			if ( !found ) {
				//No more features in this layer,keep searching in nextLayers
				_selectedLayerIndex = (_selectedLayerIndex+1)%l;
				indLayer++;
				//Next feature will start with i=0
				_selectedFeatureIndex = -1;
			}
		}
		
		// Nothing qualified in any layer, so both indices return to -1, meaning no selection.
		if (!found) 
		{
			//Impossible to find next feature, bad luck
			//May happen if no features are selectable or if there is no feature in this control
			_selectedFeatureIndex=-1;
			_selectedLayerIndex=-1;
		}
		else 
		{
			final Feature feature = ((Vector)layer).getFeature(_selectedFeatureIndex);
			this._selectFeature(feature);
		}
		
		return found;
	}
	
	/**
    * Return the selected feacture
    * 
    * @return Vector.Feature The selected feature (null if there is no feature selected)
    */
	public Feature getSelectedFeature() {
		Feature feat = null;
		final Layer layer = _map.getLayer(_selectedLayerIndex);
		
		if (layer != null && (layer instanceof Vector)) {
			feat = ((Vector)layer).getFeature(_selectedFeatureIndex);
		}
		
		return feat;
	}
	
	/**
    * Count the number of features in the map
	 * @return Number of features
    */
	public int getNumFeaturesInMap(){
		int num = 0;
		final int l = _map.getNumLayers();

		for(int i=0; i<l; i++) {
			Layer layer = _map.getLayer(i);

			if (layer instanceof Vector) {
				// Only Vector layers contribute to the count.
				num += ((Vector)layer).getNumFeatures();
			}
		}
		return num;
	}

/**
    * Event listener
    * Change in the number of features dispatcher
	 * @return Boolean to indicate that the control "consumed" the event so no other controls should handle the event.
    */
@Override
	public boolean actionPerformed(Event e) {
		if (e.getType().compareTo("addlayer") == 0) {
			Layer layer = (Layer)e.getObject();
			if (layer != null && layer instanceof Vector) {
				layer.getEvents().register(this, "addfeature");
				layer.getEvents().register(this, "removefeature");
				
				getEvents().trigger(new Event("changenumfeatures", getNumFeaturesInMap()));
			}
		}
		if (e.getType().compareTo("removelayer") == 0) {
			Layer layer = (Layer)e.getObject();
			if (layer != null && layer instanceof Vector) {
				// Another feature is picked only when the stored indices no longer resolve to a
				// feature.
				if (getSelectedFeature() == null) {
					selectNextFeature();
				}
					
				getEvents().trigger(new Event("changenumfeatures", getNumFeaturesInMap()));
			}
		}
		if (e.getType().compareTo("addfeature") == 0) {
			getEvents().trigger(new Event("changenumfeatures", getNumFeaturesInMap()));
		}
		if (e.getType().compareTo("removefeature") == 0) {
			if (getSelectedFeature() == null) {
				selectNextFeature();
			}
			
			getEvents().trigger(new Event("changenumfeatures", getNumFeaturesInMap()));
		}
		
		// Always false, so these events are never consumed.
		return false;
	};
	private void _doClick(Coordinates coord) {
		final Feature feat = getSelectedFeature();
		final Coordinates coord1 = _map.getCoordFromPixel(new Pixel(0, 0), false);
		final Coordinates coord2 = _map.getCoordFromPixel(new Pixel(_clickTolerance, _clickTolerance), false);

		// Map-unit length of the diagonal of a tolerance-sized pixel square. For example, at 5 px
		// with 2 map units per pixel on each axis, the offset is (10, 10), giving sqrt(200) ≈
		// 14.14.
		final double tolerance = Math.sqrt(Math.pow(coord2.getX()-coord1.getX(), 2) + Math.pow(coord2.getY()- coord1.getY(), 2));

		final Point tap = new Point(coord.getX(), coord.getY(), _map.getProjection());
		if (feat != null && feat.getGeometry() != null && feat.getGeometry().intersects(tap, tolerance)) {
			// The selected feature was tapped again: it stays selected.
			return;
		}
		// Otherwise the first selectable feature under the tap is selected, or none.
		unselectCurrentFeature();
		_selectedLayerIndex = -1;
		_selectedFeatureIndex = -1;
		for (int i = 0, l = _map.getNumLayers(); i < l; i++) {
			final Layer layer = _map.getLayer(i);
			if (layer instanceof Vector) {
				for (int j = 0, n = ((Vector)layer).getNumFeatures(); j < n; j++) {
					final Feature f = ((Vector)layer).getFeature(j);
					if (f.getSelectable() && f.getGeometry() != null && f.getGeometry().intersects(tap, tolerance)) {
						_selectedLayerIndex = i;
						_selectedFeatureIndex = j;
						_selectFeature(f);
						return;
					}
				}
			}
		}
	}
}
