package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Turns confirmed single taps on the map into point features in a Vector layer. In single-feature
 * mode the feature at index 0 is moved instead of a new one being added.
 */
public class DrawFeatures extends Control  {

	//
	// Properties
	//
	
	/**
	 * vectorLayer
	 * 
	 */
	protected Vector _vectorLayer = null;

	/**
	 * singleFeatureMode
	 * 
	 */
	protected boolean _singleFeatureMode = false;
	
	protected Marker _marker = null;

	protected Marker _selectedMarker = null;
	
	/**
	 * featureBitmapResource
	 */
	protected Integer _featureBitmapResource = null;
	
	/**
	 * featureBitmap
	 */
	protected Bitmap _featureBitmap = null;

	/**
	 * featureSelectedBitmapResource
	 */
	protected Integer _featureSelectedBitmapResource = null;
	
	/**
	 * _featureSelectedBitmap
	 */
	protected Bitmap _featureSelectedBitmap = null;

	protected Paint _featureDefaultStyle = null;

	protected Paint _featureBorderDefaultStyle = null;

	protected Paint _featureLabelDefaultStyle = null;

	protected NameValueList _featureAttributes = null;
	
	/**
	 * true: override the style of an existing point Feature with the control's marker or default styles
	 */
	protected boolean _overrideFeatureStyle = false;

	/**
	 * true: override the attributes of the Feature with the one provided in featureAttributes
	 */
	protected boolean _overrideFeatureAttributes = false;

	/**
	 * true: ignore events fired by clicking on already existing feature
	 */
	protected boolean _ignoreFeatureTaps = false;
	
	/**
	 * true: taps on the map draw features
	 */
	boolean _enabled = true;
	
	/**
	 * onMapClick
	 * 
	 */
	protected ActionListener _actionListener = new ActionListener(){
		@Override
		public boolean actionPerformed(Event e) {
			if (_enabled) {
				if (!ignoreFeatureTaps() || (e.getType().compareTo("featureclicked") != 0)) {
					// Only confirmed single taps draw. Any other event type, including
					// "featureclicked", falls through to return false.
					if (e.getType().compareTo("singletapconfirmed") == 0) {
						if ((_map == null) || (getLayer() == null)) {
							return false;
						}

						MotionEvent evto = null;
						// The event payload is used only when it is a MotionEvent; any other
						// payload draws nothing.
						if ((e.getObject() != null) && (e.getObject() instanceof MotionEvent)) {
							evto = (MotionEvent)e.getObject();
						}
					
						if(evto != null)
						{						
							// Tap position is truncated to whole pixels before conversion to map
							// coordinates.
							Coordinates coords = _map.getCoordFromPixel(new Pixel((int)evto.getX(), (int)evto.getY()), false);
							// "beforedrawfeature" carries the tap coordinates and fires before the
							// layer is changed.
							getMap().getEvents().trigger(new Event("beforedrawfeature", coords));
							if(getSingleFeatureMode())
							{
								// Index 0 moves the existing point feature. When the layer is
								// empty, 0 is out of range, so a new feature is added.
								drawFeature(0, coords);
								int drawn = (getLayer().getFeature(0).getGeometry() instanceof Point) ? 0 : getLayer().getNumFeatures()-1;
								if(getLayer().getFeature(drawn).getMapTip()!=null) 
									getLayer().getFeature(drawn).setMaptipCoordinates(coords, true);
							}
							else
							{
								// The current count is always out of range, so drawFeature
								// appends, and the new feature becomes the last one.
								drawFeature(getLayer().getNumFeatures(), coords);
								if(getLayer().getFeature(getLayer().getNumFeatures()-1).getMapTip()!=null) 
									getLayer().getFeature(getLayer().getNumFeatures()-1).setMaptipCoordinates(coords, true);
							}
							getMap().getEvents().trigger(new Event("afterdrawfeature", getLayer().getFeature(getLayer().getNumFeatures()-1)));
						}
					}
				}
			}
			// Always false, so the event is never consumed and other listeners still receive it.
			return false;
		}
	};
	
	//
	// Constructors
	//

	/**
	 * Constructor
	 */
	public DrawFeatures() {
		init();
	}
	
	/**
	 * Constructor
	 * 
	 * @param layer The layer where the features are drawn
	 */
	public DrawFeatures(Vector layer) {
		_vectorLayer = layer;
		init();
	}
	
	/**
	 * Constructor
	 * 
	 * @param layer The layer where the features are drawn
	 * 
	 * @param singleFeatureMode true to keep a single feature in the layer
	 */
	public DrawFeatures(Vector layer, boolean singleFeatureMode) {
		// init() resets _singleFeatureMode to false, so it must run before the field is taken from
		// the argument.
		init();
		_vectorLayer = layer;
		_singleFeatureMode = singleFeatureMode;
	}
	
	/**
	 * Constructor
	 * 
	 * @param layer The layer where the features are drawn
	 * 
	 * @param singleFeatureMode true to keep a single feature in the layer
	 * 
	 * @param resource Bitmap resource used as the feature marker
	 */
	public DrawFeatures(Vector layer, boolean singleFeatureMode, int resource) {
		init();
		_vectorLayer = layer;
		_singleFeatureMode = singleFeatureMode;
		setFeatureBitmapResource(resource);
	}
	
	/**
	 * Constructor
	 * 
	 * @param layer The layer where the features are drawn
	 * 
	 * @param singleFeatureMode true to keep a single feature in the layer
	 * 
	 * @param initiallyActivated Set it to true if the control must be enabled
	 * when it will be added to a map
	 */
	public DrawFeatures(Vector layer, boolean singleFeatureMode, boolean initiallyActivated) {
		super(initiallyActivated);
		init();
		_vectorLayer = layer;
		_singleFeatureMode = singleFeatureMode;
	}

	/**
	 * Constructor
	 * 
	 * @param initiallyActivated Set it to true if the control must be enabled
	 * when it will be added to a map
	 */
	public DrawFeatures(boolean initiallyActivated) {
		super(initiallyActivated);
		init();
	}
	
	/**
	 * Marks the control as a toggle that does not exclude other controls, and turns single-feature
	 * mode off.
	 */
	protected void init() {
		_isToggle = true;
		_isExcluder = false;
		_singleFeatureMode = false;	
	}

	
	//
	// Methods
	//

	/**
	 * Called when added in a map
	 */
	@Override
	public void setMap(Map map) {
		super.setMap(map);

		// Decoding needs the map's context, so a resource set before the map was attached is
		// decoded here.
		if (_featureBitmapResource != null) {
			if (_featureBitmap == null) {
				setFeatureBitmapResource(_featureBitmapResource);
			}
		}
	}
	
	/**
	 * Return true if the taps on a feature are ignored.  Else, false (default)
	 * 
	 * @return true if the taps are ignored, false if not (default)
	 */
	public boolean ignoreFeatureTaps() {
		return _ignoreFeatureTaps;
	}

	/**
	 * Called when the control is activated
	 */
	@Override
	public void activate() {
		// Read before super.activate() so the listeners are registered only on the first
		// activation and never twice.
		boolean alreadyActive = _active;
		if (_vectorLayer != null) {
			// The layer is shown while the control is active and hidden again in deactivate().
			_vectorLayer.setVisibility(true);
		}
		
		super.activate();
		
		if (!alreadyActive) {
			if (_map != null) {
				if (_map.getPanel() != null ) {
					getMap().getEvents().register(_actionListener, "singletapconfirmed");
					getMap().getEvents().register(_actionListener, "featureclicked");
				}				
			}
		}
	}
	
	/**
	 * Called when the control is deactivated
	 */
	@Override
	public void deactivate() {
		// Uses the same panel condition as activate(), which is the only place the listeners are
		// registered.
		if (_map != null) {
			if (_map.getPanel() != null) {
				getMap().getEvents().unregister(_actionListener, "singletapconfirmed");
				getMap().getEvents().unregister(_actionListener, "featureclicked");
			}
		}

		if(_vectorLayer!=null) {
			_vectorLayer.setVisibility(false);
		}
		super.deactivate();
	}

	public Vector getLayer() {
		return _vectorLayer;
	}

	public boolean getSingleFeatureMode() {
		return _singleFeatureMode;
	}

	public void drawFeature(int index, Coordinates coords)
	{
		if ((_vectorLayer == null) || (_map == null))
		{
			return;
		}
		
		Feature newFeature = null;
		// Any index outside [0, count) adds a new feature. For example, both -1 and count append.
		if ((index < 0) || (index >= _vectorLayer.getNumFeatures()))
		{
			newFeature = new Feature(new Point(coords.getX(), coords.getY(), _map.getProjection()));

			// A marker takes precedence over the Paint styles. Border and label styles apply only
			// together with a default fill style.
			Marker marker = getFeatureMarker();
			if (marker != null) {
				newFeature.setIconImage(marker);
				
				Marker selectedMarker = getFeatureSelectedMarker();
				if (selectedMarker != null) {
					newFeature.setSelectedIconImage(selectedMarker);
				}
			}
			else if (getFeatureDefaultStyle() != null) {
				newFeature.addStyle(getFeatureDefaultStyle());

				if (getFeatureBorderDefaultStyle() != null) {
					newFeature.addBorderStyle(getFeatureBorderDefaultStyle());
				}

				if (getFeatureLabelDefaultStyle() != null) {
					newFeature.setLabelStyle(getFeatureLabelDefaultStyle());
				}
			}

			_vectorLayer.addFeature(newFeature);
		}
		else {
			newFeature = _vectorLayer.getFeature(index);
			// Only point features are moved in place. An existing non-point feature at the index
			// is left alone, and a new point is appended instead.
			if (newFeature.getGeometry() instanceof Point)
			{
				// Move the existing point feature to the new coordinates
	            newFeature.setGeometry(new Point(coords.getX(), coords.getY(), _map.getProjection()));
				// Without the override flag, the moved point keeps its own icon and styles.
				if (getOverrideFeatureStyle()) {
					Marker marker = getFeatureMarker();
					if (marker != null) {
						newFeature.setIconImage(marker);

						Marker selectedMarker = getFeatureSelectedMarker();
						if (selectedMarker != null) {
							newFeature.setSelectedIconImage(selectedMarker);
						}
					}
					else if (getFeatureDefaultStyle() != null) {
						newFeature.addStyle(getFeatureDefaultStyle());

						if (getFeatureBorderDefaultStyle() != null) {
							newFeature.addBorderStyle(getFeatureBorderDefaultStyle());
						}

						if (getFeatureLabelDefaultStyle() != null) {
							newFeature.setLabelStyle(getFeatureLabelDefaultStyle());
						}
					}
		        }
			}
			else
			{
				newFeature = new Feature(new Point(coords.getX(), coords.getY(), _map.getProjection()));

				Marker marker = getFeatureMarker();
				if (marker != null) {
					newFeature.setIconImage(marker);
					
					Marker selectedMarker = getFeatureSelectedMarker();
					if (selectedMarker != null) {
						newFeature.setSelectedIconImage(selectedMarker);
					}
				}
				else if (getFeatureDefaultStyle() != null) {
					newFeature.addStyle(getFeatureDefaultStyle());

					if (getFeatureBorderDefaultStyle() != null) {
						newFeature.addBorderStyle(getFeatureBorderDefaultStyle());
					}

					if (getFeatureLabelDefaultStyle() != null) {
						newFeature.setLabelStyle(getFeatureLabelDefaultStyle());
					}
				}
				
				_vectorLayer.addFeature(newFeature);
			}
		}
		
		// Attributes are copied only when a list exists and the override flag is set. This applies
		// to both new and moved features.
		if (_featureAttributes != null) {
			if (_overrideFeatureAttributes) {
				int iLen = _featureAttributes.getSize();
				for (int i = 0; i < iLen; i++) {
					newFeature.setAttribute(_featureAttributes.getElement(i).getName(), _featureAttributes.getElement(i).getValue());
				}
			}
		}
		
		// One refresh after all changes to the feature.
		_vectorLayer.refresh();
	}
	
	public Coordinates getFeatureCoordinates()
	{
		if (_vectorLayer != null) {
			// Refers to the last feature. An empty layer gives index -1, which returns null.
			return getFeatureCoordinates(_vectorLayer.getNumFeatures()-1);
		}
		
		return null;
	}

	public Coordinates getFeatureCoordinates(int index)
	{
		if ((_vectorLayer == null) || (_map == null) || (index < 0) || (index >= _vectorLayer.getNumFeatures())) {
			return null;
		}
		
		Feature feature = _vectorLayer.getFeature(index);
		if (feature.getGeometry() instanceof Point) {
			// A point's bounds collapse to the point itself, so the min corner is its location.
			return new Coordinates(feature.getGeometry().getBounds().getMinX(), feature.getGeometry().getBounds().getMinY(), _map.getProjection());
		}

		return null;
	}

	
	public void clearAllFeatures()
	{
		if ((_vectorLayer == null) || (_map == null))
		{
			return;
		}

		_vectorLayer.removeAllFeatures();
	}

	public void setFeatureBitmapResource(int resource) {
		_featureBitmapResource = resource;

		// Without a map only the resource id is stored; setMap() decodes it later.
		if (_map == null) {
			return;
		}
		
		// The previous bitmap is recycled before it is replaced, unless a marker built from it
		// may still be drawn by features.
		if(_featureBitmap != null && _marker == null) {
			_featureBitmap.recycle();
		}
		_marker = null;
		_featureBitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), resource);
	}
	
	public Marker getFeatureMarker() {
		if (_map == null) {
			return null;
		}

		// The marker is built once from the decoded bitmap and then cached. It stays null until a
		// bitmap exists, and is always null without a map.
		if (_marker == null) {
			if (_featureBitmap != null) {
				_marker = new Marker(_featureBitmap);
			}
		}
		
		return _marker;
	}
	
	public Marker getFeatureSelectedMarker() {
		if (_map == null) {
			return null;
		}

		if (_selectedMarker == null) {
			if (_featureSelectedBitmap != null) {
				_selectedMarker = new Marker(_featureSelectedBitmap);
			}
		}
		
		return _selectedMarker;
	}
	
	public Paint getFeatureDefaultStyle() {
		return _featureDefaultStyle;
	}

	public Paint getFeatureBorderDefaultStyle() {
		return _featureBorderDefaultStyle;
	}

	public Paint getFeatureLabelDefaultStyle() {
		return _featureLabelDefaultStyle;
	}

	public NameValueList getFeatureAttributes() {
		return _featureAttributes;
	}

	public boolean getOverrideFeatureStyle() {
		return _overrideFeatureStyle;
	}
	
	public boolean getOverrideFeatureAttributes() {
		return _overrideFeatureAttributes;
	}
	
	@Override
	public void destroy() {
		super.destroy();

		_marker = null;

		if (_featureBitmap != null) {
			_featureBitmap.recycle();
		}

		_selectedMarker = null;

		if (_featureSelectedBitmap != null) {
			_featureSelectedBitmap.recycle();
		}

		clearAllFeatures();
		
		_featureDefaultStyle = null;
	}
	
}
