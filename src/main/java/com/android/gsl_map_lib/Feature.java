package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A map feature: one geometry with its attributes, fill and border styles, optional unselected and
 * selected markers, a label and a maptip. Once assigned to a map it listens to touches on the map
 * panel and on the Google overlay panel, and reacts to map events through two action handlers.
 */
public class Feature implements View.OnTouchListener {
	/**
	 * The maptip positioning modes enum.<br>
	 * The possible values are:
	 * - ONTOUCH : the maptip will be showed in the last feature point touched position.
	 * - CENTER : the maptip will be showed in the position specified by the maptip coordinates,
	 * if they are defined, or in the center of the feature bounds, in other case.<br>
	 * This value is the default one if it is not specified.
	 */
	public enum MaptipPositioning {
		/**
		 * Applies only to features without an icon marker. Line geometries always use the touch
		 * position.
		 */
		ONTOUCH,
		CENTER,
	}
	/**
	 * The features events touch priority enumerate.<br>
	 * The possible values are:
	 * - HIGH : the feature is added at the end of the panel touch listeners.
	 * - LOW : the feature is added at the start of the panel touch listeners.
	 * - NONE : no specific priority.
	 */
	public enum TouchPriority {
		/**
		 * Only LOW changes the insertion point, to index 0. HIGH, NONE and a null priority all
		 * append.
		 */
		HIGH,
		LOW,
		NONE,
	}
	/**
	 * Feature identifier.
	 */
	protected String _id;
	/**
	 * Feature geometry.
	 */
	protected Geometry _geometry;
	/**
	 * Marker for drawing the feature geometry as an icon when unselected feature.
	 */
	protected Marker _iconMarker = null;
	/**
	 * Marker for drawing the feature geometry as an icon when selected feature.
	 */
	protected Marker _selectedIconMarker = null;
	/**
	 * Feature selection state. Default: "false".
	 */
	protected boolean _selected = false;
	/**
	 * Feature selection property. Default: "true".
	 */
	protected boolean _selectable = true;
	/**
	 * Feature attributes list.
	 */
	protected NameValueList _attributes = new NameValueList();
	/**
	 * Feature style list. If no style is specified, the feature is drawn using the default style.
	 */
	protected ArrayList<Paint> _styleList = new ArrayList<Paint>();
	/**
	 * Selected unselected style index.
	 */
	protected int _selectedStyle = -1;
	/**
	 * Selected selected style index.
	 */
	protected int _selectedStyleWhenSelected = -1;
	/**
	 * Feature layer.
	 */
	protected Vector _layer;
	/**
	 * Default paint style. It is used when feature does not have any style.
	 */
	protected Paint _defaultStyle = new Paint();
	/**
	 * Feature bounds.
	 */
	protected Extent _bounds = null;
	/**
	 * Visibility.
	 */
	protected boolean _visibility = true;
	/**
	 * Enable feature to navigation.
	 */
	protected boolean _navigable = true;
	/**
	 * Control feature touch events for selection.
	 */
	protected boolean _touchable = false;
	/**
	 * Maptip to content the feature info.
	 */
	protected View _mapTipContent = null;
	/**
	 * Maptip object to show the feature info.
	 */
	protected MapTip _mapTip = null;
	/**
	 * Properties to move the anchor point of the maptip (left, top, right, bottom).
	 */
	protected Integer[] _mapTipOffset = null;
	/**
	 * Maptip options for build maptip for the feature.
	 */
	protected Boolean[] _mapTipOptions = null;
	protected boolean _pointerMoved = false;
	/**
	 * Indicate is a feature has consume a touch event or not. If it has not consume the event, next features (where is touching the pointer) will receive it.
	 */
	protected boolean consumeTouchEvent = true;
	/**
	 * Set by onTouch on a tapped ACTION_UP and reset by the tap handler once the tap is confirmed.
	 */
	protected boolean singleTapped = false;
	/**
	 * Control if it will discriminates by geometry on touch feature events.<br>
	 * If It is "false", a fast intersect BBOX test is performed.<br>
	 * This property is filled by the value corresponding to map auxiliar property with the same name.
	 * @see discriminateByGeometryOnDraw
	 */
	protected boolean discriminateByGeometryOnTouch = false;
	/**
	 * Control if it will discriminates by geometry on drawing feature events.<br>
	 * If It is "false", a fast intersect BBOX test is performed.<br>
	 * This property is filled by the value corresponding to map auxiliar property with the same name.
	 * @see discriminateByGeometryOnTouch
	 */
	protected boolean discriminateByGeometryOnDraw = false;
	/**
	 * Indicates feature drawn status (last drawn feature instance in view).<br>
	 * Note that it can not coincide with the visibility feature property.
	 * @see visibility
	 */
	protected boolean drawn = false;
	/**
	 * Recicle markers on delete feature.<br>
	 * Default value is "true".
	 */
	protected boolean _recicleMarkerBitmapOnDelete = true;
	/**
	 * Tolerance in pixels for point touching detection.<br>
	 * Default: "0".
	 */
	protected int _touchingTolerance = 0;
	/**
	 * Indicate if it must to center the maptip on the middle point of the geometry or not.<br>
	 * If no middle point is available, the centroid is used, and else the first vertex.
	 * In other case, the maptip will be centered on the first geometry vertex.
	 */
	protected boolean centerMaptipOnMiddlePoint = false;
	protected Pixel _touchedPoint = null;
	/**
	 * Both values are null when no touch is stored. isPixelTouched requires both.
	 */
	protected Integer _touchedPixelX = null;
	protected Integer _touchedPixelY = null;
	/**
	 * Indicate if the touched point should be projected on the feature geometry or not when showing the maptip.
	 */
	protected boolean _projectTouchedPointToGeometry = false;
	/**
	 * Apply the touching tolerance to the marker image bounds when checking marker touches.<br>
	 * Default: "false".
	 */
	protected boolean _useMarkerTouchingTolerace = false;
	/**
	 * Feature touch events priority.<br>
	 * The default value is set to <b>null</b>, meaning HIGH priority.
	 */
	protected TouchPriority _touchPriority = null;
	// Feature label attributes.
	protected String _label = null;
	// Feature label show status.
	protected boolean _showLabel = false;
	protected Paint _labelDefaultStyle = new Paint();
	protected Paint _labelStyle = null;
	protected Paint _labelSelectedStyle = null;
	protected Coordinates _labelPosition = null;
	protected Pixel _labelPixelPosition = null;
	/**
	 * Screen pixel of the text's left end and baseline. Null means it must be recomputed from
	 * _labelPosition.
	 */
	protected Integer _labelPixelPositionX = null;
	protected Integer _labelPixelPositionY = null;
	/**
	 * Pivot pixel for the label rotation. It is set only for area geometries.
	 */
	protected Integer _labelRotationPixelPositionX = null;
	protected Integer _labelRotationPixelPositionY = null;
	/**
	 * Added to the baseline y when the text is drawn.
	 */
	protected int _mLabelOffsetY = 0;
	/**
	 * Rotation in degrees. Null means not yet computed, and 0 means drawn unrotated.
	 */
	protected Float _labelOrientation = null;
	// Screen pixel margin added around the label when checking whether it fits into the geometry.
	protected int _labelSafeMargin = 0;
	/**
	 * A border size above 0 draws a stroke pass in this color below the text.
	 */
	protected int mLabelBorderColor = Color.WHITE;
	protected float mLabelBorderSize = 5;
	// Init Geometry borders.
	// Draw geometry border flag (for polygon or linestrings).
	protected boolean _drawBorder = false;
	// Feature Geometry border style list.
	protected ArrayList<Paint> _borderStyleList = new ArrayList<Paint>();
	/**
	 * Default border paint style.
	 */
	protected Paint _defaultBorderStyle = new Paint();
	// Selected Geometry border style.
	protected int _borderSelectedStyle = -1;
	// Selected Geometry border style when it is selected.
	protected int _borderSelectedStyleWhenSelected = -1;
	// Special per-scale styles.
	protected NameValueList _stylePerScaleList = null;
	protected NameValueList _selectedStylePerScaleList = null;
	protected NameValueList _borderStylePerScaleList = null;
	protected NameValueList _selectedBorderStylePerScaleList = null;
	protected NameValueList _labelStylePerScaleList = null;
	protected NameValueList _selectedLabelStylePerScaleList = null;
	/**
	 * Index of the active element in the matching list. It is null while that list is null.
	 */
	protected Integer _stylePerScaleActive = null;
	protected Integer _selectedStylePerScaleActive = null;
	protected Integer _borderStylePerScaleActive = null;
	protected Integer _selectedBorderStylePerScaleActive = null;
	protected Integer _labelStylePerScaleActive = null;
	protected Integer _selectedLabelStylePerScaleActive = null;
	// Special per-zoom level styles.
	protected NameValueList _stylePerZoomLevelList = null;
	protected NameValueList _selectedStylePerZoomLevelList = null;
	protected NameValueList _borderStylePerZoomLevelList = null;
	protected NameValueList _selectedBorderStylePerZoomLevelList = null;
	protected NameValueList _labelStylePerZoomLevelList = null;
	protected NameValueList _selectedLabelStylePerZoomLevelList = null;
	protected Integer _stylePerZoomLevelActive = null;
	protected Integer _selectedStylePerZoomLevelActive = null;
	protected Integer _borderStylePerZoomLevelActive = null;
	protected Integer _selectedBorderStylePerZoomLevelActive = null;
	protected Integer _labelStylePerZoomLevelActive = null;
	protected Integer _selectedLabelStylePerZoomLevelActive = null;
	// Maptip coordinates for touch positioning.
	protected Coordinates _maptipCoordinates = null;
	/**
	 * Maptip positioning mode.<br>
	 * The possible values are: ONTOUCH, CENTER.<br>
	 * 
	 * ONTOUCH: the maptip will be showed in the last feature point touched position.
	 * CENTER: the maptip will be showed in the position specified by the maptip coordinates,
	 * if they are defined, or in the center of the feature bounds, in other case.<br>
	 */
	protected MaptipPositioning _maptipPositioningMode = MaptipPositioning.CENTER;

	public Feature(Geometry geom) {
		// The id is a random integer from 0 to 9999999 with no uniqueness check. Example: 0.4213
		// gives "feature_4213000".
		_id = "feature_" + (int) (Math.random()*10000000.0f);
		_geometry = geom;
		init();
	}

	public Feature(Geometry geom, NameValueList attributes) {
		_id = "feature_" + (int) (Math.random()*10000000.0f);
		_geometry = geom;
		_attributes = attributes;
		init();
	}

	public Feature(String id, Geometry geom) {
		_id = id;
		_geometry = geom;
		init();
	}

	public Feature(String id, Geometry geom, NameValueList attributes) {
		_id = id;
		_geometry = geom;
		_attributes = attributes;
		init();
	}

	/**
	 * Feature initialization/re-initialization.
	 * Creates default feature style.
	 */
	protected void init() {
		_createDefaultStyle();
	}
	/**
	 * Sets "discriminateByGeometryOnTouch" property value.
	 * @param value
	 */
	protected void setDiscriminateByGeometryOnTouch(boolean value) {
		discriminateByGeometryOnTouch = value;
	}
	/**
	 * Sets "discriminateByGeometryOnDraw" property value.
	 * @param value
	 */
	protected void setDiscriminateByGeometryOnDraw(boolean value) {
		discriminateByGeometryOnDraw = value;
	}

	protected void _createDefaultStyle() {
		_defaultStyle.setAntiAlias(true);
		_defaultStyle.setColor(0xFF424242);
		_defaultBorderStyle.setAntiAlias(true);
		_defaultBorderStyle.setColor(0xFF424242);
		_labelDefaultStyle.setAntiAlias(true);
		_labelDefaultStyle.setColor(0xFF424242);
		_labelDefaultStyle.setStyle(Paint.Style.FILL);
		_labelDefaultStyle.setTextSize(20);
	}

	/**
	 * _selectedStyle is saved and restored because addStyle sets it to 0 when the list goes from
	 * empty to one entry. Without the restore, a feature with no styles would draw its unselected
	 * state with the green paint instead of _defaultStyle.
	 */
	protected void _createStyleWhenSelected() {
		// Save current selected style.
		int selectedStyle = _selectedStyle;
		// Create default "selected" style.
		Paint defaultSelectedStyle = new Paint();
		defaultSelectedStyle.setAntiAlias(true);
		defaultSelectedStyle.setColor(Color.GREEN);
		defaultSelectedStyle.setStrokeWidth(5);
		// Add "style when selected" to style list.
		addStyle(defaultSelectedStyle);
		// The green paint is always appended last. With two user styles already present it lands
		// at index 2.
		_selectedStyleWhenSelected = _styleList.size()-1;
		// Recover selected style.
		_selectedStyle = selectedStyle;
		// Save current selected border style.
		int borderSelectedStyle = _borderSelectedStyle; 
		// Create default border "selected" style.
		Paint defaultBorderSelectedStyle = new Paint(defaultSelectedStyle);
		// Add "border style when selected" to borderStyle list.
		addBorderStyle(defaultBorderSelectedStyle);
		// addBorderStyle stores a STROKE copy, so the border variant is green, width 5, stroke
		// only. _borderSelectedStyle is restored for the same reason as the fill index.
		_borderSelectedStyleWhenSelected = _borderStyleList.size()-1;
		// Recover selected border style.
		_borderSelectedStyle = borderSelectedStyle;
	}


	/**
	* Returns the feature identifier.
	* @return String
	*/
	public String getId() {
		return _id;
	}

	public void setId(String value) {
		_id = value;
	}

	/**
	* Returns the geometry of current feature.
	* @return Geometry
	*/
	public Geometry getGeometry() {
		return _geometry;
	}

	/**
	* Sets the geometry of current feature.
	* @param geom
	* The input geometry.
	 */
	public void setGeometry(Geometry geom) {

		// The target projection is read from the geometry being replaced, then from the layer,
		// then from the map. It must be read before _geometry is reassigned. geom is dereferenced
		// whenever a target projection is found.
		String projection = getProjection();
		// Get feature projection.

		if(projection == null && _layer != null) {
			projection = _layer.getProjection();
		}
		// If undefined, get feature layer projection.

		if(projection == null && _layer != null) {
			// The layer must have a map once the layer itself has no projection.
			projection = _layer.getMap().getProjection();
		}
		// If undefined, get feature layer's map projection.

		if(projection != null && geom.getProjection().compareTo(projection) != 0) {
			// If geometry projection differs, transform it.
			geom.changeProjection(projection);
		}


		_geometry = geom;
		
		// The label moves to the new centroid, or the bounds center, only if it had a position
		// before. Otherwise drawLabel sets it lazily.
		if(_labelPosition != null) {
			double[] centroid = _geometry.getCentroidArray();
			if(centroid != null) {
				setLabelPosition(centroid[0], centroid[1], _geometry.getProjection());
			}
			else {
				double[] centerCoords = _geometry.getBounds().getCenterArray();
				setLabelPosition(centerCoords[0], centerCoords[1], _geometry.getProjection());
			}
		}
		// If label position is setted, assign it to the centroid of new geometry.
		
		if(hasLabelPixelPosition() && _layer != null && _layer.getMap() != null) {
			setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection()));
			clearLabelOrientation();
		}
		else {
			clearLabelPixelPosition();
			clearLabelOrientation();
		}
	}

	protected void setLabelPosition(double coordX, double coordY, String projection) {
		if(_labelPosition == null) {
			_labelPosition = new Coordinates(coordX, coordY, projection);
		}
		else {
			_labelPosition.setValues(coordX, coordY, projection);
		}
	}

	protected boolean hasLabelRotationPixelPosition() {
		return(_labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null);
	}

	protected int[] getLabelRotationPixelPosition() {
		return(hasLabelRotationPixelPosition() ? new int[] {_labelRotationPixelPositionX, _labelRotationPixelPositionY} : null);
	}

	protected void setLabelRotationPixelPosition(int pX, int pY) {
		_labelRotationPixelPositionX = pX;
		_labelRotationPixelPositionY = pY;
	}

	protected void clearLabelOrientation() {
		_labelOrientation = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
	}

	protected boolean hasLabelPixelPosition() {
		return(_labelPixelPositionX != null && _labelPixelPositionY != null);
	}

	protected int[] getLabelPixelPosition() {
		return(hasLabelPixelPosition() ? new int[] {_labelPixelPositionX, _labelPixelPositionY} : null);
	}

	protected void setLabelPixelPosition(int[] px) {
		setLabelPixelPosition(px[0], px[1]);
	}

	protected void setLabelPixelPosition(int pX, int pY) {
		_labelPixelPositionX = pX;
		_labelPixelPositionY = pY;
	}

	protected void clearLabelPixelPosition() {
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
	}
	/**
	 * Sets the layer which the current feature belongs.
	 * @param layer
	 * The underlying layer.
	 */
	public void setLayer(Vector layer) {
		_layer = layer;
		if(getGeometry() != null) {
			// The geometry takes the layer projection if that is set and differs. Failing that
			// test, it takes the map projection if that differs.
			if(layer.getProjection() != null && getGeometry().getProjection().compareTo(layer.getProjection()) != 0)
				getGeometry().changeProjection(layer.getProjection());
			else if(layer.getMap()!=null && layer.getMap().getProjection()!=null && getGeometry().getProjection().compareTo(layer.getMap().getProjection()) != 0)
				getGeometry().changeProjection(layer.getMap().getProjection());

		}

		if(layer.getMap() != null) {
			assignToMap(layer.getMap());
		}
		
		// Registering for "mapclicked" needs the layer's map, so that map must exist when the
		// layer unselects features on map click.
		if(layer.getUnselectFeaturesOnMapClick()) {
			getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
		}
	}

	/**
	 * Assign the feature to a new map.
	 * 
	 * @param map
	 */
	public void assignToMap(Map map) {
		if(map != null) {
			// Map listeners.
			if(_touchPriority != null && _touchPriority == TouchPriority.LOW) {
				// Assign feature to the main map listener panel instance.
				map.getPanel().addTouchListener(this,0);
			}
			else {
				map.getPanel().addTouchListener(this);
			}
			// Assign feature to the "google maps" listener panel instance.
			if(map.getGoogleView()!=null && map.getGoogleView().getOverlayPanel()!=null) {
				if(_touchPriority != null && _touchPriority == TouchPriority.LOW) {
					map.getGoogleView().getOverlayPanel().addTouchListener(this,0);
				}
				else {
					map.getGoogleView().getOverlayPanel().addTouchListener(this);
				}
			}
			
			// The tap handler is registered on the layer's map, so _layer must already be set with
			// a map.
			getLayer().getMap().getEvents().register(_actionTapHandler, "singletapconfirmed");
			// The discrimination flags are copied from the map at assignment time. Later changes
			// to the map reach the feature only through another assignment.
			setDiscriminateByGeometryOnDraw(map.getDiscriminateFeaturesByGeometryOnDraw());
			setDiscriminateByGeometryOnTouch(map.getDiscriminateFeaturesByGeometryOnTouch());
		}
	}
	/**
	 * Remove current feature from current map.
	 */
	public void removeFromMap(Map map) {
		// Destroy maptip if opened.
		if(_mapTip != null) {
			// The maptip goes first because destroyMapTip reads the layer and its map, which are
			// nulled at the end.
			destroyMapTip();
		}
		// Map listeners.
		map.getPanel().removeTouchListener(this);
		boolean destroyingMap = map.isDestroyingMap();
		// Remove feature from the "google maps" listener panel instance.
		if(map.getGoogleView()!=null && map.getGoogleView().getOverlayPanel()!=null) {
			map.getGoogleView().getOverlayPanel().removeTouchListener(this);
		}
		
		getLayer().getMap().getEvents().unregister(_actionTapHandler, "singletapconfirmed");

		
		getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
		
		// Free struct memory.
		_id = null;
		// The geometry is destroyed with the feature. After removal the feature holds no geometry,
		// layer or styles and cannot be drawn again.
		if(_geometry != null) {
			_geometry.destroy();
			_geometry = null;
		}
		if(_iconMarker != null) {
			// Keep the bitmap if the layer holds the icon; otherwise recycle it when configured or when the map is being destroyed.
			if(_layer!=null && _layer.containsIcon(_iconMarker.getGraphic())) {
				_iconMarker.clear(false);
			}
			else if(_recicleMarkerBitmapOnDelete || destroyingMap) {
				_iconMarker.clear(true);
			}
			_iconMarker = null;
		}
		if(_selectedIconMarker != null) {
			// Keep the bitmap if the layer holds the icon; otherwise recycle it when configured or when the map is being destroyed.
			if(_layer!=null && _layer.containsIcon(_selectedIconMarker.getGraphic())) {
				_selectedIconMarker.clear(false);
			}
			else if(_recicleMarkerBitmapOnDelete || destroyingMap) {
				_selectedIconMarker.clear(true);
			}
			_selectedIconMarker = null;
		}
		if(_attributes.getSize() > 0) {
			_attributes.clear();
			_attributes = null;
		}

		// Free style memory.
		if(_styleList.size() > 0) {
			_styleList.clear();
			_styleList = null;
		}
		// Free struct border style memory.
		if(_borderStyleList.size() > 0) {
			_borderStyleList.clear();
			_borderStyleList = null;
		}
		
		_defaultStyle = null;
		_defaultBorderStyle = null;
		_layer = null;
		_bounds = null;
		_mapTipContent = null;
		_mapTip = null;
		_mapTipOffset = null;
		_mapTipOptions = null;
		_touchedPoint = null;
		_touchedPixelX = null;
		_touchedPixelY = null;
		
		// Free label memory.
		_label = null;
		_labelStyle = null;
		_labelDefaultStyle = null;
		_labelSelectedStyle = null;
		_labelPosition = null;
		_labelOrientation = null;
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;

		// Free "styles per scale" memory.
		_stylePerScaleList = null;
		_selectedStylePerScaleList = null;
		_borderStylePerScaleList = null;
		_selectedBorderStylePerScaleList = null;
		_labelStylePerScaleList = null;
		_selectedLabelStylePerScaleList = null;
		_stylePerScaleActive = null;
		_selectedStylePerScaleActive = null;
		_borderStylePerScaleActive = null;
		_selectedBorderStylePerScaleActive = null;
		_labelStylePerScaleActive = null;
		_selectedLabelStylePerScaleActive = null;

		// Free maptip memory.
		_maptipCoordinates = null;
	}
	/**
	 * Returns the layer to which the current feature belongs.
	 * @return Vector
	 */
	public Vector getLayer() {
		return _layer;
	}

	/**
	* Sets the icon image for the feature when it is unselected.<br>
	* The icon images of the feature are assigned <b>individually</b> (each feature can have different icon image).
	* @param iconImage
	* The icon Marker.
	 */
	public void setIconImage(Marker iconImage) {
		_iconMarker = iconImage;
	}
	
	/**
	* Sets the icon image for the feature when it is selected.<br>
	* The icon images of the feature are assigned <b>individually</b> (each feature can have different icon image).
	* @param iconImage
	* The icon Marker.
	 */
	public void setSelectedIconImage(Marker iconImage) {
		_selectedIconMarker = iconImage;
	}

	/**
	 * A selected feature without a selected icon returns null even if an unselected icon exists,
	 * so draw falls back to styled geometry.
	 */
	public Marker getCurrentMarker() {

		return(_selected ? _selectedIconMarker : _iconMarker);
	}
	
	public Marker getSelectedMarker() {
		return(_selectedIconMarker);
	}
	
	public Marker getUnselectedMarker() {
		return(_iconMarker);
	}
	
	public NameValueList getAttributeList() {
		return _attributes;
	}

	public Object getAttributeValue(String name)	{
		return _attributes.getValue(name);
	}

	public void setAttribute(String name, Object value) {
		_attributes.addValue(name, value);
	}

	/**
	 * Get feature geometry projection.
	 * @return String
	 */
	public String getProjection() {
		return(_geometry != null ? _geometry.getProjection() : null);
	}

	public void changeProjection(String proj) {
		_geometry.changeProjection(proj);
		if(_labelPosition != null) {
			_labelPosition.changeProjection(proj);
		}
	}

	public void addStyle(Paint style) {
		_styleList.add(style);
		// The first style added becomes the selected one. Later additions leave the selection
		// alone.
		if (_styleList.size() == 1) _selectedStyle = 0;
	}

	public int getNumStyles() {
		return _styleList.size();
	}

	public Paint getStyle(int index) {
		return _styleList.get(index);
	}

	public void selectStyle(int index) {
		// Out-of-range indexes are ignored silently.
		if (index >=0  && index < _styleList.size()) _selectedStyle = index;
	}

	public void selectStyleWhenSelected(int index) {
		if (index >=0  && index < _styleList.size()) _selectedStyleWhenSelected = index;
	}

	/**
	 * Resolution order is the per-zoom list, then the per-scale list, then the plain style list,
	 * each for the current selection state only. A selected feature never borrows the unselected
	 * per-zoom or per-scale lists. Without selected lists it goes straight to the plain list.
	 */
	public Paint getSelectedStyle() {
		Paint res = null;
		try {
			if(_selected && _selectedStylePerZoomLevelList != null && _selectedStylePerZoomLevelActive != null) {
				// If a list branch matches but its active element holds no value, the result stays
				// null and draw skips the feature. Later branches are not tried.
				if(_selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue();
				}
			}
			else if(_selected && _selectedStylePerScaleList != null && _selectedStylePerScaleActive != null) {
				if(_selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue() != null) {
					res = (Paint) _selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue();
				}
			}
			else if(!_selected && _stylePerZoomLevelList != null && _stylePerZoomLevelActive != null) {
				if(_stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue();
				}
			}
			else if(!_selected && _stylePerScaleList != null && _stylePerScaleActive != null) {
				if(_stylePerScaleList.getElement(_stylePerScaleActive).getValue() != null) {
					res = (Paint) _stylePerScaleList.getElement(_stylePerScaleActive).getValue();
				}
			}
			else {
				// Plain-list fallback: a selected feature uses _selectedStyleWhenSelected if it is
				// in range, otherwise _selectedStyle if in range, otherwise _defaultStyle.
				// Example: two styles, _selectedStyle 1, _selectedStyleWhenSelected -1 gives style
				// 1 in both states.
				res = (_selected && _selectedStyleWhenSelected >= 0 && _selectedStyleWhenSelected < _styleList.size()) ? _styleList.get(_selectedStyleWhenSelected) : (_selectedStyle >= 0 && _selectedStyle < _styleList.size()) ? _styleList.get(_selectedStyle) : _defaultStyle;
			}
		} catch(Exception e) {
			// Any failure while reading the lists, such as an active index out of range or a value
			// that is not a Paint, yields the default paint instead of propagating.
			Log.e("[Feature]", "Error loading style.");
			res = _defaultStyle;
		}
		return(res);
	}


	public void addBorderStyle(Paint style) {
		// The caller's paint is not modified. The stored copy is forced to STROKE.
		Paint styleToAdd = new Paint(style);
		styleToAdd.setStyle(Paint.Style.STROKE);
		_borderStyleList.add(styleToAdd);
		if (_borderStyleList.size() == 1) _borderSelectedStyle  = 0;
	}

	public int getNumBorderStyles() {
		return(_borderStyleList.size());
	}


	public void selectBorderStyle(int index) {
		if (index >=0  && index  < _borderStyleList.size()) _borderSelectedStyle  = index;
	}

	public void selectBorderStyleWhenSelected(int index) {
		if (index >=0  && index  < _borderStyleList.size()) _borderSelectedStyleWhenSelected  = index;
	}

	/**
	 * Same resolution order and null rule as getSelectedStyle, applied to the border lists, with
	 * _defaultBorderStyle as the last fallback.
	 */
	public Paint getBorderSelectedStyle() {

		Paint res = null;
		try {
			if(_selected && _selectedBorderStylePerZoomLevelList != null && _selectedBorderStylePerZoomLevelActive != null) {
				if(_selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue();
				}
			}
			else if(_selected && _selectedBorderStylePerScaleList != null && _selectedBorderStylePerScaleActive != null) {
				if(_selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue() != null) {
					res = (Paint) _selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue();
				}
			}
			else if(!_selected && _borderStylePerZoomLevelList != null && _borderStylePerZoomLevelActive != null) {
				if(_borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue();
				}
			}
			else if(!_selected && _borderStylePerScaleList != null && _borderStylePerScaleActive != null) {
				if(_borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue() != null) {
					res = (Paint) _borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue();
				}
			}
			else {
				res = (_selected && _borderSelectedStyleWhenSelected >= 0 && _borderSelectedStyleWhenSelected < _borderStyleList.size()) ? _borderStyleList.get(_borderSelectedStyleWhenSelected) : ((_borderSelectedStyle >= 0 && _borderSelectedStyle < _borderStyleList.size()) ? _borderStyleList.get(_borderSelectedStyle) : _defaultBorderStyle);
			}
		} catch(Exception e) {
			Log.e("[Feature]", "Error loading border style.");
			res = _defaultBorderStyle;
		}
		return(res);

	}

	/**
	 * List branches follow the order of getSelectedStyle. When none applies, a paint set through
	 * setLabelStyle decides. Without one, the default label paint is used.
	 */
	public Paint getLabelSelectedStyle() {
		Paint res = null;
		try {
			if(_selected && _selectedLabelStylePerZoomLevelList != null && _selectedLabelStylePerZoomLevelActive != null) {
				if(_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue();
				}
			}
			else if(_selected && _selectedLabelStylePerScaleList != null && _selectedLabelStylePerScaleActive != null) {
				if(_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() != null) {
					res = (Paint) _selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue();
				}
			}
			else if(!_selected && _labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null) {
				if(_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null) {
					res = (Paint) _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
				}
			}
			else if(!_selected && _labelStylePerScaleList != null && _labelStylePerScaleActive != null) {
				if(_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null) {
					res = (Paint) _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
				}
			}
			else if(_labelStyle != null) {
				// _labelSelectedStyle is consulted only when _labelStyle is also set.
				if(_selected && _labelSelectedStyle != null) {
					res = _labelSelectedStyle;
				}
				else if(_selectedLabelStylePerZoomLevelList == null || _selectedLabelStylePerZoomLevelActive == null || _selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() != null) {
					if(_labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null) {
						if(_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null) {
							res = (Paint) _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
						}
					}
					else if(_selectedLabelStylePerScaleList == null || _selectedLabelStylePerScaleActive == null || _selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() != null) {
						if(_labelStylePerScaleList != null && _labelStylePerScaleActive != null) {
							if(_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null) {
								res = (Paint) _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
							}
						}
						else {
							res = _labelStyle;
						}
					}
				}
			}
			else {
				res = _labelDefaultStyle;
			}
		} catch(Exception e) {
			Log.e("[Feature]", "Error loading label style");
			res = _labelDefaultStyle;
		}
		return(res);
	}

	public Extent getBounds() {
		return _bounds;
	}

	public void setBounds(Extent value) {
		_bounds = value;
	}

	public boolean getSelectable() {
		return _selectable;
	}

	public void setSelectable(boolean value) {
		_selectable = value;
	}

	public void select() {
		// Unselectable features ignore select. The green "when selected" style is created once,
		// and only while _defaultStyle exists.
		if(_selectable) {
			_selected = true;
			// Create the default "when selected" style if none was chosen.
			if(_defaultStyle != null) {
				if(_selectedStyleWhenSelected < 0) {
					_createStyleWhenSelected();
				}
			}
			// The label may change paint with selection, so its orientation is recomputed on the
			// next draw.
			_labelOrientation = null;
			if(_layer.getMap().googleMapsViewVisible()) {
				_layer.getMap().getGoogleView().redrawOverlay();
			}
			else {
				_layer.getMap().getMainPanel().refreshPanel();
			}
		}
	}

	public void unselect() {
		// The maptip is hidden before the state changes. Unlike select, this runs even for
		// unselectable features.
		hideMaptip();
		_selected = false;
		if(_layer.getMap().googleMapsViewVisible()) {
			_layer.getMap().getGoogleView().redrawOverlay();
		}
		else {
			_layer.getMap().getMainPanel().refreshPanel();
		}
		_labelOrientation = null;
	}

	public boolean isSelected() {
		return _selected;
	}

	public boolean getVisibility() {
		return _visibility;
	}

	public void setVisibility(boolean value) {
		setVisibility(value, true);
	}

	public void setVisibility(boolean value, boolean updateView) {
		if(updateView && getLayer()!=null && getLayer().getMap()!=null) {
			if(value != _visibility) {
				getLayer().getMap().refreshMap();
			}
		}
		_visibility = value;
		if(!value) {
			// A hidden feature is marked undrawn at once, so touch and tap handlers ignore it
			// before the next redraw.
			setDrawn(false);
		}
	}

	public boolean getNavigable() {
		return _navigable;
	}

	public void setNavigable(boolean value) {
		_navigable = value;
	}

	public boolean getTouchable() {
		return _touchable;
	}

	public void setTouchable(boolean value) {
		_touchable = value;
	}

	/**
	 * Draw feature on map.
	 * @param c
	 * @param dispX
	 * @param dispY
	 * @param extent
	 */
	public void draw(Canvas c, int dispX, int dispY, Extent extent) {
		draw(c,dispX,dispY,extent,false);
	}
	/**
	 * Draw feature on map.
	 * @param c
	 * @param dispX
	 * @param dispY
	 * @param extent
	 * @param cleanPixelComputations
	 */
	public void draw(Canvas c, int dispX, int dispY, Extent extent, boolean cleanPixelComputations) {
		draw(c,_layer.getMap().getExtent(),dispX,dispY,extent,cleanPixelComputations);
	}
	/**
	 * Draw feature on map.
	 * @param c
	 * @param scaleMatrix
	 * @param extent
	 * @param cleanPixelComputations
	 */
	public void draw(Canvas c, Matrix scaleMatrix, Extent extent,  boolean cleanPixelComputations) {
		draw(c,_layer.getMap().getExtent(),scaleMatrix,extent,cleanPixelComputations);
	}
	/**
	 * Draw feature on map.
	 * @param c
	 * @param mapExtent
	 * @param dispX
	 * @param dispY
	 * @param extent
	 * @param cleanPixelComputations
	 */
	public void draw(Canvas c, Extent mapExtent, int dispX, int dispY, Extent extent, boolean cleanPixelComputations) {
		// Only draw if it is visible.
		if (_visibility) {
			// Culling uses the exact geometry when discriminateByGeometryOnDraw is set, otherwise
			// a bounding-box test. A culled feature is marked undrawn.
			if(discriminateByGeometryOnDraw) {
				if(! extent.intersects(_geometry)) {
					drawn = false;
					return;
				}
			}
			else {
				if(! extent.intersects(_geometry.getBounds())) {
					drawn = false;
					return;
				}
			}
			Marker auxIcon = getCurrentMarker();
			// No icon images are especified for current feature.
			if(auxIcon == null) {
				Paint auxStyle = getSelectedStyle();
				if(auxStyle == null) {
					drawn = false;
					return;
				}
				// Areas are filled before the border so the border stays on top.
				if(!_geometry.isLineType()) {
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxStyle, dispX, dispY, cleanPixelComputations);
				}
				if(_drawBorder) {
					Paint auxBorderStyle = getBorderSelectedStyle();
					if(auxBorderStyle == null) {
						return;
					}
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxBorderStyle, dispX, dispY, cleanPixelComputations);
				}
				// Line geometries are drawn over their border.
				if(_geometry.isLineType()) {
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxStyle, dispX, dispY, cleanPixelComputations);
				}
			}
			else {
				_geometry.draw(c, getLayer().getMap(), mapExtent, getSelectedStyle(), auxIcon, dispX, dispY, cleanPixelComputations);
			}
			// Marks this feature as present in the last drawn frame. onTouch and the tap handler
			// require it.
			drawn = true;
		}
		else {
			drawn = false;
		}

	}
	/**
	 * Draw feature on map.
	 * @param c
	 * @param mapExtent
	 * @param scaleMatrix
	 * @param extent
	 * @param cleanPixelComputations
	 */
	public void draw(Canvas c, Extent mapExtent, Matrix scaleMatrix, Extent extent, boolean cleanPixelComputations) {

		// Only draw if it is visible.
		if (_visibility) {
			// Same culling, style and layering rules as the dispX/dispY overload. Only the pixel
			// transform differs.
			if(discriminateByGeometryOnDraw) {
				if(! extent.intersects(_geometry)) {
					drawn = false;
					return;
				}
			}
			else {
				if(! extent.intersects(_geometry.getBounds())) {
					drawn = false;
					return;
				}
			}
			Marker auxIcon = getCurrentMarker();
			// No icon images are especified for current feature.
			if(auxIcon == null) {
				Paint auxStyle = getSelectedStyle();
				if(auxStyle == null) {
					drawn = false;
					return;
				}
				if(!_geometry.isLineType()) {
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxStyle, scaleMatrix, cleanPixelComputations);
				}
				if(_drawBorder) {
					Paint auxBorderStyle = getBorderSelectedStyle();
					if(auxBorderStyle == null) {
						return;
					}
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxBorderStyle, scaleMatrix, cleanPixelComputations);
				}
				// Line geometries are drawn over their border.
				if(_geometry.isLineType()) {
					_geometry.draw(c, getLayer().getMap(), mapExtent, auxStyle, scaleMatrix, cleanPixelComputations);
				}
			}
			else {
				_geometry.draw(c, getLayer().getMap(), mapExtent, getSelectedStyle(), auxIcon, scaleMatrix, cleanPixelComputations);
			}
			drawn = true;
		}
		else {
			drawn = false;
		}

	}
	/**
	 * Compute label rotation orientation only if it is not computed yet.
	 * @param xMin
	 * @param xMax
	 * @param labelPosX
	 * @param labelPosY
	 * @param labelPaint
	 */
	protected void computeLabelOrientation(float xMin, float xMax, int labelPosX, int labelPosY, Paint labelPaint,Projection projection) {

		// The orientation is computed at most once until something clears _labelOrientation.
		// Selection changes, style-list changes and resolution changes clear it.
		if(_labelOrientation == null) {
			float textSize = labelPaint.getTextSize();

			// The label box spans from the baseline minus the text size up to the baseline,
			// widened by the safe margin. Example: baseline 100, text size 20, margin 4 gives y
			// from 76 to 104.
			float yMin = labelPosY-textSize-_labelSafeMargin;
			float yMax = labelPosY+_labelSafeMargin;

			// All four box corners are converted to map coordinates. The label fits only if the
			// geometry contains every corner.
			double[] cornersCoords = _layer.getMap().getCoordFromPixelArray(Math.round(xMin), Math.round(yMin), Math.round(xMax), Math.round(yMin), Math.round(xMin), Math.round(yMax), Math.round(xMax), Math.round(yMax), false,projection);
			boolean labelIsInGeometry = _geometry.contains(cornersCoords[0], cornersCoords[1], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[2], cornersCoords[3], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[4], cornersCoords[5], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[6], cornersCoords[7], _labelPosition.getProjection());

			float actualRotation = 0;
			Float textRotation = null;
			Matrix rotationMatrix = new Matrix();
			float[] FourPixelsPoints = new float[8];
			float[] rotatedPixelsPoints = new float[8];

			// Set to 0 before the search so the result is cached even when nothing fits. Without
			// it the up to 360 rotation steps would rerun on every draw.
			_labelOrientation = 0f;
			if(getLayer() != null && getLayer().getComputeLabelOrientation()) {
				// Rotate the label box around its position until all its corners fall into the geometry.
				while(!labelIsInGeometry && actualRotation > -360) {
					// The box is tried in 1 degree steps, from -1 down to -360.
					actualRotation--;
					rotationMatrix.reset();
					rotationMatrix.setRotate(actualRotation, labelPosX, labelPosY);

					// P1 point.
					FourPixelsPoints[0] = xMin;
					FourPixelsPoints[1] = yMin;
					// P2 point.
					FourPixelsPoints[2] = xMax;
					FourPixelsPoints[3] = yMin;
					// P3 point.
					FourPixelsPoints[4] = xMin;
					FourPixelsPoints[5] = yMax;
					// P4 point.
					FourPixelsPoints[6] = xMax;
					FourPixelsPoints[7] = yMax;
					rotationMatrix.mapPoints(rotatedPixelsPoints, FourPixelsPoints);

					cornersCoords = _layer.getMap().getCoordFromPixelArray(Math.round(rotatedPixelsPoints[0]), Math.round(rotatedPixelsPoints[1]), Math.round(rotatedPixelsPoints[2]), Math.round(rotatedPixelsPoints[3]), Math.round(rotatedPixelsPoints[4]), Math.round(rotatedPixelsPoints[5]), Math.round(rotatedPixelsPoints[6]), Math.round(rotatedPixelsPoints[7]), false,projection);
					labelIsInGeometry = _geometry.contains(cornersCoords[0], cornersCoords[1], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[2], cornersCoords[3], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[4], cornersCoords[5], _labelPosition.getProjection()) && _geometry.contains(cornersCoords[6], cornersCoords[7], _labelPosition.getProjection());

					// If label is in geometry but its text would be upside down (between -90 and -270 degrees), consider it out and keep it as fallback.
					if(labelIsInGeometry && actualRotation > -270 && actualRotation < -90) {
						labelIsInGeometry = false;
						if(textRotation == null) {
							textRotation = actualRotation;
						}
					}
					if(labelIsInGeometry) {
						_labelOrientation = actualRotation;
					}
				}
			}
			// When no upright rotation fits, the first upside-down rotation that fit is used. If
			// none fit at all, the orientation stays 0.
			if(!labelIsInGeometry && textRotation != null) {
				_labelOrientation = textRotation;
			}
		}
	}

	protected float getLabelBorderSize(){
		return mLabelBorderSize;
	}

	protected int getLabelBorderColor(){
		return mLabelBorderColor;
	}

	public void drawLabel(Canvas canvas, int dispX, int dispY, Extent extent) {
		drawLabel(canvas,dispX,dispY,extent,false);
	}

	public void drawLabel(Canvas canvas, int dispX, int dispY, Extent extent,boolean computePosOrientation) {
		drawLabel(canvas,_layer.getMap().getExtent(),dispX,dispY,extent,computePosOrientation);
	}

	public void drawLabel(Canvas canvas, Matrix scaleMatrix, Extent extent,boolean computePosOrientation) {
		drawLabel(canvas,_layer.getMap().getExtent(),scaleMatrix,extent,computePosOrientation);
	}

	public void drawLabel(Canvas canvas, Extent mapExtent, int dispX, int dispY, Extent extent, boolean computePosOrientation) {

		if(_label!=null && !_label.isEmpty()) {

			Matrix scaleMatrix = null;
			// A translation matrix is built only when no pixel position is cached or there is no
			// canvas. Otherwise the cached position is drawn and dispX/dispY are ignored.
			if(canvas == null || getLabelPixelPosition()==null) {
				scaleMatrix = new Matrix();
				scaleMatrix.reset();
				scaleMatrix.setTranslate(dispX, dispY);
			}
			drawLabel(canvas, mapExtent, scaleMatrix, extent, computePosOrientation);

		}
	}
	
	public void drawLabel(Canvas canvas, Extent mapExtent, Matrix scaleMatrix, Extent extent,boolean computePosOrientation) {
		
		// Draw the label element if the feature is in the current extent and if the label has value.
		try {
			if(_visibility && _layer!=null && _layer.getMap()!=null && _label!=null && !_label.isEmpty() && _showLabel && (discriminateByGeometryOnDraw ? extent.intersects(_geometry) : extent.intersects(_geometry.getBounds()))) {
				Paint labelPaint = getLabelSelectedStyle();
				if(labelPaint != null) {
					// Init the label position in the geometry centroid (or bounds center) in case it was not defined.
					if(_labelPosition == null) {
						double[] centroid = _geometry.getCentroidArray();
						if(centroid != null) {
							setLabelPosition(centroid[0], centroid[1], _geometry.getProjection());
						}
						else {
							double[] centerCoords = _geometry.getBounds().getCenterArray();
							setLabelPosition(centerCoords[0], centerCoords[1], _geometry.getProjection());
						}
					}
					// Forced recomputation always refreshes the pixel position. The orientation is
					// cleared only when the map resolution differs from the one used last, so
					// panning keeps the rotation and zooming recomputes it.
					if(computePosOrientation) {
						clearLabelPixelPosition();
						if(_labelResolution == -1 || _labelResolution != _layer.getMap().getResolution()) {
							_labelResolution = _layer.getMap().getResolution();
							clearLabelOrientation();
						}
					}
					if(!hasLabelPixelPosition()) {
						computeTextLabelPositionOrientation(scaleMatrix);
					}
					// Draw text label in case label pixel position is defined.
					if(hasLabelPixelPosition()) {
						drawTextLabel(canvas);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearAndComputeTextLabelPositionOrientation(LatLng currentMapCenter, Projection projection) {
		clearAndComputeTextLabelPositionOrientation(currentMapCenter, projection, null);
	}
	public void clearAndComputeTextLabelPositionOrientation(LatLng currentMapCenter, Projection projection, Matrix scaleMatrix) {
		clearLabelPixelPosition();
		// Same rule as in drawLabel. _labelResolution -1 means no orientation has been computed
		// yet.
		if(_labelResolution == -1 || _labelResolution != _layer.getMap().getResolution()) {
			_labelResolution = _layer.getMap().getResolution();
			clearLabelOrientation();
		}

		computeTextLabelPositionOrientation(currentMapCenter,projection,scaleMatrix);
	}
	protected void computeTextLabelPositionOrientation(Matrix scaleMatrix) {
		computeTextLabelPositionOrientation(null, null, scaleMatrix);
	}
	protected void computeTextLabelPositionOrientation(LatLng currentMapCenter, Projection projection, Matrix scaleMatrix) {
		// The pixel position is always recomputed from _labelPosition. The orientation test works
		// in untransformed pixels, while the rotation pivot and the text start use the point
		// mapped by scaleMatrix.
		Paint labelPaint = getLabelSelectedStyle();
		if(labelPaint != null) {
			int[] labelTextPos = getLabelPixelPosition();
			int[] labelRotationPos = getLabelRotationPixelPosition();
			if(_layer != null && _layer.getMap() != null && _labelPosition != null) {
				float labelSize = labelPaint.measureText(_label);
				setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection(), currentMapCenter, projection));
				labelTextPos = getLabelPixelPosition();
				// Define pixel start/end points of the corresponding label for further calculous (0 degrees rotation).
				float[] pointsToTransform = new float[2];
				float[] transformedPoints = new float[2];
				// P1 point.
				pointsToTransform[0] = labelTextPos[0];
				pointsToTransform[1] = labelTextPos[1];
				if(scaleMatrix!=null && !scaleMatrix.isIdentity()) {
					scaleMatrix.mapPoints(transformedPoints, pointsToTransform);
				}
				else {
					transformedPoints[0] = pointsToTransform[0];
					transformedPoints[1] = pointsToTransform[1];
				}
				// Points and line geometries get no orientation pass and no new rotation pivot
				// here.
				if(!(_geometry instanceof Point) && !getGeometry().isLineType()) {
					// Example: anchor x 200, measured width 61, margin 4 gives Math.round(30.5f) =
					// 31, so the box runs from 165 to 235.
					float xMin = labelTextPos[0] - Math.round(labelSize / 2.0f) - _labelSafeMargin;
					float xMax = labelTextPos[0] + Math.round(labelSize / 2.0f) + _labelSafeMargin;

					computeLabelOrientation(xMin, xMax, labelTextPos[0], labelTextPos[1], labelPaint,projection);

					if(labelRotationPos == null) {
						labelRotationPos = new int[2];
					}
					// Assign calculated label center pixel position (screen coords).
					labelRotationPos[0] = Math.round(transformedPoints[0]);
					labelRotationPos[1] = Math.round(transformedPoints[1]);
					setLabelRotationPixelPosition(labelRotationPos[0], labelRotationPos[1]);
				}

				// Assign calculated label text current pixel position (screen coords), with no rotation between canvas and map instances.
				labelTextPos[0] = Math.round(transformedPoints[0]) - Math.round(labelSize / 2.0f);
				// Text is drawn from its left end, so x moves left by half the measured width:
				// anchor 200, width 61 gives 169. y stays the baseline.
				labelTextPos[1] = Math.round(transformedPoints[1]);
				setLabelPixelPosition(labelTextPos[0], labelTextPos[1]);
			}
		}
	}
	/**
	 * Draw the label of the feature (only in case it has label and its pixel position is computed).
	 * An optional border is drawn below the text.
	 */
	protected void drawTextLabel(Canvas canvas) {
		Paint labelPaint = getLabelSelectedStyle();
		if(labelPaint != null && canvas != null) {

			if(_labelPixelPositionX != null && _labelPixelPositionY != null) {

				boolean canvasRotated = false;
				// The canvas is rotated around the pivot only for a non-zero orientation with a
				// known pivot.
				if(_labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null && _labelOrientation != null && _labelOrientation!=0) {
					canvas.rotate(_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
					canvasRotated = true;
				}
				// Draw current feature label border if it may have one.
				Paint labelStrokePaint = null;
				// The border pass copies the label paint, keeping font and size, and is drawn
				// before the fill text so the text sits on top of it.
				if(getLabelBorderSize() > 0) {
					labelStrokePaint = new Paint(getLabelSelectedStyle());
					labelStrokePaint.setStyle(Paint.Style.STROKE);
					// Strike thickness.
					labelStrokePaint.setStrokeWidth(getLabelBorderSize());
					labelStrokePaint.setColor(getLabelBorderColor());
				}
				if(labelStrokePaint != null ) {
					canvas.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, labelStrokePaint);
				}

				canvas.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, labelPaint);

				// Rotating back by the same angle leaves the canvas unrotated for later features.
				if(canvasRotated) {
					// Undo canvas rotation if setted.
					canvas.rotate(-_labelOrientation,_labelRotationPixelPositionX,_labelRotationPixelPositionY);
				}
			}
		}
	}
	/**
	 * Gets "_useMarkerTouchingTolerace" property.
	 */
	public boolean getUseMarkerTouchingTolerance() {
		return _useMarkerTouchingTolerace;
	}
	
	/**
	 * Checks whether a pixel falls on the marker of a Point geometry (or of any Point in a Collection).
	 * @param geom
	 * @param px
	 * @param py
	 * @return
	 */
	protected boolean _isMarkerPointTouched(Geometry geom, double px, double py) {
		
		if (geom instanceof Point) {
			Point point = (Point)geom;
			int pxAux[] =_layer.getMap().getPixelFromCoordArray(point.getX(), point.getY(), point.getProjection());
			// The hit box is the marker image placed so that its gravity point sits on the point's
			// pixel. Example: pixel (100,200), gravity (16,32), image 32x32 gives x 84..116 and y
			// 168..200. A tolerance of 5 widens this to 79..121 and 163..205. Edges count as hits.
			double pxAuxT = pxAux[0] - _iconMarker.getGravityPoint().getX();
			double pyAuxT = pxAux[1] - _iconMarker.getGravityPoint().getY();
			double pxAuxF = pxAuxT + _iconMarker.getGraphic().getWidth();
			double pyAuxF = pyAuxT + _iconMarker.getGraphic().getHeight();
			if (getUseMarkerTouchingTolerance()) {
				// The feature tolerance wins when positive. Otherwise the layer tolerance is used.
				int tolerance = getTouchingTolerance() > 0 ? getTouchingTolerance() : (_layer.getTouchingTolerance() > 0 ? _layer.getTouchingTolerance() : 0);
				if (tolerance > 0) {
					pxAuxT -= tolerance;
					pyAuxT -= tolerance;
					pxAuxF += tolerance;
					pyAuxF += tolerance;
				}
			}
			if ((pxAuxT <= px && pxAuxF >= px) && (pyAuxT <= py && pyAuxF >= py)) {
				return(true);
			}
			return(false);
		}
		else if (geom.getClass().equals(Collection.class)) {
			// Only geometries whose class is exactly Collection are searched component by
			// component. Any other type returns false. The test always uses _iconMarker, even
			// while the feature is selected.
			int n = ((Collection)geom).getNumComponents();
			for(int i=0; i<n; i++) {
				Geometry comp = ((Collection)geom).getComponent(i);
				if(_isMarkerPointTouched(comp, px, py)) {
					return(true);
				}
			}
		}
		return(false);
	}

	/**
	 * Sets the touching tolerance in screen pixels.<br>
	 * 0 by default, what means that the layer "touching tolerance" is used instead.
	 * If that one is also 0, the touching test is done against the exact geometry.
	 * 
	 * @param value The number of pixels of the tolerance.
	 */
	public void setTouchingTolerance(int value) {
		_touchingTolerance = value;
	}
	/**
	 * Gets the touching tolerance (pixels) property value.
	 * @return
	 */
	public int getTouchingTolerance() {
		return _touchingTolerance;
	}
	/**
	 * Verifies if a device pixel is in the feature, using the feature or layer touching tolerance.
	 * @param px
	 * @param py
	 * @return true if the feature is touched
	 */
	public boolean isPixelInFeature(int px, int py) {
		// Check if the layer is not available to touch it does not even test it.
		if((_layer != null && (!_layer.isTouchinEnabled() || !getLayer().isFeatureSelectionEnabled())) || _layer == null)
			return(false);
		// Normal feature.
		if(_touchable && _geometry!=null && _layer!=null && _layer.getVisibility() && _layer.getMap() != null) {
			// Returns false unless there is a layer with touching and feature selection enabled,
			// and the feature is touchable with a visible layer and map. A hit on either the
			// geometry or the unselected marker counts.
			double[] coordsXY = _layer.getMap().getCoordFromPixelArray(px, py, false);
			double proximity = 0;

			int tolerance=0;
			if(getTouchingTolerance() > 0) {
				tolerance = getTouchingTolerance();
			}
			else if(_layer.getTouchingTolerance() > 0) {
				tolerance = _layer.getTouchingTolerance();
			}
			
			if(tolerance > 0) {
				// The pixel tolerance becomes map units by measuring the x distance between pixel
				// 0 and pixel tolerance. Example: 10 px at 2.5 map units per pixel gives a
				// proximity of 25.
				double[] secondPoint = _layer.getMap().getCoordFromPixelArray(0,0,tolerance,0,false);
				proximity = secondPoint[2] - secondPoint[0];
			}
			else {
				proximity = 0;
			}
			if(_geometry.contains(coordsXY[0], coordsXY[1], _layer.getMap().getProjection(), proximity) || (_iconMarker!=null && _isMarkerPointTouched(_geometry, px, py))) {
				return(true);
			}
		}
		return(false);
	}
	
	/**
	 * Sets "drawn" property.
	 * @param hasBeenDrawn
	 */
	public void setDrawn(boolean hasBeenDrawn) {
		drawn = hasBeenDrawn;
	}

	/**
	 * Feature touch event. Uses bounds for pretest.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Cleared on every event, so only the latest touch sequence can arm the tap handler.
		singleTapped = false;

		// Accepts ACTION_DOWN only when the map registers "feature over", and always accepts
		// ACTION_UP. Other actions are ignored. The feature must also have been drawn in the last
		// frame.
		if(_layer != null && drawn && (event.getAction()  == MotionEvent.ACTION_DOWN && (event.getAction()   != MotionEvent.ACTION_DOWN || _layer.getMap().isRegisterFeatureOverEnabled()) || event.getAction()   == MotionEvent.ACTION_UP) && _layer.isTouchinEnabled() &&  _layer.isFeatureSelectionEnabled() == true) {
			if(_touchable && _geometry!=null && _layer!=null && _layer.getVisibility() && _layer.getMap() != null) {

 				boolean doubleTapped = false;

				if((!_layer.getMap().googleMapsViewVisible() && _layer.getMap().getPanel().getDoubleTapped()) || (_layer.getMap().googleMapsViewVisible() && _layer.getMap().getGoogleView().getOverlayPanel().getDoubleTapped())) {
					doubleTapped = true;
				}

 				if(doubleTapped) {
 					// If double tapped, forces feature to not trigger a touch event.
					return(false);
				}

				boolean panelSingleTapped = false;

				if((!_layer.getMap().googleMapsViewVisible() && _layer.getMap().getPanel().getSingleTapped()) || (_layer.getMap().googleMapsViewVisible() && _layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped())) {
					panelSingleTapped = true;
				}
				
 	 			boolean featureOver = _layer.getMap()!=null && _layer.getMap().isRegisterFeatureOverEnabled() && event.getAction()  == MotionEvent.ACTION_DOWN;

				if(panelSingleTapped || featureOver) {
					if(!discriminateByGeometryOnTouch) {
						// The view tag must hold the Extent of that view. Features outside it are
						// rejected before any coordinate conversion.
						if(! ((Extent)v.getTag()).intersects(_geometry.getBounds())) {
							return(false);
						}
					}
					else if(! ((Extent)v.getTag()).intersects(_geometry)) {
						return(false);
					}
					
					double[] coordsXY = _layer.getMap().getCoordFromPixelArray((int) event.getX(), (int) event.getY(), false);
					String coordsXYProjection = _layer.getMap().getProjection();
					double proximity = 0;

					int tolerance = 0;
					if(getTouchingTolerance() > 0) {
						tolerance = getTouchingTolerance();
					}
					else if(_layer.getTouchingTolerance() > 0) {
						tolerance = _layer.getTouchingTolerance();
					}
					
					if(tolerance > 0) {
						double[] secondPoint = _layer.getMap().getCoordFromPixelArray(0, 0, tolerance, 0, false);
						proximity = secondPoint[2] - secondPoint[0];
					}
						
					// Check if the geometry bbox and the touched area (with tolerance) overlap.
					boolean outOfFeatureCompleteExtent = false;
					
					// Points and rectangles skip this test. For other geometries the flag is set
					// when the touched point lies farther than the tolerance from the bounds.
					if(_geometry != null && !(_geometry instanceof Point) && !(_geometry instanceof Rectangle)) {
						Extent featureGeomBounds = _geometry.getBounds();
						if(!Extent.contains(featureGeomBounds.getMinX() - proximity, featureGeomBounds.getMinY() - proximity, featureGeomBounds.getMaxX() + proximity, featureGeomBounds.getMaxY() + proximity, featureGeomBounds.getProjection(), coordsXY[0], coordsXY[1], coordsXY[0], coordsXY[1], coordsXYProjection, false)) {
							outOfFeatureCompleteExtent = true;
						}
					}

					// Check if feature geometry (or its marker) contains the touched point.
					if(panelSingleTapped) {

 	 					// A marker hit counts even when the geometry test fails. Either way, only
 	 					// ACTION_UP completes a tap.
 	 					if(((_geometry != null && !outOfFeatureCompleteExtent && _geometry.contains(coordsXY[0], coordsXY[1], coordsXYProjection, proximity)) || (_iconMarker!=null && _isMarkerPointTouched(_geometry, (int) event.getX(), (int) event.getY()))) && (event.getAction() == MotionEvent.ACTION_UP)) {

							singleTapped = true;
							
							// Store last touched pixel (x,y) position.
							setTouchedPixel((int) event.getX(), (int) event.getY());

							if(_mapTipContent != null && _geometry != null) {
								// Lines always store a touch position. Other geometries store one
								// only in ONTOUCH mode and without an icon marker. The touch is
								// projected onto the geometry, and raw touch coordinates are used
								// if the projection returns null.
								if(_geometry.isLineType() ||  _maptipPositioningMode == MaptipPositioning.ONTOUCH && _iconMarker == null) {
									// Set maptip position for next maptip box.
									double[] auxCoords = _geometry.pointGeometryProjectionArray(coordsXY[0], coordsXY[1], coordsXYProjection);
									if(auxCoords != null) {
										setMaptipCoordinates(auxCoords[0], auxCoords[1], _geometry.getProjection());
									}
									else {
										setMaptipCoordinates(coordsXY[0], coordsXY[1], coordsXYProjection);
									}
								}
							}
							// Trigger feature event.
							_layer.getMap().getEvents().trigger(new Event("featureclicked"));
							
							// Consuming the UP event stops the panel from offering it to further
							// listeners. singleTapped stays true until the tap handler sees
							// "singletapconfirmed".
							return(true);
						}
					}
					else {

 	 					// A marker hit triggers "featureover" regardless of the extent flag. The
 	 					// event carries this feature.
 	 					if(!outOfFeatureCompleteExtent && (_geometry != null && _geometry.contains(coordsXY[0], coordsXY[1], coordsXYProjection, proximity)) || (_iconMarker!=null && _isMarkerPointTouched(_geometry, (int) event.getX(), (int) event.getY()))) {
							_layer.getMap().getEvents().trigger(new Event("featureover", this));
						}
					}
				}
				// Clear stored touched pixel information.
				clearTouchedPixel();
				// Every path that does not consume the event drops the stored pixel, so only a
				// consuming UP leaves one for the tap handler.
				return(false);
			}
		}

		return(false);
	}
	/**
	 * Stores the touch pixel coords (x and y) passed by arguments.
	 * @param x
	 * @param y
	 */
	protected void setTouchedPixel(int x, int y) {
		_touchedPixelX =  x;
		_touchedPixelY =  y;
	}
	/**
	 * Returns whether the touch event should be propagated to other features.
	 * @return Boolean
	 */
	public boolean getPropagateFeatureTouch() {
		// Just change property content for relationship sense.
		return(!consumeTouchEvent);
	}
	/**
	 * Clears to null the stored touched pixel.
	 */
	protected void clearTouchedPixel() {
		_touchedPixelX = null;
		_touchedPixelY = null;
	}
	/**
	 * Verifies if the feature has a stored touched pixel.
	 * @return boolean
	 */
	protected boolean isPixelTouched() {
		return(_touchedPixelX != null && _touchedPixelY != null);
	}
	/**
	 * Gets the X screen coordinate of the stored touched pixel.
	 * @return Integer
	 */
	protected Integer getTouchedPixelX() {
		return _touchedPixelX;
	}
	/**
	 * Gets the Y screen coordinate of the stored touched pixel.
	 * @return Integer
	 */
	protected Integer getTouchedPixelY() {
		return _touchedPixelY;
	}

	/**
	 * Sets the maptip content view the maptip box will surround.
	 * @param mapTipContent
	 */
	public void setMapTipContent(View mapTipContent) {
		_mapTipContent = mapTipContent;
		if(_mapTip != null) {
			Coordinates coords =  new Coordinates(_mapTip.getAnchor().getX(), _mapTip.getAnchor().getY(), _mapTip.getAnchor().getProjection());
			// Only a visible maptip is rebuilt, at the same anchor with the new content. A hidden
			// one is dropped and rebuilt by manageFeatureMaptip on the next tap.
			boolean keep_visible = _mapTip.isVisible();
			_layer.removeMapTip(_mapTip);
			_mapTip.destroy();
			if(keep_visible) {
				// Offsets must hold four values: left, top, right, bottom.
				if(_mapTipOffset != null) {
					_mapTip = new MapTip(getLayer().getMap().getContext(),coords,_mapTipOffset[0],_mapTipOffset[1],_mapTipOffset[2],_mapTipOffset[3]);
				}
				else {
					_mapTip = new MapTip(getLayer().getMap().getContext(),coords,0,0,0,0);
				}
				if(getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
					_mapTip.setCoordinates(getMaptipCoordinates());
				}
				_mapTip.setFeature(this);
				_mapTip.setContent(_mapTipContent);
				if(_mapTipOptions != null) {
					// Options must hold five non-null values: draw on top, close on click, close
					// on map click, exclusive, adjust to geometry.
					_mapTip.setDrawOnTop(_mapTipOptions[0].booleanValue());
					_mapTip.setCloseOnClick(_mapTipOptions[1].booleanValue());
					_mapTip.setCloseOnMapClick(_mapTipOptions[2].booleanValue());
					_mapTip.setExclusive(_mapTipOptions[3].booleanValue());
					_mapTip.setAdjustToGeometry(_mapTipOptions[4].booleanValue());
				}
				_mapTip.setMap(getLayer().getMap());
				_layer.addMapTip(_mapTip);
			}
			else {
				getLayer().getMap().getEvents().unregister(_actionHandler, "forceclosemaptip");
				if(_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick())
					getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
				_mapTip = null;
			}
		}
	}
	
	/**
	 * Sets the maptip anchor point offset values. Combined actuator for "setMapTipContent" function.
	 * @param mapTipOffset
	 * Offsets (left, top, right, bottom).
	 */
	public void setMapTipOffset(Integer[] mapTipOffset) {
		_mapTipOffset =  mapTipOffset;
		if(_mapTip != null) {
			// A non-null array of four offsets is required while a maptip exists.
			_mapTip.setOffsetValues(mapTipOffset[0],mapTipOffset[1],mapTipOffset[2],mapTipOffset[3]);
		}
	}
	
	/**
	 * Sets the maptip "options" values. Combined actuator for "setMapTipContent" function.
	 * @param mapTipOptions
	 */
	public void setMapTipOptions(Boolean[] mapTipOptions) {
		_mapTipOptions =  mapTipOptions;
		if(_mapTip != null) {
			_mapTip.setDrawOnTop(_mapTipOptions[0].booleanValue());
			_mapTip.setCloseOnClick(_mapTipOptions[1].booleanValue());
			_mapTip.setCloseOnMapClick(_mapTipOptions[2].booleanValue());
			_mapTip.setExclusive(_mapTipOptions[3].booleanValue());
			_mapTip.setAdjustToGeometry(_mapTipOptions[4].booleanValue());
		}
	}

	public void setMapTipContent(View mapTipContent, Integer[] mapTipOffset) {
		// Offsets and options are stored before the content, so a rebuilt maptip already uses
		// them.
		setMapTipOffset(mapTipOffset);
		setMapTipContent(mapTipContent);
	}
	
	public void setMapTipContent(View mapTipContent, Boolean[] mapTipOptions) {
		setMapTipOptions(mapTipOptions);
		setMapTipContent(mapTipContent);
	}

	public void setMapTipContent(View mapTipContent, Integer[] mapTipOffset, Boolean[] mapTipOptions) {
		setMapTipOffset(mapTipOffset);
		setMapTipOptions(mapTipOptions);
		setMapTipContent(mapTipContent);
	}
	
	/**
	 * Get current maptip content.
	 * @return
	 */
	public View getMapTipContent() {
		// Returns null whenever no maptip exists, even if content has been set.
		return(_mapTip!=null ? _mapTip.getContent() : null);
	}
	/**
	 * Returns current maptip object instance.
	 * @return MapTip
	 */
	public View getMapTip() {
		return(_mapTip);
	}
	/**
	 * Destroys the current maptip (destroys only if there is a current maptip in the feature).
	 */
	public void destroyMapTip() {

		if(_mapTip != null) {
			// Destroy maptip if it exists one.
			_mapTip.destroy();
			// "mapclicked" is dropped only if the maptip registered it. When the layer unselects
			// on map click, that registration belongs to setLayer and stays.
			getLayer().getMap().getEvents().unregister(_actionHandler, "forceclosemaptip");
			if(_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick())
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
			_layer.removeMapTip(_mapTip);
			_mapTip = null;
		}


	}
	
	protected void setFeatureTouched(Float px, Float py) {
		if(_layer.getMap() != null) {
			if(px != null && py != null) {
				_layer.getMap().getEvents().trigger(new Event("featuretouched",this,px,py));
			}
			else {
				_layer.getMap().getEvents().trigger(new Event("featuretouched"));
			}
		}
	}
	
	
	public void setUnselectOnMapClick(boolean value) {
		try {
			if(value) {
				getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
			}
			else {
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
			}
		}
		catch (Exception ex) {
			Log.e("[Feature]", "Exception " + (value?"registering":"unregistering") + " mapclick events");
		}

	}
	
	protected void manageFeatureMaptip() {
		// Acts as a toggle. With no maptip it builds and shows one, a visible one is hidden or
		// destroyed, and a hidden one is repositioned and shown. It needs content and, for
		// selectable features, the selected state.
		if((getLayer() == null || getLayer().getShowMaptipEnabled()) && _mapTipContent != null && (_selectable && isSelected() || !_selectable)) {
			if(_mapTip == null) {
				// Calculate MapTip position from the bounds center or, if undefined, from the geometry.
				Coordinates mapTipCenter = null;
				// Anchor priority: bounds center, then the touched point projected onto the
				// geometry, then the middle point, centroid or first vertex when centering is
				// enabled, and otherwise the first vertex.
				if(getBounds()==null) {
					if(getGeometry() != null) {
						boolean projected = false;
						if(getProjectTouchedPointToGeometry() && isPixelTouched()) {
							double[] auxCoordsXY = _layer.getMap().getCoordFromPixelArray(getTouchedPixelX(),getTouchedPixelY(), false);
							auxCoordsXY = getGeometry().pointGeometryProjectionArray(auxCoordsXY[0], auxCoordsXY[1], _layer.getMap().getProjection());
							if(auxCoordsXY != null) {
								mapTipCenter = new Coordinates(auxCoordsXY[0],auxCoordsXY[1],getGeometry().getProjection());
								projected = true;
							}
						}
						if(!projected) {
							boolean validatedGeomType = getGeometry().isLineType();
							if(getCenterMaptipOnMiddlePoint()) {
								double[] auxCoordsXY = getGeometry().getMiddlePointArray();
								if(auxCoordsXY != null) {
									mapTipCenter = new Coordinates(auxCoordsXY[0],auxCoordsXY[1],getGeometry().getProjection());
								}
								else {
									auxCoordsXY = getGeometry().getCentroidArray();
									if(auxCoordsXY != null) {
										mapTipCenter = new Coordinates(auxCoordsXY[0],auxCoordsXY[1],getGeometry().getProjection());
									}
									else {
										mapTipCenter = new Coordinates(((Point) getGeometry().getVertices(validatedGeomType).get(0)).getX(),((Point) getGeometry().getVertices(validatedGeomType).get(0)).getY(),getGeometry().getProjection());
									}
								}
							}
							// Use the first vertex of the geometry as maptip location.
							else {
								mapTipCenter = new Coordinates(((Point) getGeometry().getVertices(validatedGeomType).get(0)).getX(),((Point) getGeometry().getVertices(validatedGeomType).get(0)).getY(),getGeometry().getProjection());
							}
						}
					}
				}
				else {
					mapTipCenter = getBounds().getCenter();
				}
				if(mapTipCenter != null) {
					if(_mapTipOffset != null) {
						_mapTip = new MapTip(getLayer().getMap().getContext(),mapTipCenter,_mapTipOffset[0],_mapTipOffset[1],_mapTipOffset[2],_mapTipOffset[3]);
					}
					else {
						_mapTip = new MapTip(getLayer().getMap().getContext(),mapTipCenter,0,0,0,0);
					}
					// A touch-derived position overrides the anchor under the same rule onTouch
					// uses to store it.
					if(getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					if(_mapTipOptions != null) {
						_mapTip.setDrawOnTop(_mapTipOptions[0].booleanValue());
						_mapTip.setCloseOnClick(_mapTipOptions[1].booleanValue());
						_mapTip.setCloseOnMapClick(_mapTipOptions[2].booleanValue());
						_mapTip.setExclusive(_mapTipOptions[3].booleanValue());
						_mapTip.setAdjustToGeometry(_mapTipOptions[4].booleanValue());
					}
					_mapTip.setFeature(this);
					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap(getLayer().getMap());
					_layer.addMapTip(_mapTip);

					// "mapclicked" is registered here only when the layer has not already
					// registered it for unselecting, which mirrors destroyMapTip.
					getLayer().getMap().getEvents().register(_actionHandler, "forceclosemaptip");
					if(_mapTip.getCloseOnMapClick())
						if(!getLayer().getUnselectFeaturesOnMapClick())
							getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
				}
			}
			else if(_mapTip.isVisible()){
				// The layer setting decides whether closing hides the maptip or destroys it.
				if(!_layer.getDestroyMapTipOnClose()) {
					_mapTip.hide();
				}
				else {
					destroyMapTip();
				}
			}
			else {
				if(getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
					_mapTip.setCoordinates(getMaptipCoordinates());
				}
				_mapTip.show();
			}
		}
	}
	/**
	 * Gets the "centerMaptipOnMiddlePoint" property value.
	 * @return
	 */
	public boolean getCenterMaptipOnMiddlePoint() {
		return(centerMaptipOnMiddlePoint);
	}
	/**
	 * Gets the "_projectTouchedPointToGeometry" property value.
	 * @return
	 */
	public boolean getProjectTouchedPointToGeometry() {
		return(_projectTouchedPointToGeometry);
	}
	
	public void hideMaptip() {
		if(_mapTipContent != null && _mapTip != null && _mapTip.isVisible()) {
			if(!_layer.getDestroyMapTipOnClose()) {
				_mapTip.hide();
			}
			else {
				destroyMapTip();
			}
		}
	}
		
	
	public void updateMaptip() {
		updateMaptip(false);
	}
	
	public void updateMaptip(boolean updateSize) {
		// A refresh happens only for a visible maptip. A resize happens regardless of visibility.
		if(_mapTipContent != null && _mapTip != null) {
			if(!updateSize) {
				if(_mapTip.isVisible()) {
					_mapTip.refresh();
				}
			}
			else {
				_mapTip.resizeContent();
			}
		}
	}

	/**
	 * Sets the events listening priority for this feature.<br>
	 * @see TouchPriority for more information about priority types.
	 */
	public void setTouchPriority(TouchPriority value) {
		_touchPriority = value;
	}
	/**
	 * Gets the current priority for this feature events.
	 * @return
	 * The touch priority, or null if not set.
	 */
	public TouchPriority getTouchPriority() {
		return(_touchPriority);
	}
	/**
	 * Sets the label style paint (Shows a normal label when the feature is not selected).<br>
	 * @param labelStyle
	 */
	public void setLabelStyle(Paint labelStyle){
		if(labelStyle != null){
			// The paint is copied, so later changes by the caller do not reach the label. Null
			// reverts to the default label paint.
			_labelStyle = new Paint(labelStyle);
		}
		else{
			_labelStyle = null;
		}
	}
	
	/**
	 * Sets the label selected style paint (Shows a label when the feature is selected).<br>
	 * @param labelStyle
	 */
	public void setLabelSelectedStyle(Paint labelStyle){
		if(labelStyle != null){
			_labelSelectedStyle = new Paint(labelStyle);
		}
		else{
			_labelSelectedStyle = null;
		}
	}
	
	/**
	 * Sets a new label value and shows it.
	 * @param labelValue
	 */
	public void setLabel(String labelValue) {
		setLabel(labelValue, true);
	}
	/**
	 * Sets a new label value and its show status. The layer is refreshed if the value changed and it is shown.
	 * @param labelValue
	 */
	public void setLabel(String labelValue, boolean showLabel) {
		// A change means differing text or a differing null state. The layer refreshes only when
		// the text changed and the label is shown, so toggling showLabel alone does not refresh.
		boolean changeValue = (_label!=null && labelValue!=null && !_label.equals(labelValue)) || (labelValue!=null && _label==null) || (labelValue==null && _label!=null);
		_label = labelValue != null ? new String(labelValue) : null;
		_showLabel = showLabel;
		if(changeValue && showLabel) {
			if(getLayer()!=null) {
				// Refresh map view for layer.
				getLayer().refresh();
			}
		}
	}
	public boolean hasLabel(){
		return _showLabel && _label!=null && !_label.isEmpty();
	}

	public void setDrawBorder(boolean value) {
		// Only rings, polygons and line types can draw a border. Any other geometry forces the
		// flag off. The geometry must be non-null.
		if (getGeometry() instanceof LinearRing || getGeometry() instanceof Polygon || getGeometry().isLineType()) {
			_drawBorder = value;
		}
		else {
			_drawBorder = false;
		}
	}
	// Style per scale.
	/** Each style list element name is a scale threshold and its value the style to use. **/
	public void setStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		// Element names must parse as decimal numbers. The list is stored before the active index
		// is computed, so a bad name throws after the list is already in place.
		_stylePerScaleList = styleList;
		setStylePerScaleActive(scaleDenominator);
	}
	public NameValueList getStylePerScaleList() {
		return(_stylePerScaleList);
	}
	public void setSelectedStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		_selectedStylePerScaleList = styleList;
		setSelectedStylePerScaleActive(scaleDenominator);
	}

	public NameValueList getSelectedStylePerScaleList() {
		return(_selectedStylePerScaleList);
	}

	public void setBorderStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		_borderStylePerScaleList = styleList;
		setBorderStylePerScaleActive(scaleDenominator);

	}

	public NameValueList getBorderStylePerScaleList() {
		return(_borderStylePerScaleList);
	}


	public void setSelectedBorderStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		_selectedBorderStylePerScaleList = styleList;
		setSelectedBorderStylePerScaleActive(scaleDenominator);
	}

	public NameValueList getSelectedBorderStylePerScaleList() {
		return(_selectedBorderStylePerScaleList);
	}
	
	public void setLabelStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		_labelStylePerScaleList = styleList;
		setLabelStylePerScaleActive(scaleDenominator);
	}

	public NameValueList getLabelStylePerScaleList() {
		return(_labelStylePerScaleList);
	}

	public void setSelectedLabelStylePerScaleList(NameValueList styleList, double scaleDenominator) {
		_selectedLabelStylePerScaleList = styleList;
		setSelectedLabelStylePerScaleActive(scaleDenominator);
	}

	public NameValueList getSelectedLabelStylePerScaleList() {
		return(_selectedLabelStylePerScaleList);
	}

	/**
	 * Picks the first element whose scale threshold is greater than or equal to the denominator,
	 * and the last element when none is. Names are expected in ascending order. Example:
	 * "5000","25000","100000" gives index 1 for 12000, index 0 for 1000 and index 2 for 500000. An
	 * empty list yields -1.
	 */
	public void setStylePerScaleActive(double scaleDenominator) {
		if(_stylePerScaleList != null) {
			int index = 0;
			int ilen = _stylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_stylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_stylePerScaleList.getSize()) {
				index = _stylePerScaleList.getSize()-1;
			}
			_stylePerScaleActive = index;
		}
		else {
			_stylePerScaleActive = null;
		}
	}

	/**
	 * Same threshold rule as setStylePerScaleActive, over the selected list.
	 */
	public void setSelectedStylePerScaleActive(double scaleDenominator) {
		if(_selectedStylePerScaleList != null) {
			int index = 0;
			int ilen = _selectedStylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_selectedStylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedStylePerScaleList.getSize()) {
				index = _selectedStylePerScaleList.getSize()-1;
			}
			_selectedStylePerScaleActive = index;
		}
		else {
			_selectedStylePerScaleActive = null;
		}
	}

	public void setBorderStylePerScaleActive(double scaleDenominator) {
		if(_borderStylePerScaleList != null) {
			int index = 0;
			int ilen = _borderStylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_borderStylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_borderStylePerScaleList.getSize()) {
				index = _borderStylePerScaleList.getSize()-1;
			}
			_borderStylePerScaleActive = index;
		}
		else {
			_borderStylePerScaleActive = null;
		}
	}

	public void setSelectedBorderStylePerScaleActive(double scaleDenominator) {
		if(_selectedBorderStylePerScaleList != null) {
			int index = 0;
			int ilen = _selectedBorderStylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_selectedBorderStylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedBorderStylePerScaleList.getSize()) {
				index = _selectedBorderStylePerScaleList.getSize()-1;
			}
			_selectedBorderStylePerScaleActive = index;
		}
		else {
			_selectedBorderStylePerScaleActive = null;
		}
	}

	public void setLabelStylePerScaleActive(double scaleDenominator) {
		if(_labelStylePerScaleList != null) {
			int index = 0;
			int ilen = _labelStylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_labelStylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_labelStylePerScaleList.getSize()) {
				index = _labelStylePerScaleList.getSize()-1;
			}
			_labelStylePerScaleActive = index;
		}
		else {
			_labelStylePerScaleActive = null;
		}
	}

	public void setSelectedLabelStylePerScaleActive(double scaleDenominator) {
		if(_selectedLabelStylePerScaleList != null) {
			int index = 0;
			int ilen = _selectedLabelStylePerScaleList.getSize();
			for(int i=0;i<ilen;i++) {
				if(scaleDenominator <= Double.parseDouble(_selectedLabelStylePerScaleList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedLabelStylePerScaleList.getSize()) {
				index = _selectedLabelStylePerScaleList.getSize()-1;
			}
			_selectedLabelStylePerScaleActive = index;
		}
		else {
			_selectedLabelStylePerScaleActive = null;
		}
	}

	public Integer getStylePerScaleActive() {
		return(_stylePerScaleActive);
	}

	public Integer getSelectedStylePerScaleActive() {
		return(_selectedStylePerScaleActive);
	}

	public Integer getBorderStylePerScaleActive() {
		return(_borderStylePerScaleActive);
	}
	public Integer getSelectedBorderStylePerScaleActive() {
		return(_selectedBorderStylePerScaleActive);
	}
	
	public int getLabelStylePerScaleActive() {
		return(_labelStylePerScaleActive != null ? _labelStylePerScaleActive : -1);
	}

	public int getSelectedLabelStylePerScaleActive() {
		return(_selectedLabelStylePerScaleActive != null ? _selectedLabelStylePerScaleActive : -1);
	}

	/**
	 * The label orientation is reset so the fit test reruns with the paint, and so the text size,
	 * of the new scale.
	 */
	public void setStylesPerScaleActives(double scale) {
		setStylePerScaleActive(scale);
		setSelectedStylePerScaleActive(scale);
		setBorderStylePerScaleActive(scale);
		setSelectedBorderStylePerScaleActive(scale);
		setLabelStylePerScaleActive(scale);
		setSelectedLabelStylePerScaleActive(scale);
		_labelOrientation = null;
	}

	// Style per zoom level.
	/** Each style list element name is a zoom level threshold and its value the style to use. **/
	public void setStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		// Element names must parse as integers. The list is stored before the active index is
		// computed.
		_stylePerZoomLevelList = styleList;
		setStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getStylePerZoomLevelList() {
		return(_stylePerZoomLevelList);
	}

	public void setSelectedStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		_selectedStylePerZoomLevelList = styleList;
		setSelectedStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getSelectedStylePerZoomLevelList() {
		return(_selectedStylePerZoomLevelList);
	}

	public void setBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		_borderStylePerZoomLevelList = styleList;
		setBorderStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getBorderStylePerZoomLevelList() {
		return(_borderStylePerZoomLevelList);
	}

	public void setSelectedBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		_selectedBorderStylePerZoomLevelList = styleList;
		setSelectedBorderStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getSelectedBorderStylePerZoomLevelList() {
		return(_selectedBorderStylePerZoomLevelList);
	}

	public void setLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		_labelStylePerZoomLevelList = styleList;
		setLabelStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getLabelStylePerZoomLevelList() {
		return(_labelStylePerZoomLevelList);
	}

	public void setSelectedLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevelIndex) {
		_selectedLabelStylePerZoomLevelList = styleList;
		setSelectedLabelStylePerZoomLevelActive(zoomLevelIndex);
	}

	public NameValueList getSelectedLabelStylePerZoomLevelList() {
		return(_selectedLabelStylePerZoomLevelList);
	}

	/**
	 * Picks the first element whose zoom threshold is less than or equal to the zoom index, and
	 * the last element when none is. Names are expected in descending order. Example:
	 * "15","10","5" gives index 1 for zoom 12, index 0 for 18 and index 2 for 3. An empty list
	 * yields -1.
	 */
	public void setStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_stylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _stylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_stylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_stylePerZoomLevelList.getSize()) {
				index = _stylePerZoomLevelList.getSize()-1;
			}
			_stylePerZoomLevelActive = index;
		}
		else {
			_stylePerZoomLevelActive = null;
		}
	}

	/**
	 * Same threshold rule as setStylePerZoomLevelActive, over the selected list.
	 */
	public void setSelectedStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_selectedStylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _selectedStylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_selectedStylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedStylePerZoomLevelList.getSize()) {
				index = _selectedStylePerZoomLevelList.getSize()-1;
			}
			_selectedStylePerZoomLevelActive = index;
		}
		else {
			_selectedStylePerZoomLevelActive = null;
		}
	}

	public void setBorderStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_borderStylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _borderStylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_borderStylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_borderStylePerZoomLevelList.getSize()) {
				index = _borderStylePerZoomLevelList.getSize()-1;
			}
			_borderStylePerZoomLevelActive = index;
		}
		else {
			_borderStylePerZoomLevelActive = null;
		}
	}

	public void setSelectedBorderStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_selectedBorderStylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _selectedBorderStylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_selectedBorderStylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedBorderStylePerZoomLevelList.getSize()) {
				index = _selectedBorderStylePerZoomLevelList.getSize()-1;
			}
			_selectedBorderStylePerZoomLevelActive = index;
		}
		else {
			_selectedBorderStylePerZoomLevelActive = null;
		}
	}

	public void setLabelStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_labelStylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _labelStylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_labelStylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_labelStylePerZoomLevelList.getSize()) {
				index = _labelStylePerZoomLevelList.getSize()-1;
			}
			_labelStylePerZoomLevelActive = index;
		}
		else {
			_labelStylePerZoomLevelActive = null;
		}
	}

	public void setSelectedLabelStylePerZoomLevelActive(int zoomLevelIndex) {
		if(_selectedLabelStylePerZoomLevelList != null) {
			int index = 0;
			int ilen = _selectedLabelStylePerZoomLevelList.getSize();
			for(int i=0;i<ilen;i++) {
				if(zoomLevelIndex >= Integer.parseInt(_selectedLabelStylePerZoomLevelList.getElement(i).getName())) {
					break;
				}
				index++;
			}
			if(index>=_selectedLabelStylePerZoomLevelList.getSize()) {
				index = _selectedLabelStylePerZoomLevelList.getSize()-1;
			}
			_selectedLabelStylePerZoomLevelActive = index;
		}
		else {
			_selectedLabelStylePerZoomLevelActive = null;
		}
	}

	public Integer getStylePerZoomLevelActive() {
		return(_stylePerZoomLevelActive);
	}
	public Integer getSelectedStylePerZoomLevelActive() {
		return(_selectedStylePerZoomLevelActive);
	}

	public Integer getBorderStylePerZoomLevelActive() {
		return(_borderStylePerZoomLevelActive);
	}
	public Integer getSelectedBorderStylePerZoomLevelActive() {
		return(_selectedBorderStylePerZoomLevelActive);
	}

	public int getLabelStylePerZoomLevelActive() {
		return(_labelStylePerZoomLevelActive != null ? _labelStylePerZoomLevelActive : -1);
	}
	public int getSelectedLabelStylePerZoomLevelActive() {
		return(_selectedLabelStylePerZoomLevelActive != null ? _selectedLabelStylePerZoomLevelActive : -1);
	}


	public void setStylesPerZoomLevelActives(int zoomLevelIndex) {
		setStylePerZoomLevelActive(zoomLevelIndex);
		setSelectedStylePerZoomLevelActive(zoomLevelIndex);
		setBorderStylePerZoomLevelActive(zoomLevelIndex);
		setSelectedBorderStylePerZoomLevelActive(zoomLevelIndex);
		setLabelStylePerZoomLevelActive(zoomLevelIndex);
		setSelectedLabelStylePerZoomLevelActive(zoomLevelIndex);
		_labelOrientation = null;
	}

	/**
	 * Scale lists are updated before zoom lists. Both calls clear the label orientation, and
	 * zoom-level styles take precedence when read.
	 */
	public void setStylesActives(double scale, int zoomLevelIndex) {
		setStylesPerScaleActives(scale);
		setStylesPerZoomLevelActives(zoomLevelIndex);
	}
	
	/**
	 * The margin is added on every side of the label box in the fit test. It does not clear the
	 * cached orientation, so it takes effect after the next reset.
	 */
	public void setLabelSafeMargin(int margin) {
		_labelSafeMargin = margin;
	}
	
	public void setMaptipCoordinates(double pointX, double pointY, String projection) {
		if(_maptipCoordinates == null) {
			_maptipCoordinates = new Coordinates(pointX, pointY, projection);
		}
		else {
			_maptipCoordinates.setValues(pointX, pointY, projection);
		}
	}
	public void setMaptipCoordinates(Coordinates mapTipLoc) {
		setMaptipCoordinates(mapTipLoc.getX(), mapTipLoc.getY(), mapTipLoc.getProjection());
	}
	public void setMaptipCoordinates(Coordinates mapTipLoc, boolean update) {
		setMaptipCoordinates(mapTipLoc);
		if(_mapTip != null && update) {
			_mapTip.setCoordinates(mapTipLoc);
		}
	}
	
	public Coordinates getMaptipCoordinates() {
		return(_maptipCoordinates);
	}
	/**
	 * Sets the mode for the maptip positioning.<br>
	 * Possible values (enumeration): ONTOUCH, CENTER.
	 * @param mode
	 */
	public void setMaptipPositioningMode(MaptipPositioning mode) {
		_maptipPositioningMode = mode;
	}
	/**
	 * Gets the current mode for the maptip positioning.<br>
	 * Possible values (enumeration): ONTOUCH, CENTER.
	 * @return
	 */
	public MaptipPositioning getMaptipPositioningMode() {
		return(_maptipPositioningMode);
	}
	/**
	 * Sets whether the marker bitmaps of this feature are recycled when it is removed from the map.
	 * Markers whose icon is held by the layer are never recycled here; when the map is being destroyed they are always recycled.
	 * @param value
	 */
	public void setRecicleMarkerBitmapOnDelete(boolean value) {
		_recicleMarkerBitmapOnDelete = value;
	}
	
	/** Checks if this feature "recicle markers" property is selected. */
	public boolean getRecicleMarkerBitmapOnDelete() {
		return(_recicleMarkerBitmapOnDelete);
	}
	
	/**
	 * Map resolution at the last orientation computation. -1 means none yet.
	 */
	protected double _labelResolution = -1;
	/**
	 * Generic feature action handler.<br>
	 * Actions allowed by this handler are:<br>
	 *  - forceclosemaptip<br>
	 *  - mapclicked<br>
	 *  - singletapconfirmed.
	 */
	protected ActionListener _actionHandler = new ActionListener() {
		@Override
		public boolean actionPerformed(Event evt) {
			if(evt.getType().compareTo("forceclosemaptip")==0) {
				if(_mapTip.isVisible()) {
					if(!getLayer().getDestroyMapTipOnClose()) {
						_mapTip.hide();
					}
					else {
						destroyMapTip();
					}
				}
			}
			else if( _mapTip != null && _mapTip.getCloseOnMapClick() && evt.getType().compareTo("mapclicked")==0){
				// A map click that also hit a feature leaves the maptip and the selection
				// untouched.
				if(getLayer()!=null && getLayer().getMap()!=null && !getLayer().getMap().getFeatureClicked()) {
					if(_mapTip.isVisible() && _mapTip.getViewVisibility()) {
						if(!getLayer().getDestroyMapTipOnClose()) {
							_mapTip.hide();
						}
						else {
							destroyMapTip();
						}
					}
					if(getLayer().getUnselectFeaturesOnMapClick() && isSelected()) {
						unselect();
					}
				}
			}
			else if(evt.getType().compareTo("singletapconfirmed")==0) {
				if(singleTapped) {
					setFeatureTouched(evt.getPxX(),evt.getPxY());
					singleTapped = false;
				}
			}
			else if(evt.getType().compareTo("mapclicked")==0 && getLayer().getUnselectFeaturesOnMapClick() && isSelected()) {
				unselect();
			}
			return(false);
		}
	};
	
	/**
	 * Feature action handler for feature tap actions.
	 * Actions allowed by this handler are:<br>
	 *  - singletapconfirmed
	 */
	protected ActionListener _actionTapHandler = new ActionListener() {
		@Override
		public boolean actionPerformed(Event evt) {
			
			boolean triggered = false;
			
			// Fires only after onTouch armed singleTapped and stored a pixel. The pixel is
			// re-tested against the current map state, and the handler returns true only when it
			// acted.
			if (drawn && (getLayer() != null && (getLayer()==null || (getLayer().getVisibility() == true && getLayer().isTouchinEnabled() == true && getLayer().isFeatureSelectionEnabled() == true))) && evt.getType().compareTo("singletapconfirmed")==0 && isPixelTouched() && isPixelInFeature(getTouchedPixelX(), getTouchedPixelY()) && singleTapped) {
				
				// Trigger the "featuretouched" event at the touched pixel.
				setFeatureTouched((float)getTouchedPixelX(), (float)getTouchedPixelY());
				
				// Show, hide or create the feature maptip.
				manageFeatureMaptip();
				
				// Clear stored touched pixel information.
				clearTouchedPixel();

				singleTapped = false;
				triggered = true;
			}
			return(triggered);
		}
	};
}
