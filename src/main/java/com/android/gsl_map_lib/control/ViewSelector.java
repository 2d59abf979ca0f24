package com.android.gsl_map_lib.control;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * The class provides services to create and manage the view selection
 * controls  provided by the user interface of the map
 * 
 * An instance of ViewSelector class can be one of the following types:
 * <ul>
 * <li>GOOGLE - for providing access to the GoogleMaps map service</li>
 * <li>NORMAL - for accessing the normal mode provided by the map</li>
 * </ul>
 */
public class ViewSelector extends Control {
	
	/**
	 * This control is a toggle
	 */
	protected boolean _isToggle = true;

	/**
	 * This control is not an excluder
	 */
	protected boolean _isExcluder = false;

	/**
	 * Field stores the type of the view to be activated.
	 */
	private String _viewType;
	/**
	 * Constructor method for this control. The method
	 * takes as input argument the type of the view to be activated.
	 * 
	 * @param viewType
	 */
	public ViewSelector(String viewType) {
		// viewType must not be null, or toString throws. Only "GOOGLE" and "NORMAL" are matched,
		// case-sensitively; any other value leaves the tools deactivated.
		_viewType = new String(viewType.toString());
	}
	
	/**
	 * This method stores inside its internal field the reference
	 * to the specified Map instance. This reference directly added 
	 * to the current instance represents the Map instance that is affected by 
	 * the view activation handled by this control.
	 * 
	 * @param map - a Map instance
	 */
	public void setMap(Map map) {
		super.setMap(map);
		/*
		 * if the google maps view is active and this control is 
		 * GOOGLE type then let's activate the tools related.
		 */
		if ((_viewType.compareTo("GOOGLE") == 0) && (_map != null) && (_map.googleMapsViewVisible())) {
			// Tools are active only when this control's view type matches the view currently
			// visible. Every other case, including an unknown type or no map, deactivates them.
			for (int i = 0, l = _tools.size(); i < l; i++)
				_tools.get(i).onControlActivate();
		} else if ((_viewType.compareTo("NORMAL") == 0) && (_map != null) && (_map.googleMapsViewVisible() == false)) {
			/*
			 * the normal view is visible and this control is NORMAL type,
			 * so let's activate the tools related.
			 */
			for (int i = 0, l = _tools.size(); i < l; i++)
				_tools.get(i).onControlActivate();
		} else {
			for (int i = 0, l = _tools.size(); i < l; i++)
				_tools.get(i).onControlDeactivate();
		}
		// add viewchanged listener to the map events
		ActionListener listener = new ActionListener() {
			public boolean actionPerformed(Event e) {
				if (e.getType().compareTo("viewchanged") == 0) {
					// When the view changes, this control's tools are deactivated if its view is
					// no longer the visible one. Activation never happens here, only in setMap,
					// addTool and activate.
					if ((_viewType.compareTo("GOOGLE") == 0) && (_map != null) && (_map.googleMapsViewVisible() == false)) {
						for (int i = 0, l = _tools.size(); i < l; i++)
							_tools.get(i).onControlDeactivate();		
					} else if ((_viewType.compareTo("NORMAL") == 0) && (_map != null) && (_map.googleMapsViewVisible())){
						for (int i = 0, l = _tools.size(); i < l; i++)
							_tools.get(i).onControlDeactivate();
					}
				} else if (e.getType().compareTo("continueviewchange") == 0) {
					// Only the control whose view type equals the event's object completes the
					// delayed switch. The object must be a non-null String, or compareTo throws.
					if (_viewType.compareTo((String)e.getObject()) == 0)
						_delayedViewChange();
				}
				return false;
			}		
		};
		getMap().getEvents().register(listener, "viewchanged");
		getMap().getEvents().register(listener, "continueviewchange");
	}

	/**
	 * This method connects the Tool instance passed as argument
	 * to this control instance, adding it to the list of the managed 
	 * tools and activating the specified tool if the view of this
	 * control is the visible one, deactivating it otherwise.
	 * 
	 * @param tool - the Tool instance to be added
	 */
	public void addTool(Tool tool) {
		super.addTool(tool);
		// Tools added later follow the same activation rule as in setMap.
		if ((_viewType.compareTo("GOOGLE") == 0) && (_map != null) && (_map.googleMapsViewVisible())) 
			tool.onControlActivate();
		else if ((_viewType.compareTo("NORMAL") == 0) && (_map != null) && (_map.googleMapsViewVisible() == false))
			tool.onControlActivate();
		else
			tool.onControlDeactivate();
	}

	public String getViewType() {
		return _viewType;
	}
	
	/**
	 * This method is a protected command method used to 
	 * transfer the view to the View type managed by the present control
	 */
	protected void _changeView() {
		/*
		 * first let's compare this control viewtype with the current containers status
		 */
		if (_map != null) {
			if ((_viewType.compareTo("GOOGLE") == 0) && (_map.googleMapsViewVisible() == false)) {
				// this is a google maps view
				if (_map.getOverlayedElements() == 0) {
					// changingview fires before any visibility change, and viewchanged only after
					// the Google view has been toggled. Listeners thus see the old state and then
					// the new one.
					getMap().getEvents().trigger(new Event("changingview"));
					if (_map.getMainPanel() != null)
						_map.getMainPanel().setVisibility(View.INVISIBLE);
					if (_map.getMainScreenCaptureView() != null)
						_map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);
					_map.getGoogleView().setVisibility(View.VISIBLE);
					getMap().getEvents().trigger(new Event("viewchanged", _viewType));
					// re-check the scale constraints for the new view
					getMap().checkScaleConstraints();
				} else {
					/*
					 * we have overlayed elements, so a delayed check must be triggered
					 */
					getMap().getEvents().trigger(new Event("delayedchangeview", _viewType));
				}
			} else if ((_viewType.compareTo("NORMAL") == 0) && (_map.googleMapsViewVisible())) {
				// this is a map based on bitmap tiles
				if (_map.getOverlayedElements() == 0) {
					getMap().getEvents().trigger(new Event("changingview"));		
					if (_map.getMainPanel() != null)
						_map.getMainPanel().setVisibility(View.VISIBLE);
					if (_map.getMainScreenCaptureView() != null) {
						_map.getMainScreenCaptureView().clearPanel();
						_map.getMainScreenCaptureView().setVisibility(View.VISIBLE);
					}
					_map.getGoogleView().setVisibility(View.INVISIBLE);
					getMap().getEvents().trigger(new Event("viewchanged", _viewType));
					// re-check the scale constraints for the new view
					getMap().checkScaleConstraints();
				} else {
					/*
					 * we have overlayed elements, so a delayed check must be triggered
					 */
					getMap().getEvents().trigger(new Event("delayedchangeview", _viewType));
				}
			}
		}
	}
	/**
	 * Performs the same switch as _changeView, but without the overlay check and without firing
	 * changingview. It is reached only from the continueviewchange listener.
	 */
	private void _delayedViewChange() {
		if (_map != null) {
			if ((_viewType.compareTo("GOOGLE") == 0) && (_map.googleMapsViewVisible() == false)) {
				// this is a google maps view
				if (_map.getMainPanel() != null)
					_map.getMainPanel().setVisibility(View.INVISIBLE);
				if (_map.getMainScreenCaptureView() != null)
					_map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);
				_map.getGoogleView().setVisibility(View.VISIBLE);
				getMap().getEvents().trigger(new Event("viewchanged", _viewType));
				// re-check the scale constraints for the new view
				getMap().checkScaleConstraints();
			} else if ((_viewType.compareTo("NORMAL") == 0) && (_map.googleMapsViewVisible())) {
				// this is a map based on bitmap tiles
				if (_map.getMainPanel() != null)
					_map.getMainPanel().setVisibility(View.VISIBLE);
				if (_map.getMainScreenCaptureView() != null) {
					_map.getMainScreenCaptureView().clearPanel();
					_map.getMainScreenCaptureView().setVisibility(View.VISIBLE);
				}
				_map.getGoogleView().setVisibility(View.INVISIBLE);
				getMap().getEvents().trigger(new Event("viewchanged", _viewType));
				// re-check the scale constraints for the new view
				getMap().checkScaleConstraints();
			}
		}
	}

	/**
	 * When the method is called, it results in activation of the current control and 
	 * of all the hosted Tool list instances. This invocation does not require parameters, but
	 * operates on the internal field
	 */
	public void activate() {
		// The guard stops repeated calls from switching the view and activating the tools again.
		// super.activate runs first, so isActivated is already true while _changeView fires its
		// events.
		if (isActivated() == false) {
			super.activate();
			_changeView();
			for (int i = 0, l = _tools.size(); i < l; i++)
				_tools.get(i).onControlActivate();
		}
	}
	
}
