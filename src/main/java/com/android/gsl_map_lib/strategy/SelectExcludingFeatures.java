/*
 * Selection strategy in which touching a feature clears selections in the strategy's vector layers
 * before selecting it. It subscribes to the map's "featuretouched" event when its first layer is
 * set. actionPerformed keeps only touches on features of its own layers, and _selectFeature
 * applies the two unselect flags, then selects the touched feature and triggers "featureselected"
 * unless that feature was itself just unselected.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.layer.Vector;

public class SelectExcludingFeatures extends Strategy {
	/**
	 * When true, unselectFeatures() is called with no id; when false, it is called with the
	 * touched feature's id.
	 */
	protected boolean unselectAllFeatures = false;
	/**
	 * When true, overrides unselectAllFeatures: every selected feature is unselected one by one,
	 * and touching an already selected feature toggles it off.
	 */
	protected boolean unselectAlreadySelected = false;

	public SelectExcludingFeatures() {
	}

	public SelectExcludingFeatures(boolean autoActivate) {
		_autoActivate = autoActivate;
	}

	public SelectExcludingFeatures(boolean autoActivate, boolean unselectAllFeatures) {
		_autoActivate = autoActivate;
		this.unselectAllFeatures = unselectAllFeatures;
	}

	public SelectExcludingFeatures(boolean autoActivate, boolean unselectAllFeatures, boolean unselectAlreadySelectedFeatures) {
		_autoActivate = autoActivate;
		this.unselectAllFeatures = unselectAllFeatures;
		this.unselectAlreadySelected = unselectAlreadySelectedFeatures;
	}

	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		// Registers only when this is the first layer, the layer is on a map and is of type
		// Vector; if that first layer fails a check, later layers never cause registration.
		if (layer.getMap() != null&&
				layer.getType().compareTo("Vector") == 0&&
				_layers.size() == 1) {
			layer.getMap().getEvents().register(this, "featuretouched");
		}
	}

	protected void _selectFeature(Feature feature) {
		boolean unselected = false;
		String featureId = feature.getId();
		Layer layer;
		for (int i = 0, l = _layers.size(); i < l; i++) {
			layer = _layers.get(i);
			if (layer.getType().compareTo("Vector") == 0){
				if(this.unselectAlreadySelected==false){
					if(this.unselectAllFeatures==false) ((Vector) layer).unselectFeatures(featureId);
					else ((Vector) layer).unselectFeatures();
				}
				else{
					int jLen = ((Vector) layer).getNumFeatures();
					for(int j=0;j<jLen;j++){
						Feature feat = ((Vector) layer).getFeature(j);
						if (feat.isSelected()) {
							// Ids are compared as strings. For example, touching selected A leaves
							// A unselected with no event, while touching B with A selected
							// unselects A, selects B and triggers "featureselected".
							if(feat.getId().compareTo(featureId)==0) unselected = true;
							feat.unselect();
						}
					}
				}
			}
		}
		// In the other two modes this stays false, so the feature is selected and the event is
		// triggered even if it was already selected.
		if (unselected == false) {
			feature.select();
			feature.getLayer()
					.getMap()
					.getEvents()
					.trigger(new Event(
							"featureselected", feature));
		}
	}

	public boolean getUnselectAllFeatures(){
		return this.unselectAllFeatures;
	}
	
	public boolean getUnselectAlreadySelected(){
		return this.unselectAlreadySelected;
	}
	
	
	@Override
	public boolean actionPerformed(Event e) {
		if (_active
				&& e.getType().compareTo("featuretouched") == 0
				&& e.getObject() != null) {
			Layer featureLayer = ((Feature) e.getObject())
					.getLayer();
			if (featureLayer != null && _layers.contains(featureLayer)) {
				_selectFeature((Feature) e.getObject());
			}
		}
		// Always returns false.
		return false;
	}

	@Override
	public void removeLayer(Layer layer) {
		// Unregisters only when a single layer remains, checked before super removes it.
		if (_layers.size() == 1 && layer.getMap() != null) {
			layer.getMap().getEvents().unregister(this, "featuretouched");
		}
		super.removeLayer(layer);
	}

}
