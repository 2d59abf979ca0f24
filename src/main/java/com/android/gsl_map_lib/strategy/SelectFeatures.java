/*
 * Toggle selection strategy: it registers for the map's "featuretouched" event when its first
 * layer is set, and each touch on a feature of one of its layers flips that feature's selection
 * and triggers "featureselected" or "featureunselected" on the feature's map. Other selected
 * features are left unchanged.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;

public class SelectFeatures extends Strategy{
	
	public SelectFeatures(){
	}
	
	public SelectFeatures(boolean autoActivate){
		_autoActivate = autoActivate;
	}

	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		// Registers only for the first layer, and only if it is a Vector layer already on a map.
		if (layer.getMap()!=null&&
				layer.getType().compareTo("Vector")==0&&
				_layers.size()==1) {
			layer.getMap().getEvents().register(this, "featuretouched");
		}
	}
	
	/**
	 * Each call triggers exactly one event, sent through the map of the feature's own layer.
	 */
	protected void _selectFeature(Feature feature) {
		if (feature.isSelected()) {
			feature.unselect();
			feature.getLayer()
					.getMap()
					.getEvents()
					.trigger(new Event("featureunselected", feature));
		} else {
			feature.select();
			feature.getLayer()
					.getMap()
					.getEvents()
					.trigger(new Event("featureselected", feature));
		}
	}
	
	
	@Override
	public boolean actionPerformed(Event e) {
		if (_active&&
			e.getType().compareTo("featuretouched")==0&&
				e.getObject()!=null) {
				Layer featureLayer=((Feature) e.getObject()).getLayer();
				if (featureLayer!=null&&
					_layers.contains(featureLayer)) {
						_selectFeature((Feature) e.getObject());
				}
		}
		// Always returns false.
		return false;
	}

	@Override
	public void removeLayer(Layer layer) {
		// Unregisters when a single layer remains, before super removes it.
		if(_layers.size()==1&&layer.getMap()!=null){
			layer.getMap().getEvents().unregister(this, "featuretouched");
		}
		super.removeLayer(layer);
	}
}
