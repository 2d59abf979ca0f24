package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * This is the abstract Base class for layer strategies.
 *
 */
public abstract class Strategy implements ActionListener {

	
	/** True if the strategy is active */
	protected boolean _active = false;
	/**
	 *  True if the strategy should set itself
	 *  to active/enabled when it is added to layer
	 */
	protected boolean _autoActivate = true;
	/** List of layers where this strategy works */
	protected ArrayList<Layer> _layers = new ArrayList<Layer>();
	
	/**
	 * Strategy Base Class
	 */
	public Strategy()
	{

	}
	
	/**
	 * Adds a layer and activates the strategy if auto-activation is on
	 * @param layer Layer where this strategy works
	 */
	public void setLayer(Layer layer)
	{
		// The same layer may be added twice. Activation happens only while inactive and
		// auto-activation is on.
		_layers.add(layer);
		
		if (!_active && _autoActivate)
		{
			this.activate();
		}
	}
	
	/**
	 * Removes a layer from the list of layers, deactivating the strategy when none is left
	 * @param layer Layer to remove
	 */
	public void removeLayer(Layer layer)
	{
		// Removes one occurrence only. An empty list deactivates even if the layer was never
		// present.
		_layers.remove(layer);
		
		if (_layers.size() == 0)
		{
			this.deactivate();
		}
	}
	
	/**
	 * Activates the strategy
	 */
	public void activate()
	{
		_active = true;
	}

	/**
	 * Deactivates the strategy
	 */
	public void deactivate()
	{
		_active = false;
	}
	
}
