package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

/**
 * Methods for the rendering of Features.
 * <p>
 * A FeatureTypeGraphicConf instance is a set of rules defining
 * how the Features of a FeatureType should be drawn on the map:
 * resources, geometry/border/label styles (plain, per scale and per zoom level),
 * resource positions, maptip settings, segment drawing and touch settings.
 */
public class FeatureTypeGraphicConf
{
	// resource
	protected Integer _resource = null;
	// selected resource
	protected Integer _selectedResource = null;

	// geometry style
	protected Paint _style = null;
	// geometry selected style
	protected Paint _selectedStyle = null;
	
	// border style
	protected Paint _borderStyle = null;
	// border selected style
	protected Paint _borderSelectedStyle = null;
	
	// label style
	protected Paint _labelStyle = null;
	// label selected style
	protected Paint _labelSelectedStyle = null;
	
	// label safe margin: collision threshold between label texts
	protected Integer _labelSafeMargin = null;
	
	// styles per general scale
	protected NameValueList _stylePerScaleList = null;
	// selected styles per general scale
	protected NameValueList _selectedStylePerScaleList = null;
	// border styles per general scale
	protected NameValueList _borderStylePerScaleList = null;
	// border selected styles per general scale
	protected NameValueList _selectedBorderStylePerScaleList = null;
	// label styles per general scale
	protected NameValueList _labelStylePerScaleList = null;
	// selected labels styles per general scale
	protected NameValueList _selectedLabelStylePerScaleList = null;

	
	// styles per zoom level
	protected NameValueList _stylePerZoomLevelList = null;
	// selected styles per zoom level
	protected NameValueList _selectedStylePerZoomLevelList = null;
	
	// border styles per zoom level
	protected NameValueList _borderStylePerZoomLevelList = null;
	// border selected styles per zoom level
	protected NameValueList _selectedBorderStylePerZoomLevelList = null;
	
	// label styles per zoom Level
	protected NameValueList _labelStylePerZoomLevelList = null;
	// selected labels styles per zoom Level
	protected NameValueList _selectedLabelStylePerZoomLevelList = null;

	
		
	// resource position
	protected String _resourcePosition = null;
	// resource pixel position
	protected Pixel _resourcePixelPosition = null;
	// selected resource position
	protected String _selectedResourcePosition = null;
	// selected resource pixel position
	protected Pixel _selectedResourcePixelPosition = null;

	
	// maptip content
	protected View _mapTipContent = null;
	// maptip offset
	protected Integer[] _mapTipOffsetValues = null;
	// maptip options
	protected Boolean[] _mapTipOptionValues = null;		//[mapTipOnTop, mapTipCloseOnClick, mapTipCloseOnMapClick, mapTipExclusive, mapTipAdjustToGeometry] 
	
	// draw per segment the geometry
	protected Geometry.GeometrySegmentStyle drawGeometryStyle = null;
	// flag to force segments drawing
	protected Boolean drawGeometrySegments = null;
	
	
	// touching tolerance
	protected Integer touchingTolerance = null;

	// touch conflict priority
	protected Feature.TouchPriority _touchPriority = null;
	
	// maptip location respect geometry
	protected Feature.MaptipPositioning _maptipPositioningMode = null;
	
	/**
	 * The only field every constructor sets; all other settings stay null unless a constructor
	 * argument or setter supplies them.
	 */
	protected String _typeName;


	/**
	 * Constructor of the FeatureTypeGraphicConf class.
	 *
	 * @param {String} typeName name of the feature type
	 */
	public FeatureTypeGraphicConf(String typeName)
	{
		this._typeName = typeName;
	}
	
	/**
	 * Null style arguments are skipped, so the matching field keeps its null default and means "no
	 * style configured".
	 */
	public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle)
	{
		this._typeName = typeName;

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
	}

	public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		this._typeName = typeName;

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
		
		
		if (borderStyle != null)
			this._borderStyle = borderStyle;
		
		if (borderSelectedStyle != null)
			this._borderSelectedStyle = borderSelectedStyle;
	}
	
	/**
	 * Resource constructors with no explicit position default the position to "BOTTOM", but only
	 * for a resource that is non-null. A null resource leaves both the resource and its position
	 * null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource)
	{
		this._typeName = typeName;
		if (resource != null)
		{
			this._resource = resource;

			// default position
			this._resourcePosition = "BOTTOM";
		}

		if (selectedResource != null)
		{
			this._selectedResource = selectedResource;

			// default position
			this._selectedResourcePosition = "BOTTOM";
		}
	}

	/**
	 * Same resource and "BOTTOM" position rule as the resource-only constructor, plus the geometry
	 * styles. Null styles are left unset.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle)
	{
		this._typeName = typeName;

		if (resource != null)
		{
			this._resource = resource;

			// default position
			this._resourcePosition = "BOTTOM";
		}

		if (selectedResource != null)
		{
			this._selectedResource = selectedResource;

			// default position
			this._selectedResourcePosition = "BOTTOM";
		}

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
	}
	
	/**
	 * Same resource and "BOTTOM" position rule, plus geometry and border styles. Any null argument
	 * is left unset.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		this._typeName = typeName;

		if (resource != null)
		{
			this._resource = resource;

			// default position
			this._resourcePosition = "BOTTOM";
		}

		if (selectedResource != null)
		{
			this._selectedResource = selectedResource;

			// default position
			this._selectedResourcePosition = "BOTTOM";
		}

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
		
		
		if (borderStyle != null)
			this._borderStyle = borderStyle;
		
		if (borderSelectedStyle != null)
			this._borderSelectedStyle = borderSelectedStyle;
	}
	
	
	/**
	 * Pixel-position constructors set only the pixel positions. The string positions stay null
	 * here, with no "BOTTOM" default, so callers must check both kinds of position.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePosition, Pixel selectedResourcePosition)
	{
		this._typeName = typeName;

		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePixelPosition = resourcePosition;

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePixelPosition = selectedResourcePosition;
	}
	
	/**
	 * Pixel-position variant with geometry styles. String positions stay null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePosition, Pixel selectedResourcePosition, Paint style, Paint selectedStyle)
	{
		this._typeName = typeName;

		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePixelPosition = resourcePosition;

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePixelPosition = selectedResourcePosition;

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
	}
	
	/**
	 * Pixel-position variant with geometry and border styles. String positions stay null.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePosition, Pixel selectedResourcePosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		this._typeName = typeName;

		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePixelPosition = resourcePosition;

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePixelPosition = selectedResourcePosition;

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
		
		
		if (borderStyle != null)
			this._borderStyle = borderStyle;
		
		if (borderSelectedStyle != null)
			this._borderSelectedStyle = borderSelectedStyle;
	}
	
	/**
	 * String-position constructors always set both string positions. A null position becomes
	 * "BOTTOM" even when the matching resource is null, unlike the resource-only constructors.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition)
	{
		this._typeName = typeName;
		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePosition = resourcePosition;
		else
			this._resourcePosition = "BOTTOM";

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePosition = selectedResourcePosition;
		else
			this._selectedResourcePosition = "BOTTOM";
	}
	
	/**
	 * Same "BOTTOM" fallback for null string positions, plus geometry styles.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition, Paint style, Paint selectedStyle)
	{
		this._typeName = typeName;
		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePosition = resourcePosition;
		else
			this._resourcePosition = "BOTTOM";

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePosition = selectedResourcePosition;
		else
			this._selectedResourcePosition = "BOTTOM";

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
	}
	
	/**
	 * Same "BOTTOM" fallback for null string positions, plus geometry and border styles.
	 */
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
	{
		this._typeName = typeName;
		if (resource != null)
			this._resource = resource;
		
		if (resourcePosition != null)
			this._resourcePosition = resourcePosition;
		else
			this._resourcePosition = "BOTTOM";

		if (selectedResource != null)
			this._selectedResource = selectedResource;
		
		if (selectedResourcePosition != null)
			this._selectedResourcePosition = selectedResourcePosition;
		else
			this._selectedResourcePosition = "BOTTOM";

		if (style != null)
			this._style = style;
		
		if (selectedStyle != null)
			this._selectedStyle = selectedStyle;
		
		
		if (borderStyle != null)
			this._borderStyle = borderStyle;
		
		if (borderSelectedStyle != null)
			this._borderSelectedStyle = borderSelectedStyle;
	}
	
	/**
	 * Setters assign directly, so passing null clears a style set earlier.
	 */
	public void setStyle(Paint style) { this._style = style; }
	public void setSelectedStyle(Paint selectedStyle) { this._selectedStyle = selectedStyle; }
	
	public void setBorderStyle(Paint style) { this._borderStyle = style; }
	public void setSelectedBorderStyle(Paint selectedStyle) { this._borderSelectedStyle = selectedStyle; }
	
	
	/**
	 * Method: getLabelTextSafeMargin
	 * returns a Integer with pixel with to avoid collision with texts
	 */
	public Integer getLabelTextSafeMargin()	{ return this._labelSafeMargin; }


	/**
	 * Method: getTypeName
	 * getter method.
	 */
	public String getTypeName()
	{
		return _typeName;
	}
	
	/**
	 * Method: getResource
	 * getter method.
	 */
	public Integer getResource()
	{
		return _resource;
	}
	
	/**
	 * Method: getSelectedResource
	 * getter method.
	 */
	public Integer getSelectedResource()
	{
		return _selectedResource;
	}
	
	/**
	 * Method: getStyle
	 * getter method.
	 */
	public Paint getStyle()
	{
		return _style;
	}
	
	/**
	 * Method: getSelectedStyle
	 * getter method.
	 */
	public Paint getSelectedStyle()
	{
		return _selectedStyle;
	}
	
	/**
	 * Method: getBorderStyle
	 * getter method.
	 */
	public Paint getBorderStyle()
	{
		return _borderStyle;
	}
	
	/**
	 * Method: getSelectedBorderStyle
	 * getter method.
	 */
	public Paint getSelectedBorderStyle()
	{
		return _borderSelectedStyle;
	}
	
	/**
	 * Method: getLabelStyle
	 * getter method.
	 */
	public Paint getLabelStyle()
	{
		return _labelStyle;
	}
	
	/**
	 * Method: getSelectedLabelStyle
	 * getter method.
	 */
	public Paint getSelectedLabelStyle()
	{
		return _labelSelectedStyle;
	}
	
	/**
	 * Method: getResourcePosition
	 * getter method.
	 */
	public String getResourcePosition()
	{
		// Null when the configuration was built without a resource or with pixel positions.
		return _resourcePosition;
	}
	
	/**
	 * Method: getSelectedResourcePosition
	 * getter method.
	 */
	public String getSelectedResourcePosition()
	{
		return _selectedResourcePosition;
	}
	
	/**
	 * Method: getResourcePixelPosition
	 * getter method.
	 */
	public Pixel getResourcePixelPosition()
	{
		// Null unless a Pixel-position constructor received a non-null position.
		return _resourcePixelPosition;
	}
	
	/**
	 * Method: getSelectedResourcePixelPosition
	 * getter method.
	 */
	public Pixel getSelectedResourcePixelPosition()
	{
		return _selectedResourcePixelPosition;
	}
	
	
	/***********MapTip Management***********/
	/**
	 * Method: getMapTipContent
	 * getter method.
	 */
	public View getMapTipContent()
	{
		return _mapTipContent;
	}
	
	
	/**
	 * Method: setMapTipContent
	 * setter method.
	 * @param {View} v view containing the feature maptip to be displayed
	 * @param {boolean} drawOnTop draw the maptip view on top
	 * @param {boolean} closeOnClick close maptip when user clicks on it
	 * @param {boolean} closeOnMapClick close maptip when user clicks on map
	 * @param {boolean} exclusive maptip exclusive (not more than one at a time in the map)
 	 * @param {boolean} adjustToGeometry adjust maptip to the geometry
	 */
	public void setMapTipContent(View v, boolean drawOnTop, boolean closeOnClick, boolean closeOnMapClick, boolean exclusive, boolean adjustToGeometry)
	{
		// The view reference is stored as given and returned by getMapTipContent.
		this._mapTipContent = v;
		
		// Each call builds a new five-entry array, replacing all earlier options at once.
		this._mapTipOptionValues = new Boolean[5];
		
		// Index order must match the order documented on _mapTipOptionValues, because readers pick
		// options by position.
		this._mapTipOptionValues[0] = drawOnTop;
		this._mapTipOptionValues[1] = closeOnClick;
		this._mapTipOptionValues[2] = closeOnMapClick;
		this._mapTipOptionValues[3] = exclusive;
		this._mapTipOptionValues[4] = adjustToGeometry;
	}

	
	/**
	 * Method: getMapTipOffset
	 * getter method.
	 */
	public Integer[] getMapTipOffset()
	{
		// Returns the stored array itself, so a caller writing into it changes this configuration.
		// May be null.
		return _mapTipOffsetValues;
	}
	
	/**
	 * Method: getMapTipOptions
	 * getter method.
	 */
	public Boolean[] getMapTipOptions()
	{
		// Null until setMapTipContent is called. Otherwise it is the stored five-element array,
		// shared with the caller.
		return _mapTipOptionValues;
	}
	
	
	/**
	 * Method: setDrawGeometrySegments
	 * setter method.
	 * @param {boolean} value
	 */
	public void setDrawGeometrySegments(boolean value)
	{
		// Stored boxed so that null from the getter can mean "never set", as distinct from false.
		this.drawGeometrySegments = value;
	}
	

	/**
	 * Method: getDrawGeometrySegments
	 * getter method.
	 */
	public Boolean getDrawGeometrySegments()
	{
		// Null when setDrawGeometrySegments has not been called.
		return this.drawGeometrySegments;
	}
	
	
	/**
	 * Method: getDrawGeometryStyle
	 * getter method.
	 */
	public Geometry.GeometrySegmentStyle getDrawGeometryStyle()
	{
		return this.drawGeometryStyle;
	}
	
	
	/**
	 * Method: getStylePerScaleList
	 * getter method.
	 */
	public NameValueList getStylePerScaleList()
	{
		// The per-scale and per-zoom-level getters return the stored lists directly. Each is null
		// when that kind of style was not configured.
		return _stylePerScaleList;
	}
	
	/**
	 * Method: getSelectedStylePerScaleList
	 * getter method.
	 */
	public NameValueList getSelectedStylePerScaleList()
	{
		return _selectedStylePerScaleList;
	}
	
	/**
	 * Method: getBorderStylePerScaleList
	 * getter method.
	 */
	public NameValueList getBorderStylePerScaleList()
	{
		return _borderStylePerScaleList;
	}
	
	/**
	 * Method: getSelectedBorderStylePerScaleList
	 * getter method.
	 */
	public NameValueList getSelectedBorderStylePerScaleList()
	{
		return _selectedBorderStylePerScaleList;
	}
	
	/**
	 * Method: getLabelStylePerScaleList
	 * getter method.
	 */
	public NameValueList getLabelStylePerScaleList()
	{
		return _labelStylePerScaleList;
	}
	
	/**
	 * Method: getSelectedLabelStylePerScaleList
	 * getter method.
	 */
	public NameValueList getSelectedLabelStylePerScaleList()
	{
		return _selectedLabelStylePerScaleList;
	}

	/**
	 * Method: getStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getStylePerZoomLevelList()
	{
		return _stylePerZoomLevelList;
	}

	/**
	 * Method: getSelectedStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getSelectedStylePerZoomLevelList()
	{
		return _selectedStylePerZoomLevelList;
	}
	
	/**
	 * Method: getBorderStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getBorderStylePerZoomLevelList()
	{
		return _borderStylePerZoomLevelList;
	}

	/**
	 * Method: getSelectedBorderStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getSelectedBorderStylePerZoomLevelList()
	{
		return _selectedBorderStylePerZoomLevelList;
	}
	
	/**
	 * Method: getLabelStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getLabelStylePerZoomLevelList()
	{
		return _labelStylePerZoomLevelList;
	}

	/**
	 * Method: getSelectedLabelStylePerZoomLevelList
	 * getter method.
	 */
	public NameValueList getSelectedLabelStylePerZoomLevelList()
	{
		return _selectedLabelStylePerZoomLevelList;
	}


	/**
	 * Method: setTouchingTolerance
	 * setter method.
	 * @param {Integer} value.
	 */
	public void setTouchingTolerance(Integer value)
	{
		// Stored as given. Null is accepted and leaves the tolerance unset again.
		this.touchingTolerance = value;
	}
	
	
	/**
	 * Method: getTouchingTolerance
	 * getter method.
	 */
	public Integer getTouchingTolerance()
	{
		// Null when no tolerance has been set.
		return this.touchingTolerance;
	}
	
	
	/**
	 * Method: setTouchPriority
	 * setter method.
	 * @param {Feature.TouchPriority} priority.
	 * No further checks are done on the value.
	 */
	public void setTouchPriority(Feature.TouchPriority priority)
	{
		this._touchPriority = priority;
	}
	
	
	/**
	 * Method: getTouchPriority
	 * getter method.
	 */
	public Feature.TouchPriority getTouchPriority()
	{
		// Null until setTouchPriority is called.
		return this._touchPriority;
	}
	
	
	/**
	 * Method: getMaptipPositioningMode
	 * getter method.
	 */
	public Feature.MaptipPositioning getMaptipPositioningMode()
	{
		// Null unless assigned.
		return _maptipPositioningMode;
	}
}
