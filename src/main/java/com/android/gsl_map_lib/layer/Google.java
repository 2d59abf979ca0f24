package com.android.gsl_map_lib.layer;

import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.tile.WMSTile;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Class which represents a Google Maps layer
 * 
 */
public class Google extends Grid implements ActionListener {

	private GSLMapView _googleGroupView = null;
	private String _apiKey = "";
	private ArrayList<Double> _resolutionList = new ArrayList<Double>();
	public boolean _closestResolution = true;
	private Integer _minZoomLevel = null;
	private Integer _maxZoomLevel = null;
	private boolean sphericalMercator = false;
	private ArrayList<Double> _mercatorResolutionList = null;
	public static int MAX_ZOOM_LEVEL = 21;
	private int _zoomLevelCorrection = -1;
	private OnMapReadyCallback mOnMapReadyCallback;

	/**
	 * Constructor : Google layer. Define OnMapReady Callback that will be requested once the MapView is created, ie during Map creation.
	 * <b>Must be set before map parsing</b>
	 * @param name : Name for the layer.
	 * @param callback : OnMapReady callback.
	 */
	public Google(String name, OnMapReadyCallback callback) {
		super(name);
		// The callback has to be stored before setMap, because createGoogleMapObject reads it when
		// the view is built.
		this.setOnMapReadyCallback(callback);
		init();
	}


	public Google(String name, String apiKey) {
		super(name);
		_apiKey = apiKey;
		init();
	}

	/**
	 * Constructor : Google layer.
	 *
	 * @param name
	 *            : Name for the layer.
	 * @param apiKey
	 *            : Authentication Key or URL for the layer.
	 * @param minZoomLevel
	 *            : Minimum zoom level accessible.
	 * @param maxZoomLevel
	 *            : Maximum zoom level accessible.
	 */
	public Google(String name, String apiKey, int minZoomLevel,
			int maxZoomLevel) {

		super(name);
		_apiKey = apiKey;
		init();

		// Both setters clamp out-of-range values into 0..21 rather than rejecting them.
		setMinZoomLevel(minZoomLevel);
		setMaxZoomLevel(maxZoomLevel);
	}

	/**
	 * Constructor : Google layer.
	 * 
	 * @param name
	 *            : Name for the layer.
	 * @param apiKey
	 *            : Authentication Key or URL for the layer.
	 * @param minZoomLevel
	 *            : Minimum zoom level accessible.
	 * @param maxZoomLevel
	 *            : Maximum zoom level accessible.
	 * @param useSphericalMercator
	 *            :if true, this layer will use the OpenStreetMap-compatible
	 *            gridding system.
	 */
	public Google(String name, String apiKey, int minZoomLevel,
			int maxZoomLevel, boolean useSphericalMercator) {

		super(name);
		_apiKey = apiKey;
		sphericalMercator = useSphericalMercator;
		// sphericalMercator must be set before init() so the Mercator list is built. init() must
		// run before the range check, which reads _resolutionList.
		init();

		// Checks for impossible values for the min and max zoom levels
		if (minZoomLevel < 0 || minZoomLevel >= _resolutionList.size()
				|| maxZoomLevel < 0 || maxZoomLevel >= _resolutionList.size()
				|| maxZoomLevel < minZoomLevel) {
			_minZoomLevel = null;
			_maxZoomLevel = null;
		} else {
			_minZoomLevel = minZoomLevel;
			_maxZoomLevel = maxZoomLevel;
		}
	}
    /**
     * Constructor : Google layer.
     *
     * @param name
     *            : Name for the layer.
     * @param apiKey
     *            : Authentication Key or URL for the layer.
     * @param minZoomLevel
     *            : Minimum zoom level accessible.
     * @param maxZoomLevel
     *            : Maximum zoom level accessible.
     * @param useSphericalMercator
     *            :if true, this layer will use the OpenStreetMap-compatible
     *            gridding system.
     * @param callback
     *            : OnMapReady callback, ignored if null.
     */
    public Google(String name, String apiKey, int minZoomLevel,
            int maxZoomLevel, boolean useSphericalMercator, OnMapReadyCallback callback) {

        super(name);
        _apiKey = apiKey;
        sphericalMercator = useSphericalMercator;
        init();
        setMinZoomLevel(minZoomLevel);
        setMaxZoomLevel(maxZoomLevel);
        if(callback != null){
        	this.setOnMapReadyCallback(callback);
        }
    }
	public Google(String name, String apiKey, boolean useSphericalMercator) {
		super(name);
		_apiKey = apiKey;
		sphericalMercator = useSphericalMercator;
		init();
	}

	public void init() {
		// Each call appends 22 more resolutions, so init should run once per instance.
		this.setType("GOOGLE");
		this.setIsBaseLayer(true);
		this.changeProjection("EPSG:4326");

		// 1.40625 is 360/256. Each following level halves the previous one, giving levels 0 to 21.
		_resolutionList.add(1.40625); // Zoom Level 0
		_resolutionList.add(0.703125);
		_resolutionList.add(0.3515625);
		_resolutionList.add(0.17578125);
		_resolutionList.add(0.087890625);
		_resolutionList.add(0.0439453125);
		_resolutionList.add(0.02197265625);
		_resolutionList.add(0.010986328125);
		_resolutionList.add(0.0054931640625);
		_resolutionList.add(0.00274658203125);
		_resolutionList.add(0.001373291015625);
		_resolutionList.add(0.0006866455078125);
		_resolutionList.add(0.00034332275390625);
		_resolutionList.add(0.000171661376953125);
		_resolutionList.add(0.0000858306884765625);
		_resolutionList.add(0.00004291534423828125);
		_resolutionList.add(0.00002145767211914062);
		_resolutionList.add(0.00001072883605957031);
		_resolutionList.add(0.00000536441802978515);
		_resolutionList.add(0.00000268220901489257);
		_resolutionList.add(0.000001341104507446289);
		_resolutionList.add(0.0000006705522537231445);

		// The following is needed if the system uses OpenStreetMap gridding
		// system
		if (this.sphericalMercator) {
			initMercatorParameters();
		}
	}

	public Integer getMinZoomLevel() {
		return _minZoomLevel;
	}

	public Integer getMaxZoomLevel() {
		return _maxZoomLevel;
	}

	/**
	 * A value of -3 becomes 0, and 30 becomes 21. Null passes through and means no limit.
	 */
	public void setMinZoomLevel(Integer value) {
		if (value != null) {
			if (value < 0) {
				value = 0;
			} else if (value > _resolutionList.size() - 1) {
				value = _resolutionList.size() - 1;
			}
		}
		_minZoomLevel = value;
	}

	public void setMaxZoomLevel(Integer value) {
		if (value != null) {
			if (value < 0) {
				value = 0;
			} else if (value > _resolutionList.size() - 1) {
				value = _resolutionList.size() - 1;
			}
		}
		_maxZoomLevel = value;
	}

	@Override
	public void refresh() {
		this.setCenter(this.getCenter());
	}

	@Override
	public WMSTile createTile(int width, int height, Pixel pixel) {
		// Not used.
		return null;
	}

	@Override
	public void initTileMatrix() {
		// Do nothing.
	}

	/**
	 * Keeps this layer's projection at EPSG:4326 and reprojects the extent
	 * if its projection differs.
	 */
	@Override
	public void changeProjection(String value) {
		// Never change projection, ever.
		this._projection = "EPSG:4326";
		if ((_extent != null)
				&& (_extent.getProjection().compareTo(this._projection) != 0)) {
			_extent.changeProjection(this._projection);
		}
	}

	/**
	 * Updates the zoom level so that it doesn't surpass the limits set by the
	 * user.
	 */
	private void updateZoomLevel() {
		
		if(this.getGoogleMapObject().isMapReady() && this.getGoogleMapObject().getGoogleMap() != null){
			
			int currentZoomLevel = getZoomForResolution(this._map.getResolution());
			int maxAvailableZoomLevel = getMaxZoomLevelAvailable();

			// Default values
			Integer maxZoomLevel = this.getMaxZoomLevel();
			if (maxZoomLevel == null || maxZoomLevel > maxAvailableZoomLevel) {
				maxZoomLevel = maxAvailableZoomLevel;
			}
	
			int minZoomLevel = 0;
			if (this._minZoomLevel != null) {
				minZoomLevel = this._minZoomLevel;
			}
	
			if (currentZoomLevel > maxZoomLevel) {
				// The layer zoom index is turned into a resolution, then into the map's own zoom
				// value.
				this.getMap().zoomTo(this.getMap().getZoomForResolution(this._resolutionList.get(maxZoomLevel)));
			} else if (currentZoomLevel < minZoomLevel) {
				this.getMap().zoomTo(this.getMap().getZoomForResolution(this._resolutionList.get(minZoomLevel)));
			}
	
		}
	}

	/**
	 * Switches the hybrid view on or off.
	 * 
	 * @param on
	 */
	public void setHybridView(final boolean on) {
		if (_googleGroupView != null) {
			_googleGroupView.setHybrid(on);
			// Zoom limits are applied again after the view type changes.
			updateZoomLevel();
		}
	}

	@Override
	public boolean actionPerformed(Event e) {
		return false;
	}

	public void setOnMapReadyCallback(OnMapReadyCallback callback) {
		mOnMapReadyCallback = callback;
	}

	public OnMapReadyCallback getOnMapReadyCallback() {
		return mOnMapReadyCallback;
	}

	protected void createGoogleMapObject(Map map) {
		GSLMapView mapView = new GSLMapView(map.getContext());
		mapView.setLayoutParams(new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The MapView needs onCreate before getMapAsync. Passing null means there is no saved
		// state to restore.
		mapView.onCreate(null); //Call the view creation event
		if(mOnMapReadyCallback != null){
			// A custom callback replaces the default one, so this layer does not set the view's
			// GoogleMap or ready flag.
			mapView.getMapAsync(mOnMapReadyCallback);	
		}else{
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// Runs asynchronously on the main thread, after setGoogleMapObject below has
					// stored the view.
					_googleGroupView.setGoogleMap(googleMap);
					_googleGroupView.setMapReady(true);
				}
			});
		}
		this.setGoogleMapObject(mapView);
	}

	public void setGoogleMapObject(GSLMapView mapView) {
		_googleGroupView = mapView;
	}

	@Override
	public void setMap(final Map map) {

		this._map = map;
		
		if(_maxExtent == null && _map.getMaxExtent() != null){
			// Cloned so that reprojecting the layer's copy leaves the map's extent untouched.
			_maxExtent = _map.getMaxExtent().clone();
			if (_maxExtent.getProjection().compareTo(_projection) != 0 ) {
				_maxExtent.changeProjection(_projection);
			}
		}
		
		map.addGoogleView();
		
		// The view is created once and reused if setMap is called again.
		if(_googleGroupView == null){
			createGoogleMapObject(map);
		}
		
		// Set Overlay panel.
		_googleGroupView.setOverlayPanel(map.getGoogleView().getOverlayPanel());
		// Updates map's google View.
		map.getGoogleView().setGoogleLayer(this);
		map.getGoogleView().setVisibility(View.INVISIBLE);

		// A new listener is registered on every setMap call, so repeated calls add duplicate
		// listeners.
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event e) {

				// The overlay is refreshed only while this layer is attached and visible.
				if (_map != null && Google.this.getVisibility()) {
					if ((e.getType().compareTo("removelayer") == 0)
							|| (e.getType().compareTo("addlayer") == 0)) {
						_map.getGoogleView().getOverlayPanel().refreshPanel();
					}
				}

				return false;
			}
		};
		
		map.getEvents().register(listener,"removelayer");
		map.getEvents().register(listener,"addlayer");

		this.inRange = this.calculateInRange();
		this.display(this.inRange);

	}

	@Override
	public void setVisibility(boolean value) {
		_visibility = value;

		if (_googleGroupView != null) {
			if (value) {
				_googleGroupView.setVisibility(View.VISIBLE);
			} else {
				_googleGroupView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public GSLMapView getGoogleMapObject() {
		return _googleGroupView;
	}

	public ArrayList<Double> getResolutions() {
		return _resolutionList;
	}

	public int getZoomForResolution(double res) {
		int zoom = -1;
			
			if(this._resolutionList.size() == 0){
				return -1;
			}else{

			// An exact match returns its index. An empty list returns -1 above.
			zoom = this._resolutionList.indexOf(res);
			if (zoom == -1) {
				
				int minZoom = 0;
				if (_minZoomLevel != null)
					minZoom = _minZoomLevel;
	
				int maxZoom = this._resolutionList.size() - 1;
				if (_maxZoomLevel != null)
					maxZoom = _maxZoomLevel;
	
				// verifying if resolution might be <= to a limit
				if (res > this._resolutionList.get(minZoom)) {
					zoom = minZoom;
				}else{
					for (int i = minZoom + 1; i < this._resolutionList.size(); i++) {
						if ((this._resolutionList.get(i - 1) > res)
								&& (res > this._resolutionList.get(i))) {
							// verifying if resolution is between two values
							zoom = i;
							break;
						}
					}
				}
	
				if (zoom == -1) { 
					// if res is not in bounds neither equal to one of the
					// resolutions
					zoom = maxZoom;
				}
			}

			return zoom;
		}
	}

	public int getZoom() {
		// Returns 0 while no map view exists.
		return (this.getGoogleMapObject() != null) ? this.getGoogleMapObject().getZoom() : 0;
    }

	/**
	 * Sets the _googleView's zoom
	 * 
	 * @param zoom
	 */
	public void setZoom(int zoom) {
		if (this.getGoogleMapObject() != null) {
			this.getGoogleMapObject().setZoom(zoom);
		}
	}
	
	
	public void setCenter(LatLng point) {
		if ( point != null && this.getGoogleMapObject() != null) {
			this.getGoogleMapObject().setCenter(point);
		}
	}


	public int getMaxZoomLevelAvailable() {
		// Returns -1 while no map view exists.
		return (this.getGoogleMapObject() != null) ? this.getGoogleMapObject().getMaxZoomLevel() : -1;
	}

	/**
	 * Returns this layer's center, or null if there is no map view.
	 * 
	 * @return
	 */
	public LatLng getCenter() {
		return (this.getGoogleMapObject() != null) ? this.getGoogleMapObject().getMapCenter() : null;
	}


	/**
	 * Initializes the resolution list needed for the tile system if this layer
	 * uses the OpenStreetMap-compatible griding system.
	 */
	public void initMercatorParameters() {
		this._mercatorResolutionList = new ArrayList<Double>();
		Double halfEquator = 20037508.34; // Equator length/2 in Spherical
		// Mercator
		Double defRes = (halfEquator * 2) / 256; // Resolution at zoom level 0

		// Maximum zoom on Google is 21.
		int maxZ = MAX_ZOOM_LEVEL;
		// With the 22-entry list in place, maxZ is 21. MAX_ZOOM_LEVEL is used only when that list
		// is empty.
		if ((this._resolutionList != null) && (this._resolutionList.size() > 0)) {
			maxZ = this._resolutionList.size() - 1;
		}
		for (int i = 0; i <= maxZ; i++) {
			double z = (defRes / (Math.pow(2, i)));
			this._mercatorResolutionList.add(z);
		}
	}

	/**
	 * Gets the Spherical Mercator resolution for a zoom level
	 * 
	 * @param zoomLevel
	 * @return
	 */
	public Double getMercatorResolution(int zoomLevel) {
		if (this._mercatorResolutionList != null) {
			int xMin = 0;
			if (this._minZoomLevel != null) {
				xMin = this._minZoomLevel;
			}
			// zoomLevel is counted from the minimum zoom level: a minimum of 3 and a level of 2
			// read index 5.
			zoomLevel += xMin;

			// Checks for index out of bounds
			if (zoomLevel >= 0
					&& zoomLevel < this._mercatorResolutionList.size()) {
				return this._mercatorResolutionList.get(zoomLevel);
			}
		}
		return null;

	}

	/**
	 * Returns whether or not usesSphericalMercator is set to true.
	 * 
	 * @return boolean usesSphericalMercator
	 */
	public boolean usesSphericalMercator() {
		return this.sphericalMercator;
	}

	public void destroy() {
		this._googleGroupView = null;
		this._apiKey = null;
		if (this._resolutionList != null) {
			this._resolutionList.clear();
		}
		this._resolutionList = null;

		this._minZoomLevel = null;
		this._maxZoomLevel = null;

		if (this._mercatorResolutionList != null) {
			this._mercatorResolutionList.clear();
		}
		this._mercatorResolutionList = null;

		// The fields are cleared first; afterwards getResolutions returns null.
		super.destroy();
	}

}
