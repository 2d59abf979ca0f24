/*
 * Abstract map screen that builds a tiled map with a normal base layer and two Google base layers,
 * styles polygon, line and point features, sends map events to overridable hooks and runs the flow
 * that centres the map on the user's location. onCreate reads intent extras and resources before
 * the superclass setup. onInit then configures feature types and listeners, restores the stored
 * base layer and wires the buttons. Permission callbacks create a MapLocator and pick the first
 * centre and zoom. The base layer dialog and the overlay/filter dialog change baseLayer,
 * mFilterData and layer visibilities, and save the choices in the Application object; the nested
 * task classes hold the activity weakly, and onDestroy cancels the tasks kept in its lists.
 */
package es.valnerix.mapajovenes.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.sylerio.android.location.LocatorMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import es.valnerix.mapajovenes.ActivityLocator;
import es.valnerix.mapajovenes.AppUtils;
import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.MapUtils;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.mapviewer.Facade;
import es.valnerix.mapajovenes.mapviewer.MapActivity;
import es.valnerix.mapajovenes.mapviewer.MapLocator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class BaseMapActivity extends MapActivity implements LocatorMap.LocatorMapFacade {

	/**
	 * The ordinal of each constant is used as the request code: LOCATOR is given to MapLocator as
	 * 0, and onActivityResult maps an incoming code back through values().
	 */
	public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {
		LOCATOR
	}

	/**
	 * A remembered map centre; both coordinates are null while none is stored, and resetMapState
	 * clears them while holding this object's lock.
	 */
	static class MapCenter {
		Double x = null;
		Double y = null;
	}

	/**
	 * Name looked up in onViewChangedEvent to find the WMSC layer whose tile matrix is set up the
	 * first time the normal base layer is shown after start-up.
	 */
	public static String IDEZAR_LAYER_NAME = "IDEZar Tileado";

	ImageButton buttonNextFeature;
	ImageButton buttonPrevFeature;

	/**
	 * Set by selectFeature on a selection event and cleared by unselectFeature. It is used to
	 * refresh the maptip after a base layer change, and to drop the selection when the overlay
	 * dialog hides the feature's layer.
	 */
	Feature mFeatureSelected;

	/**
	 * Starts at 200 and onCreate replaces it with the integer parsed from the
	 * config_mapButtons_alpha string.
	 */
	private int mapButtonsAlpha = 200;
	// These arrays are used to build the selector dialog, the mOverlayLayerNames must match the overlay layers names
	String[] mOverlayLayerNames;
	/**
	 * Parallel to mOverlayLayerNames and mOverlayLayerIcons: index i of each array describes the
	 * same row in the overlay dialog.
	 */
	String[] mOverlayLayerTitles;

	String[] mOverlayLayerIcons;
	
	Application mApplication;
	/**
	 * List handed out by getAppMapButtons. onInit and addZoomButtons append the base layer,
	 * overlay and zoom buttons, and onDestroy clears it and sets it to null.
	 */
	ArrayList<ImageView> appButtons = new ArrayList<ImageView>();
	ArrayList<NameValueList> appButtonsProperties = new ArrayList<NameValueList>();
	/**
	 * Current base layer. onInit restores it from the name stored in the Application, defaulting
	 * to NORMAL, and the base layer dialog changes it.
	 */
	private Facade.BaseLayer baseLayer;
	/**
	 * Choice made in the base layer dialog before it is compared with baseLayer; it is reset to
	 * null each time the dialog is built.
	 */
	private Facade.BaseLayer baseLayerTemp;

	/**
	 * Created by addLocator once location permission is granted. onStop, onRestart, onDestroy,
	 * onActivityResult and onCreateDialog pass on to it only when it is not null.
	 */
	MapLocator locator;

	String mPlotInfoJSON;

	Typeface semiBoldTypeface, regularTypeface, lightTypeface;
	public static String STATIC_MAP_PARAM = "static_map_param";
	public static String USER_LOCATION_ENABLED_MAP_PARAM = "user_location_enabled_map_param";
	public static String LAYER_TREE_ENABLED_MAP_PARAM = "layer_tree_enabled_map_param";
	
	/**
	 * Becomes true near the end of onInit, after the base layer is selected. onResume,
	 * onMapContainerResizedEvent, resizeMap and the configuration listener check it before they
	 * touch the map.
	 */
	boolean mMapInitialized;

	/*
	 * Control to avoid to execute the code that depends on the map size several times
	 */
	boolean mMapSizeUpdated = false;
	/**
	 * Makes updateMapCenter run only for the first permission result, granted or denied; later
	 * results only update the location button.
	 */
	boolean mLocationPermissionInitialized = false;
	/**
	 * Max extent used while a Google base layer is active. updateMaxExtent computes it on its
	 * first call and reuses it afterwards.
	 */
	Extent mGoogleMaxExtent = null;
	
	final MapCenter mMapCenter = new MapCenter();

	/**
	 * Read in onInit from config_center_on_fixed_extent. When true, the base layer button is not
	 * made visible at setup, and onResume hides or shows it together with the base layer and the
	 * Google view according to connectivity.
	 */
	protected boolean mHideBaseLayerIfOffline = false;
	/**
	 * Never reassigned, so it stays true and the base layer dialog offers only the IDEZar, Google
	 * and hybrid entries.
	 */
	private boolean offlineModeDisabled = true;
	/**
	 * Connectivity seen at the previous onResume. Only a change from offline to online makes
	 * onResume show the base layer and the Google view again.
	 */
	protected boolean mOnlineStatus = true;

	ImageButton mButtonBaseLayers = null;
	
	float mDeviceDensityFactor = 0;
	
		
	/**
	 * Read from config_map_wait_for_first_location. When true, updateMapCenter shows a waiting
	 * dialog until a first fix arrives or the timeout fires; when false, hideWaitingLocationDialog
	 * does nothing at all.
	 */
	boolean mWaitForFirstLocation = false;
	/**
	 * True while the waiting dialog expects a first fix. A drag or zoom gesture by the user clears
	 * it, so a fix that comes later does not recentre the map through onFirstLocationCentered.
	 */
	boolean mWaitingforLocation = false;
	
	MaterialDialog mLoadingDialog;	
	MaterialDialog mWaitingLocationLoadingDialog;
	
	Handler mGPSFirstLocationHandler;
	Runnable mGPSFirstLocationRunnable;
	/**
	 * Milliseconds. config_first_location_timeout is given in seconds, so a value of 15 becomes
	 * 15000.
	 */
	Long mGPSFirstLocationTimeout;
	
	SharedPreferences mPreferences;

	/**
	 * Set when the user presses Ok in the locator's location dialog. The next onResume then asks
	 * the locator to check the location again, and clears the flag.
	 */
	boolean mLocationSettingsAccessed = false;

	/*
	 * true once the normal base layer has been shown
	 */
	boolean normalViewInitialized = false;
	/**
	 * Default factory that returns the empty drawable at position TOP for every type.
	 * configMapViewer replaces it with an instance that gives the same answers, and
	 * getAppInterface passes it on.
	 */
	Facade.IconFactory poiIconFactory = new Facade.IconFactory() {
		@Override
		public int getIcon(String typeName, boolean selected) {
			return R.drawable.empty;
		}

		@Override
		public String getIconPosition(String typeName, boolean selected) {
			return "TOP";
		}

	};

	MaterialDialog mBaseLayerDialog = null;
	MaterialDialog mLayerDialog = null;

	/**
	 * While centerMapOnLocationOk is true, a true value makes the next centerMap call skip
	 * centring and reset this flag to false. onCreate sets it true and updateMapCenter sets it
	 * false.
	 */
	boolean ignoreLocation = false;
	/**
	 * centerMap moves the map only after updateMapCenter sets this flag, which happens only on the
	 * branch that centres on the user with permission.
	 */
	boolean centerMapOnLocationOk = false;
	/**
	 * mIsStaticMap, mEnableUserLocation and mEnableLayerTree get the defaults false, true and true
	 * in onCreate; a matching intent extra overrides each one.
	 */
	boolean mIsStaticMap = false;
	protected boolean mEnableUserLocation = false;
	boolean mEnableLayerTree = false;
	
	/**
	 * The nested AsyncTask adds itself to this list in onPreExecute and removes itself when it
	 * finishes or is cancelled. onDestroy cancels every task in this list and in the two lists
	 * below, then sets all three to null.
	 */
	public ArrayList<AsyncTask> pendingAsyncTasks = new ArrayList<AsyncTask>();
	public ArrayList<ProgressAsyncTask> progressAsyncTasks = new ArrayList<ProgressAsyncTask>();
	public ArrayList<RequestAsyncTask> pendingRequestAsyncTasks = new ArrayList<RequestAsyncTask>();
	
	public boolean getIgnoreLocation() {
		return ignoreLocation;
	}

	@Override
	public LocatorMap getLocatorMap() {
		return null;
	}


	@Override
	public boolean isLocationInMaxExtent(Location location) {	
		return getFacade().isLocationInMaxExtent(location);
	}


	/**
	 * Centres only after updateMapCenter has enabled it. While ignoreLocation is set, one call is
	 * swallowed and clears the flag, so the call after it centres the map.
	 */
	@Override
	public void centerMap(Location location) {
		if (centerMapOnLocationOk && !ignoreLocation ) {
			getFacade().centerMap(location);
		} else if (centerMapOnLocationOk) {
			ignoreLocation = false;
		}
	}

	/**
	 * Same gating as centerMap(Location); the zoom level is passed on to the facade.
	 */
	@Override
	public void centerMap(Location location, int zoomLevel) {
		if (centerMapOnLocationOk && !ignoreLocation ) {
			getFacade().centerMap(location, zoomLevel);
		} else if (centerMapOnLocationOk) {
			ignoreLocation = false;
		}
	}

	@Override
	public void setLocationButtonStatus(boolean located) {}
	
	/**
	 * Draws the user marker with the normal icon when located is true, and with the stale icon
	 * otherwise.
	 */
	@Override
	public void drawUser(Location location, boolean located) {		
		facadeApp.drawUser(this, location, 
				located?R.drawable.ic_user_normal:R.drawable.ic_user_stale,
					true);
	}

	@Override
	public boolean isUserLocationDrawn() {
		return facadeApp.isUserLocationDrawn();
	}
	
	@Override
	protected boolean isStaticMap() {
		return mIsStaticMap;
	}
	
	protected boolean isUserLocationEnabled() {
		return mEnableUserLocation;
	}
	
	protected boolean isLayerTreeEnabled() {
		return mEnableLayerTree;
	}

	/**
	 * Builds the indeterminate progress dialog once; if the dialog already exists, a later call
	 * changes nothing, not even its message. Touches outside the dialog do not cancel it; any
	 * other cancel calls onLoadingDialogCancel.
	 */
	protected void createLoadingDialog(Context context, String message) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new MaterialDialog.Builder(context)
			.progress(true, 0)
			.build();
			mLoadingDialog.setCanceledOnTouchOutside(false);
			
			if (message != null) {
				mLoadingDialog.setContent(message);
			} 
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onLoadingDialogCancel();					
				}
			});
			
		}
	}

	/**
	 * By default, cancelling the loading dialog closes the activity; subclasses can override this.
	 */
	protected void onLoadingDialogCancel() {
		finish();
	}
	
	public void clickOnToolbar(View view) {
		
	}
	
	public void clickOutOfToolbar(View view) {
		
	}
	
	
	/**
	 * Dismisses only when the dialog exists and is showing, so repeated calls do nothing; the app
	 * interface's hideLoadingDialog forwards here.
	 */
	protected void hideLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// The launch flags are reset on every onCreate and the intent then overrides them, so
		// values from an earlier launch of the activity never carry over.
		mApplication =  (Application) getApplication();
		mPlotInfoJSON = null;
		mMapInitialized = false;
		ignoreLocation = true;
		centerMapOnLocationOk = false;
		mIsStaticMap = false;
		mEnableUserLocation = true;
		mEnableLayerTree = true;
		
		// Each extra replaces its default only when present; the fallback passed to
		// getBooleanExtra repeats the current default.
		Intent intent = getIntent();
		if (intent != null) {
			if(intent.hasExtra(STATIC_MAP_PARAM)) {
				mIsStaticMap = intent.getBooleanExtra(STATIC_MAP_PARAM,mIsStaticMap);
			}
			
			if(intent.hasExtra(USER_LOCATION_ENABLED_MAP_PARAM)) {
				mEnableUserLocation = intent.getBooleanExtra(USER_LOCATION_ENABLED_MAP_PARAM,mEnableUserLocation);
			}
			
			if(intent.hasExtra(LAYER_TREE_ENABLED_MAP_PARAM)) {
				mEnableLayerTree = intent.getBooleanExtra(LAYER_TREE_ENABLED_MAP_PARAM,mEnableLayerTree);
			}
		}

		
		// super.onCreate runs only after the flags are known, so isStaticMap, which overrides a
		// superclass method, already returns this launch's value during the superclass setup.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		
		mapButtonsAlpha = Integer.valueOf(this.getString(R.string.config_mapButtons_alpha));

		mOverlayLayerNames = null;
		mOverlayLayerTitles = null;
		buttonPrevFeature = null;
		buttonNextFeature = null;
		// Built here with the layer loading message; the app interface's hideLoadingDialog
		// dismisses it.
		createLoadingDialog(this, getString(R.string.map_loading_layers));

		// Subclasses restore saved state in this hook; the base method does nothing.
		unbundleCurrentData(savedInstanceState);

		semiBoldTypeface = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-SemiBold.ttf");
		regularTypeface = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");
		lightTypeface = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Light.ttf");

		mWaitForFirstLocation = getResources().getBoolean(R.bool.config_map_wait_for_first_location);	
		mGPSFirstLocationTimeout = Long.parseLong(getString(R.string.config_first_location_timeout)) * 1000L;
		
		createGoogleLayer(savedInstanceState);
	}

	@Override
	protected void onInit() {		
		// Feature styles and map event listeners are set up first, before any base layer is
		// restored or selected.
		configMapViewer();

		// Restore the base layer selected previously
		String baseLayerString = mApplication.getSelectedBaseLayer();

		// An empty stored name, or one that matches no BaseLayer constant, leaves baseLayer as it
		// is; if it is still null, it becomes NORMAL.
		if (!baseLayerString.isEmpty()) {
			try{
				baseLayer = Facade.BaseLayer.valueOf(baseLayerString);
			} catch (IllegalArgumentException ex){
				// Unknown name: the default base layer is used
			}
		} 
		
		if(baseLayer==null) {
			baseLayer = Facade.BaseLayer.NORMAL;
		}

		try {
			// Marking NORMAL as shown here stops onViewChangedEvent from calling initTileMatrix
			// when NORMAL is the base layer chosen at start-up.
			if (baseLayer == Facade.BaseLayer.NORMAL) {								
				normalViewInitialized = true;
			}

			// A failure while selecting the layer or laying out the interface is printed and
			// swallowed, so mMapInitialized is still set and the rest of setup still runs.
			getFacade().selectBaseLayer(baseLayer);
			updateInterfaceLayout();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		mMapInitialized = true;

		// The same config_center_on_fixed_extent flag also makes updateMapCenter prefer the fixed
		// extent; here it controls whether the base layer button depends on connectivity.
		mHideBaseLayerIfOffline = getResources().getBoolean(R.bool.config_center_on_fixed_extent);
		
		mButtonBaseLayers=(ImageButton)findViewById(R.id.btn_base_layers);
		if (mButtonBaseLayers != null) {
			mButtonBaseLayers.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showChangeBaseLayerDialog();
				}
			});	
			
		    // When the flag is set, the button keeps its layout visibility here and onResume
		    // decides it from connectivity.
		    if(!mHideBaseLayerIfOffline) {
		    		mButtonBaseLayers.setVisibility(View.VISIBLE);		    			    		
		    	}
		    appButtons.add(mButtonBaseLayers);
		}
		
		
		initializeInterface();

		loadOverlayLayers();
		
		// Zoom buttons are added to an interactive map when no gesture control was added, or when
		// config_wmsclient_addzoombuttons is exactly the string "1".
		if (!isStaticMap() && (!mGestureControlAdded || getString(R.string.config_wmsclient_addzoombuttons).compareTo("1") == 0)) {
			addZoomButtons();
		}

		// The overlay button is wired only when the layer tree is enabled and loadOverlayLayers
		// filled in at least one name; the base loadOverlayLayers leaves mOverlayLayerNames null,
		// so a subclass has to supply it.
		if (isLayerTreeEnabled() && mOverlayLayerNames != null && mOverlayLayerNames.length > 0) {
			ImageButton buttonOverlayLayers=(ImageButton)findViewById(R.id.btn_overlay_layers);
			if (buttonOverlayLayers != null) {
				buttonOverlayLayers.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						showChangeOverlayLayerDialog();
					}
				});
				appButtons.add(buttonOverlayLayers);		
				buttonOverlayLayers.setVisibility(View.VISIBLE);
			}
		}

		// Runs after every button has been appended to appButtons, the list that getAppMapButtons
		// returns.
		getFacade().addAppButtons();
		
		
		boolean userLocationEnabled=isUserLocationEnabled();
		// The location button starts hidden. onLocationPermissionGranted shows it and
		// onLocationPermissionDenied keeps it hidden.
		if (userLocationEnabled) {
			mMyLocationButton = (ImageView) findViewById(R.id.btn_mylocation);
			mMyLocationButton.setVisibility(View.GONE);
		}

		if ( getParent() instanceof MainActivity ) {
			// Notify the parent activity that the map is configured
			MainActivity parent = (MainActivity) getParent();
			parent.onMapConfigured();
		}
	}

	/**
	 * Forwards to the onMapLoaded hook, which does nothing in this class.
	 */
	public void onMapReady() {
		onMapLoaded();
	}

	protected void initializeInterface() {
		
	}

	/**
	 * Add zoom buttons 
	 */
	private void addZoomButtons() {
		// Nothing is added while the facade has no map. Each button zooms exactly one level from
		// the current one; for example, level 7 goes to 8 or to 6.
		if(getMapFacade().getMap() != null) {	
			ImageView button=(ImageView)findViewById(R.id.button_zoom_in);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						getMapFacade().getMap().zoomTo(getMapFacade().getMap().getZoomLvl()+1);	           
					}
				});
			}
			appButtons.add(button);

			button=(ImageView)findViewById(R.id.button_zoom_out);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						getMapFacade().getMap().zoomTo(getMapFacade().getMap().getZoomLvl()-1);
	
					}
				});
			}
			appButtons.add(button);
		}
	}
	
	
	protected void onMapLoaded() {
		
	}
	
	/**
	 * Reads config_intial_fixed_extent as minX, minY, maxX, maxY and a projection string, then
	 * sets the map to that extent. Returns false when the array is empty or when any step throws,
	 * for example on a non-numeric entry or fewer than five items; callers then reapply the
	 * current extent.
	 */
	protected boolean centerMapOnFixedExtent() {
		
		try {
			String[] intialExtent = getResources().getStringArray(R.array.config_intial_fixed_extent);
			if (intialExtent.length > 0) {
				Extent extent = new Extent(Double.parseDouble(intialExtent[0]),Double.parseDouble(intialExtent[1]),Double.parseDouble(intialExtent[2]),Double.parseDouble(intialExtent[3]),intialExtent[4]);								
				facadeApp.getMapFacade().getMap().setExtent(extent);
				return true;
			}
		} catch (Exception ex) {}
		
		return false;
	}
	
	/**
	 * updateMapCenter calls this when centring on the user is allowed but no user location is
	 * drawn yet; it does nothing here.
	 */
	protected void onUserLocationUnavailable() {
		
	}
	
	/**
	 * Configure the feature types of the map and register the map event listeners
	 */
	protected void configMapViewer() {

		//Define a map tip layout - done here so, the same can be used in all maptips
		ViewGroup mapTipLayout = (ViewGroup) View.inflate(this, R.layout.maptip, null);
		
		// Touch tolerances come from the Map styleable attributes of the current theme; the
		// TypedArray is recycled as soon as both values are read.
		TypedArray mapStyledAttributes = obtainStyledAttributes(R.styleable.Map);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Tolerances are read from the polygon and line attributes as dp and converted
		// to pixels, for example 10 dp at density 2.0 gives 20 px. A missing attribute gives 0.
		int touchTolerancePolygon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mapStyledAttributes.getInteger(R.styleable.Map_mapPolygonTouchTolerance, 0),dm);
		int touchToleranceLine = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mapStyledAttributes.getInteger(R.styleable.Map_mapLineTouchTolerance, 0),dm);
		
		Paint lineStyle;
		Paint routeStyle;
		Paint routeStyleBorder;
		Paint routeStyleSelected;
		Paint routeStyleSelectedBorder;

		mapStyledAttributes.recycle();

		// lineStyle is the base Paint: antialiased, with round caps and joins and a stroke width
		// from config_line_stroke_size. Every other Paint here is copied from it, directly or
		// through another copy.
		lineStyle = new Paint();
		lineStyle.setAntiAlias(true);
		lineStyle.setStrokeCap(Paint.Cap.ROUND);
		lineStyle.setStrokeJoin(Paint.Join.ROUND);
		lineStyle.setStrokeWidth(getResources().getInteger(R.integer.config_line_stroke_size));

		routeStyleBorder = new Paint(lineStyle);
		routeStyleBorder.setColor(getResources().getColor(R.color.line));
		routeStyleBorder.setStyle(Paint.Style.STROKE);
		routeStyleBorder.setAlpha(255);

		routeStyle = new Paint(routeStyleBorder);
		routeStyle.setStyle(Paint.Style.FILL_AND_STROKE);
		routeStyle.setAlpha(180);

		routeStyleSelectedBorder = new Paint(lineStyle);
		routeStyleSelectedBorder.setColor(getResources().getColor(R.color.line_selected));
		routeStyleSelectedBorder.setStyle(Paint.Style.STROKE);
		routeStyleSelectedBorder.setAlpha(255);

		routeStyleSelected = new Paint(routeStyleSelectedBorder);
		routeStyleSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		routeStyleSelected.setAlpha(180);

		// Parallel arrays, with index 0 for polygons and 1 for lines. Polygons get low touch
		// priority, a fill plus a separate border, and the polygon tolerance; lines keep the
		// default priority, are only stroked and use the line tolerance.
		String[] types = {"polygon","line"};
		boolean[] typesPriority = {false,true};
		int[] colorResId = {R.color.polygon,R.color.line};
		int[] selectedColorResId = {R.color.polygon_selected,R.color.line_selected};
		// Polygons are filled and get a border, lines are only stroked
		int[] stroke = {Paint.Style.FILL_AND_STROKE.ordinal(),Paint.Style.STROKE.ordinal()}; 
		int[] touchTolerance = {touchTolerancePolygon,touchToleranceLine}; 
		int i = 0;
		int iLen = types.length;
		Paint polygonRouteStyleTemplate,polygonRouteStyle,polygonRouteStyleSelectedTemplate,polygonRouteStyleSelected;
		FeatureTypeGraphicConf featureTypeRoute ;
		for (;i<iLen;i++) {

			// For polygons, the normal and selected styles are copies of their stroke templates
			// switched to fill and stroke with alpha 180 of 255, and the templates become the
			// border styles. For lines, the stroke copies are used as they are and no border is
			// set.
			polygonRouteStyleTemplate = new Paint(routeStyleBorder);
			polygonRouteStyleTemplate.setStyle(Paint.Style.STROKE);
			polygonRouteStyleTemplate.setColor(getResources().getColor(colorResId[i]));
			polygonRouteStyle = new Paint(polygonRouteStyleTemplate);
			// stroke holds ordinals, so values()[ordinal] turns each one back into its Paint.Style
			// constant.
			polygonRouteStyle.setStyle(Paint.Style.values()[stroke[i]]);
			if(stroke[i]!=Paint.Style.STROKE.ordinal()) {
				polygonRouteStyle.setAlpha(180);
			}

			polygonRouteStyleSelectedTemplate = new Paint(lineStyle);
			polygonRouteStyleSelectedTemplate.setStyle(Paint.Style.STROKE);
			polygonRouteStyleSelectedTemplate.setColor(getResources().getColor(selectedColorResId[i]));
			polygonRouteStyleSelected = new Paint(polygonRouteStyleSelectedTemplate);
			polygonRouteStyleSelected.setStyle(Paint.Style.values()[stroke[i]]);
			if(stroke[i]!=Paint.Style.STROKE.ordinal()) {
				polygonRouteStyleSelected.setAlpha(180);
			}

			featureTypeRoute = new FeatureTypeGraphicConf(types[i]);

			featureTypeRoute.setStyle(polygonRouteStyle);
			featureTypeRoute.setSelectedStyle(polygonRouteStyleSelected);
			if(stroke[i]!=Paint.Style.STROKE.ordinal()) {
				featureTypeRoute.setBorderStyle(polygonRouteStyleTemplate);
				featureTypeRoute.setSelectedBorderStyle(polygonRouteStyleSelectedTemplate);
			}
			featureTypeRoute.setDrawGeometrySegments(false);
			featureTypeRoute.setTouchingTolerance(touchTolerance[i]);
			featureTypeRoute.setMapTipContent(mapTipLayout, true, false, true, true, true);
			
			if(!typesPriority[i]) {
				featureTypeRoute.setTouchPriority(Feature.TouchPriority.LOW);
			}
			this.getFacade().getMapFacade().addFeatureType(featureTypeRoute);		
		}

		// Replaces the field's factory with one that gives the same answers; getIcon(typeName,
		// selected) ignores selected.
		poiIconFactory = new Facade.IconFactory() {
			public int getIcon(String typeName) {
				return R.drawable.empty;
			}

			@Override
			public int getIcon(String typeName, boolean selected) {
				return getIcon(typeName);
			}

			@Override
			public String getIconPosition(String typeName, boolean selected) {
				return "TOP";		
			}
		};
		
		//Event features ...		
		String[] featureNames = {"point"};
		// Only the "point" type is registered, with the empty drawable for both states.
		// RedrawAsyncTask sets the real icon of each point feature.
		int[] featureIconResId = {R.drawable.empty};
		int[] featureIconSelectedResId = {R.drawable.empty};


		i = 0;
		iLen = featureNames.length;
		FeatureTypeGraphicConf eventFeatureType;
		for (;i<iLen;i++) {	

			eventFeatureType = new FeatureTypeGraphicConf(featureNames[i], featureIconResId[i] , featureIconSelectedResId[i],"TOP","TOP");
			eventFeatureType.setMapTipContent(mapTipLayout, true, false, true, true, true);

			this.getFacade().getMapFacade().addFeatureType(eventFeatureType);
		}
	
		//Creates the map actions
		final String eventOnBeforeShowMaptip = this.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
		// Event type names come from string resources, and the listener below compares them by
		// value.
		final String eventZoomChangeMapOut = this.getString(R.string.constant_wmsclient_eventZoomChangedOut);
		final String eventZoomChangeMapIn = this.getString(R.string.constant_wmsclient_eventZoomChangedIn);
		final String eventFeatureSelected = this.getString(R.string.constant_wmsclient_eventFeatureSelected);
		final String eventFeatureUnselected = this.getString(R.string.constant_wmsclient_eventFeatureUnselected);
		final String eventBeforeDrawFeature = getString(R.string.constant_wmsclient_eventBeforeDrawFeature);
		final String eventAfterDrawFeature = getString(R.string.constant_wmsclient_eventAfterDrawFeature);
		final String eventFeatureTouched = getString(R.string.constant_wmsclient_eventFeatureTouched);
		final String eventVectorDataLoaded = getString(R.string.constant_wmsclient_eventVectorDataLoaded);
		final String eventViewChanged = getString(R.string.constant_wmsclient_eventViewChanged);
		final String eventExtentChanged = getString(R.string.constant_wmsclient_eventExtentChanged);
		final String eventMapDragging = getString(R.string.constant_wmsclient_eventMapDragging);
		final String eventMapGestureZoomChanged = getString(R.string.constant_wmsclient_eventMapGestureZooming);
		final String eventMapGestureDragging = getString(R.string.constant_wmsclient_eventMapGestureDragging);
		final String eventMapGestureDoteTapZoomChanged = getString(R.string.constant_wmsclient_eventMapDoubletapZooming);
		final String eventMapResize = getString(R.string.constant_wmsclient_eventMapResize);
		final String eventMapContainerResize = getString(R.string.constant_wmsclient_eventMapContainerResize);
		
		// A single listener serves every registered type and sends each event to the hook with the
		// equal type name. Maptip, select and unselect events are ignored when they carry no
		// object, and the listener always returns false.
		ActionListener eventActionListener = new ActionListener() { 

			@Override
			public boolean actionPerformed(Event e) {
				if( (e.getType().equals(eventOnBeforeShowMaptip) &&  e.getObject() != null)) {
					onBeforeShowMaptipevent(e);
				} else if (e.getType().compareTo(eventZoomChangeMapOut) == 0 || e.getType().compareTo(eventZoomChangeMapIn) == 0 ) {
					onZoomChangedEvent(e);
				} else if ( (e.getType().compareTo(eventFeatureSelected) == 0 &&  e.getObject() != null) ) {
					onSelectFeatureEvent(e);		
				} else if ( (e.getType().compareTo(eventFeatureUnselected) == 0 &&  e.getObject() != null) ) {	
					onUnselectFeatureEvent(e);
				} else if (e.getType().compareTo(eventBeforeDrawFeature) == 0) {
				    onBeforeDrawFeatureEvent(e);
				} else if (e.getType().compareTo(eventAfterDrawFeature) == 0) {
				    onAfterDrawFeatureEvent(e);
				} else if (e.getType().compareTo(eventFeatureTouched) == 0) {
					onTouchFeatureEvent(e);
				} else if (e.getType().compareTo(eventVectorDataLoaded) == 0) {
					onVectorDataLoaded(e);
				} else if (e.getType().compareTo(eventViewChanged) == 0) {
					onViewChangedEvent(e);
				} else if (e.getType().compareTo(eventExtentChanged) == 0) {
					onExtentChangedEvent(e);
				} else if (e.getType().compareTo(eventMapDragging) == 0) {
					onMapDraggingEvent(e);
				} else if (e.getType().compareTo(eventMapGestureZoomChanged) == 0) {
					onMapGestureZoomingEvent(e);
				} else if (e.getType().compareTo(eventMapGestureDragging) == 0) {
					onMapGestureDraggingEvent(e);
				} else if (e.getType().compareTo(eventMapGestureDoteTapZoomChanged) == 0) {
					onMapGestureDoubleTapZoomingEvent(e);
				} else if (e.getType().compareTo(eventMapResize) == 0) {
					onMapResizeEvent(e);
				} else if (e.getType().compareTo(eventMapContainerResize) == 0) {
					onMapContainerResizedEvent(e);
				}
				return false;
			}
		};
		// Registration decides which hooks can fire: the draw events only when isDrawPointsEnabled
		// returns true, which it does not here, and the drag and gesture events only when user
		// location is enabled. In this class those gesture hooks only clear mWaitingforLocation.
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventOnBeforeShowMaptip);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventZoomChangeMapOut);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventZoomChangeMapIn);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventFeatureSelected);	
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventFeatureUnselected);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventFeatureTouched);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventVectorDataLoaded);
		if(isDrawPointsEnabled()) {
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventBeforeDrawFeature);
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventAfterDrawFeature);
		}
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventViewChanged);
		
		if(isUserLocationEnabled()) {
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapDragging);
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapGestureZoomChanged);
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapGestureDragging);
			getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapGestureDoteTapZoomChanged);
		}
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapResize);
		getFacade().getMapFacade().getMap().getEvents().register(eventActionListener, eventMapContainerResize);
	}

	/**
	 * When a subclass returns false, updateMapCenter always takes the fixed-extent branch and the
	 * locator is told not to centre on its first fix.
	 */
	protected boolean getCenterOnUserFirstLocation() {
		return true;
	}

	protected boolean isDrawPointsEnabled() {
		return false;
	}
	              
	/**
	 * Fill the maptip of the feature that is about to be shown
	 */
	protected void onBeforeShowMaptipevent(Event e) {

		//Maptip creation			
		Feature ft = (Feature) e.getObject(); 
		
		// The tip container is the layout shared by all feature types. It is emptied and a fresh
		// content view is inflated into it each time, so no views from the previous feature
		// remain.
		ViewGroup mapTipLayout = (ViewGroup) ft.getMapTipContent(); 
		if (mapTipLayout != null) {
			
			mapTipLayout.removeAllViews();
			
			View mapTipContentView = View.inflate(this, R.layout.maptip_content, null);
			mapTipLayout.addView(mapTipContentView);
			
		
			// Feature attributes are read by the attribute names kept in string resources, and are
			// cast to String.
			String attributeTitle = getString(R.string.constant_json_title_attribute_name);
			String attributeDescription = getString(R.string.constant_json_description_attribute_name);
			String attributeCategory = getString(R.string.constant_json_filter_category_attribute_name);
			String attributeIconUrl = getString(R.string.constant_json_icon_url_attribute_name);
			
			// set title
			TextView tv=(TextView)  mapTipLayout.findViewById(R.id.maptip_title);
			tv.setText((String) ft.getAttributeValue(attributeTitle));
			tv.setTypeface(semiBoldTypeface);
			
			tv=(TextView)  mapTipLayout.findViewById(R.id.maptip_description);
			tv.setText((String) ft.getAttributeValue(attributeDescription));
			tv.setTypeface(regularTypeface);

			//underage or not
			String category = (String) ft.getAttributeValue(attributeCategory);
			
			tv=(TextView)  mapTipLayout.findViewById(R.id.maptip_underage_category);
			tv.setTypeface(semiBoldTypeface);
			
			// A null or empty category hides the age label; otherwise AppUtils.getCategoryValue
			// gives the text to show.
			if(category != null && !category.isEmpty()) {
				String categoryAgeLength = AppUtils.getCategoryValue(this,category);
				tv.setText(categoryAgeLength);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			// set icon image
			ImageView iv=(ImageView) mapTipLayout.findViewById(R.id.maptip_icon);
				
			// Universal Image Loader loads the icon from the feature's icon URL attribute into the
			// ImageView in the background.
			ImageLoader.getInstance().displayImage((String) ft.getAttributeValue(attributeIconUrl), iv);
			
			// The feature is stored as the view's tag, so mLinkClickListener can read its id and
			// title when the tip is tapped.
			mapTipContentView.setTag(ft);
			mapTipContentView.setOnClickListener(mLinkClickListener);
			
		} 

	}

	protected void onZoomChangedEvent(Event e) {
		
	}
	
	protected void onSelectFeatureEvent(Event e) {		
		Feature ft = (Feature) e.getObject();
		selectFeature(ft);
	}
	
	/**
	 * A null feature leaves the current selection unchanged.
	 */
	protected void selectFeature(Feature ft) {
		if(ft != null) {
			mFeatureSelected = ft;
		}
	}
	
	protected void onUnselectFeatureEvent(Event e) {
		unselectFeature();
	}
	
	protected void unselectFeature() {
		mFeatureSelected = null;
	}
	
	protected void onBeforeDrawFeatureEvent(Event e) {}
	
	protected void onAfterDrawFeatureEvent(Event e) {}
	
	protected void onTouchFeatureEvent(Event e) {}
	
	protected boolean getVisibleOnDataLoaded(String typeName) {		
		return true;
	}
	
	/**
	 * By default every feature passes; subclasses override this to test a filter that is switched
	 * on.
	 */
	protected boolean evaluateFilter(String filterType, Feature ft) {
		return true;
	}
	
	/**
	 * Finds the first FilterData with this type. Only when that filter is switched on does
	 * evaluateFilter decide; a filter that is off, an unknown type or missing filter data leaves
	 * the feature visible. For example, filter "x" with visibility false returns true without
	 * calling evaluateFilter.
	 */
	protected boolean filterFeature(String filterType, Feature ft) {
		
		boolean filterValue = false;
		if (mFilterData != null) {
			for (FilterData filter : mFilterData) {
				if (filter.type.equals(filterType)) {
					filterValue = filter.visibility;
					break;
				}
			}    		
		}
		
		boolean visible = true;
		if (filterValue) {
			visible = evaluateFilter(filterType, ft);
		}
		
    	return visible;
	}
	
	protected void onVectorDataLoaded(Event e) {}	
	
	/**
	 * True when the name contains the GOOGLE constant's name, so both GOOGLE and GOOGLE_HYBRID
	 * match; null or empty gives false.
	 */
	protected boolean isGoogleLayer(String layer) {
		return layer != null && !layer.isEmpty() && layer.contains(Facade.BaseLayer.GOOGLE.name()) ;
	}
	
	/**
	 * Runs on every view change and first makes the map's base layer visible again. Only when the
	 * stored base layer name is empty or differs from baseLayer, or baseLayer is null, does it run
	 * the first-time tile matrix setup, the maptip update and the layout update. Then it records
	 * NORMAL as shown, stores the current name and recomputes the max extent.
	 */
	protected void onViewChangedEvent(Event e) {
		String selectedLayerString;
		
		//set the IDEZAR base layer visible again
		getMap().getBaseLayer().setVisibility(true);	
		
		if(mApplication != null) {
			
			selectedLayerString = mApplication.getSelectedBaseLayer();
			// Comparing with the stored name detects a base layer switch. Except between the two
			// Google layers, the dialog changes baseLayer without storing the name, so the stored
			// name is updated below.
			if(baseLayer == null ||  selectedLayerString.isEmpty() || selectedLayerString.compareTo(baseLayer.name()) != 0) {

				if(baseLayer == Facade.BaseLayer.NORMAL && !normalViewInitialized) {
					// First time the normal base layer is shown: initialise its tile matrix
			        try {   
			        	((WMSC) this.getMap().getLayerByName(IDEZAR_LAYER_NAME)).initTileMatrix();
			        } catch(Exception ex) {
			        	ex.printStackTrace();
			        }

				}
				
				if(baseLayer != null &&  isGoogleLayer(selectedLayerString) && !isGoogleLayer(baseLayer.name())) {
					
				}
				
				if(mFeatureSelected != null) {
					mFeatureSelected.updateMaptip(true);
				}
				
				
				updateInterfaceLayout();
			}
			
			// Once NORMAL has been shown, this stays true, so this method calls initTileMatrix at
			// most once.
			normalViewInitialized = normalViewInitialized || baseLayer == Facade.BaseLayer.NORMAL;			
			// Storing the name here makes the next view change with the same layer skip the block
			// above.
			mApplication.setSelectedBaseLayer(baseLayer.name());
			
			updateMaxExtent();
		} 
	}
	
	/**
	 * Resolution of a Google zoom level in the map's units: degrees while the map is in the Google
	 * layer's projection, Spherical Mercator metres otherwise.
	 */
	double getGoogleZoomResolution(int googleZoomLevel) {
		// The Google layer's own resolution list is indexed by absolute zoom level, while the
		// Mercator lookup takes an offset level; for example, level 10 with a minimum zoom of 3
		// asks for index 7.
		Google google = getMap().getGoogleView().getGoogleLayer();
		if (getMap().getProjection().compareTo(google.getProjection()) == 0) {
			return google.getResolutions().get(googleZoomLevel);
		}
		// getMercatorResolution counts its levels from the layer's minimum zoom level
		return google.getMercatorResolution(googleZoomLevel - google.getMinZoomLevel());
	}

	/**
	 * Builds an extent of mapWidth by mapHeight pixels around center. With a resolution of 2 units
	 * per pixel, a 400x300 map centred at (1000, 500) gives (600, 200) to (1400, 800). A null
	 * center gives null.
	 */
	public Extent calculateExtent(Coordinates center, double resolution, double mapHeight, double mapWidth){			    	
    	Extent ext = null;
    	if (center != null) {
    		double halfMapWidth = mapWidth * resolution /2;
			double halfMapHeight = mapHeight * resolution /2;
			ext = new Extent(center.getX() - halfMapWidth, 
					center.getY() - halfMapHeight, 
    				 	center.getX() + halfMapWidth, 
    				 	center.getY() + halfMapHeight,
    				 	center.getProjection());
		}

    	return ext;
	}
	/**
	 * Applies only while a Google layer is the base. The first call sets mGoogleMaxExtent to the
	 * extent the map shows at the Google layer's minimum zoom level, centred on the original max
	 * extent; every call then sets it as the max extent and puts back the extent that was shown.
	 */
	protected void updateMaxExtent() {
		if(baseLayer != Facade.BaseLayer.NORMAL ) {
			// The shown extent is saved before anything else, because the first computation resets
			// the view to the original max extent.
			Extent currExt = this.getMap().getExtent().clone();
			if(mGoogleMaxExtent == null) {
				this.getMap().setExtent(mOriginalMaxExtent.clone());
				
				Extent ext = mOriginalMaxExtent.clone();
				ext.changeProjection(this.getMap().getProjection());
				// A size of zero means the map has not been laid out yet, so the candidate size is
				// used in its place.
				int height = this.getMap().getHeight()!=0?this.getMap().getHeight():this.getMap().getCandidateHeight();
				int width = this.getMap().getWidth()!=0?this.getMap().getWidth():this.getMap().getCandidateWidth();
				Coordinates coordinatesCenter = ext.getCenter();
    	        // The resolution is the list entry at the minimum zoom level; for example, 1000 px
    	        // at 150 units per pixel spans 150000 units.
    	        mGoogleMaxExtent = calculateExtent(coordinatesCenter, this.getMap().getGoogleView().getGoogleLayer().getResolutions().get(this.getMap().getGoogleView().getGoogleLayer().getMinZoomLevel()), height, width);		    	    
			}
			
			this.getMap().setMaxExtent(mGoogleMaxExtent.clone());
			this.getMap().setExtent(currExt);
		}
	}
	
	protected void onExtentChangedEvent(Event e) {}
	
	/**
	 * A user pan ends the wait for the first fix; the three gesture hooks below do the same for
	 * zoom, gesture drag and double-tap zoom.
	 */
	protected void onMapDraggingEvent(Event e) {		
		mWaitingforLocation = false;
	}
	
	protected void onMapGestureZoomingEvent(Event e) {		
		mWaitingforLocation = false;
	}
	
	protected void onMapGestureDraggingEvent(Event e) {		
		mWaitingforLocation = false;
	}
	
	protected void onMapGestureDoubleTapZoomingEvent(Event e) {		
		mWaitingforLocation = false;
	}
	
	public void onFeatureResized(Feature feature) {}
	
	/**
	 * Interface object handed to map code. Each call builds a new object, but its methods read the
	 * activity's fields when called, so they always see the current base layer, factory and button
	 * lists.
	 */
	@Override
	protected Facade.AppInterface getAppInterface() {

		return new Facade.AppInterface() {
			@Override
			public Facade.BaseLayer getBaseLayer() {
				return baseLayer;
			}
			@Override
			public Facade.IconFactory getPoiIconFactory() {
				return poiIconFactory;
			}

			@Override
			public BaseMapActivity getMapActivityReference() {
				return BaseMapActivity.this;
			}

			@Override
			public ArrayList<ImageView> getAppMapButtons() {
				return appButtons;
			}

			@Override
			public ArrayList<NameValueList> getAppMapButtonsProperties() {
				return appButtonsProperties;
			}
			
			@Override
			public void hideLoadingDialog() {
				BaseMapActivity.this.hideLoadingDialog();
			}
			
			@Override
			public boolean getVisibleOnDataLoaded(String typeName) {
				return BaseMapActivity.this.getVisibleOnDataLoaded(typeName);
			}

			@Override
			public String[] getFiltersToApply() {
				return BaseMapActivity.this.getFiltersToApply();
			}
			@Override
			public boolean filterFeature(String type, Feature ft) {
				return BaseMapActivity.this.filterFeature(type,ft);
			}
			
			// Bitmaps are cached in the Application by resource id; RedrawAsyncTask reads this
			// cache and adds to it.
			@Override
			public Bitmap getBitmap(int resid) {
				return mApplication.getBitmap(resid);
			}
			
			@Override
			public void storeBitmap(int resid, Bitmap bitmap) {
				mApplication.storeBitmap(resid, bitmap);
			}
			
			@Override
			public void unselectPOI() {				
				BaseMapActivity.this.unselectFeature();
			}
		};
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Tasks are cancelled and the locator is destroyed before super.onDestroy, and fields are
	 * cleared after it. Once pendingAsyncTasks is null, the nested AsyncTask no longer adds itself
	 * to it or removes itself from it.
	 */
	@Override
	protected void onDestroy() {
		
		
		for (AsyncTask asyncTask : pendingAsyncTasks ) {
			asyncTask.cancel(true);
		}
		pendingAsyncTasks=null;
		mRedrawAsyncTask=null;
		
		
		for (ProgressAsyncTask asyncTask : progressAsyncTasks ) {
			asyncTask.cancel(true);
		}
		progressAsyncTasks=null;
		
		
		for (RequestAsyncTask asyncTask : pendingRequestAsyncTasks ) {
			asyncTask.cancel(true);
		}
		pendingRequestAsyncTasks=null;
		
		if (locator != null) {
			locator.onDestroy();
		}
		locator = null;
		
		mPreferences=null;

		super.onDestroy();
		
		mApplication = null;
		baseLayer = null;
		baseLayerTemp = null;
		
		if (appButtons != null) {
			appButtons.clear();
		}
		appButtons = null;
		if (appButtonsProperties != null){
			appButtonsProperties.clear();
		}
		appButtonsProperties = null;
		
		buttonPrevFeature = null;
		buttonNextFeature = null;

		mPlotInfoJSON=null;
		
		mLoadingDialog=null;
		mWaitingLocationLoadingDialog=null;
		
		// Removes any pending timeout callback, so it does not run after the activity is
		// destroyed.
		removeGPSFirstLocationTimer();
		mGPSFirstLocationTimeout=null;
		
		mOverlayLayerNames=null;
		mOverlayLayerTitles=null;
		
		mLayerDialog=null;
		poiIconFactory=null;
		
		mButtonBaseLayers=null;
	}

	@Override
	protected void onStop() {
		if (locator != null) {
			locator.onStop();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		if (locator != null) {
			locator.onRestart();
		}
		super.onRestart();
	}
	
	/**
	 * Only the NORMAL base layer is told about pause here, and about resume in onResume.
	 */
	@Override
	protected void onPause() {
		if (baseLayer!= null && baseLayer.equals(Facade.BaseLayer.NORMAL) ) {
			//notify the layer that app is in  pause
			getMap().getBaseLayer().onPause();
		}
		super.onPause();
	}
	
	
	protected void resetMapState() {		
		synchronized (mMapCenter) {
			mMapCenter.x=null;
			mMapCenter.y=null;
		}
	}

	/**
	 * After a return from location settings, the locator checks the location once more. Then, when
	 * mHideBaseLayerIfOffline is set, connectivity decides the button and layer visibility: being
	 * offline hides them at every resume, and coming back online shows the layers again only if
	 * the previous resume was offline.
	 */
	@Override
	protected void onResume() {
		
		if (mLocationSettingsAccessed && locator != null) {
			locator.checkLocation(false);
		}
		mLocationSettingsAccessed = false;
		
		if ( mMapInitialized && baseLayer!= null && baseLayer.equals(Facade.BaseLayer.NORMAL) ) {
			if (getMap() != null && getMap().getBaseLayer()!= null) {
				//notify the layer that app is in resume
				getMap().getBaseLayer().onResume();	
			}
		}
		
		boolean onLineStatus = MapUtils.isOnline(this);
		if (mHideBaseLayerIfOffline) {
			if (!onLineStatus) {
				mButtonBaseLayers.setVisibility(View.GONE);
				
				//while offline the base layer and the google view are hidden
				getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(false);		
				getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.INVISIBLE);						
				
			} else {
				mButtonBaseLayers.setVisibility(View.VISIBLE);
				//if it was offline before, show the base layer and the google view again
				if (!mOnlineStatus ) {
					getFacade().getMapFacade().getMap().getBaseLayer().setVisibility(true);		
					getFacade().getMapFacade().getMap().getGoogleView().setVisibility(View.VISIBLE);
				}    		    		
			}
		}
		mOnlineStatus = onLineStatus;
		
		super.onResume();		
	}
	
	/**
	 * The request code is used as an index into the request code enum; LOCATOR results go to the
	 * locator and any other constant goes to manageActivityResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode]) {
			case LOCATOR :
				if (locator != null) {
					locator.onActivityResult(requestCode, resultCode, data);
				}			
				break;
			default : manageActivityResult(requestCode, resultCode, data);
		}
	}

	public void manageActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * The locator gets the first chance to build the dialog for this id; a null result falls back
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		dialog =(locator != null ?locator.onCreateDialog(id):null);

		if (dialog == null) {
			return  super.onCreateDialog(id);
		}

		return dialog;		
	}
		
	
	/**
	 * Once the first real resize has been handled, each container resize updates the Google view
	 * when it is visible and then refreshes the map.
	 */
	protected void onMapContainerResizedEvent(Event e) {
		if (mMapInitialized) {
			if (mMapSizeUpdated) {
				
				if(getMap().googleMapsViewVisible()) {
					getMap().getGoogleView().getGoogleMapObject().updateView();
				}

				getMap().refreshMap();
			}
		}
	}
	
	/**
	 * Handles only the first resize with a positive width and height, then sets mMapSizeUpdated.
	 * On a Google layer with no user marker yet, it zooms one level away and back: level 0 goes to
	 * 1 and back to 0, and level 5 goes to 4 and back to 5.
	 */
	protected void onMapResizeEvent(Event e) {
		if (getMap() != null && ! mMapSizeUpdated && getMap().getHeight()>0 && getMap().getWidth()>0) {
			
			if (!isUserLocationDrawn() && getGoogleLayer() != null && baseLayer != Facade.BaseLayer.NORMAL) {
				int zoom= getMap().getZoomLvl();
				if (zoom == 0) {				
					getMap().zoomTo(zoom + 1);
				} else if (zoom > 0){
					getMap().zoomTo(zoom - 1);
				}		
				getMap().zoomTo(zoom);
			}
			
			if ( getParent() instanceof MainActivity ) {
				// Notify the parent activity that the map size is known
				MainActivity parent = (MainActivity) getParent();
				parent.onMapSizeUpdated();
			}

			mMapSizeUpdated = true;
		}
	}
	
	protected void onMapResized(int newWidth, int newHeight) {
	
	}
	
	/**
	 * Waits for the next layout pass, when the container has its new size, resizes the map to it
	 * if the map is initialised, and then removes the listener so it runs only once. The removal
	 * method was renamed in API 16, hence the version check.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		final View view = findViewById(R.id.mapviewer_container_layout);
		
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				// Shares the superclass's mMapInit lock with resizeMap, which also calls initMap
				// while holding it.
				synchronized (mMapInit) {

					int width  = view.getWidth();
					int height = view.getHeight();
					
					if (BaseMapActivity.this.isMapInitialized()) {
						getMapFacade().getMap().resize(
								view.getWidth(), 
								view.getHeight());

						onMapResized(view.getWidth(),view.getHeight());

					}
					
					if (Build.VERSION.SDK_INT >= 16) {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}  else {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}

	/**
	 * Changes only the bottom margin of the previous and next feature buttons: one dimension for
	 * NORMAL, another for any other base layer. onCreate sets both buttons to null, so nothing
	 * changes unless a subclass assigns them.
	 */
	protected void updateInterfaceLayout() {
		if (baseLayer==Facade.BaseLayer.NORMAL) {
			if (buttonPrevFeature != null) {
				RelativeLayout.LayoutParams buttonPrevFeatureParams =(RelativeLayout.LayoutParams)buttonPrevFeature.getLayoutParams();
				buttonPrevFeatureParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);				
				buttonPrevFeature.setLayoutParams(buttonPrevFeatureParams);
			}

			if (buttonNextFeature != null) {
				RelativeLayout.LayoutParams buttonNextFeatureParams =(RelativeLayout.LayoutParams)buttonNextFeature.getLayoutParams();							
				buttonNextFeatureParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
				buttonNextFeature.setLayoutParams(buttonNextFeatureParams);
			}
		} else { //Is google or google hybrid
			if (buttonPrevFeature != null) {
				RelativeLayout.LayoutParams buttonPrevFeatureParams =(RelativeLayout.LayoutParams)buttonPrevFeature.getLayoutParams();
				buttonPrevFeatureParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);				
				buttonPrevFeature.setLayoutParams(buttonPrevFeatureParams);
			}

			if (buttonNextFeature != null) {
				RelativeLayout.LayoutParams buttonNextFeatureParams =(RelativeLayout.LayoutParams)buttonNextFeature.getLayoutParams();							
				buttonNextFeatureParams.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
				buttonNextFeature.setLayoutParams(buttonNextFeatureParams);
			}
		}

	}

	/**
	 * The redraw in progress. A new RedrawAsyncTask cancels it in onPreExecute and takes its
	 * place, and a task that finishes without being cancelled clears it.
	 */
	RedrawAsyncTask mRedrawAsyncTask;
	protected RedrawAsyncTask getRedrawAsyncTask() {
		return mRedrawAsyncTask;
	}
	protected void setRedrawAsyncTask(RedrawAsyncTask task) {
		mRedrawAsyncTask = task;
	}
	protected void clearRedrawAsyncTask() {
		setRedrawAsyncTask(null);
	}

	/**
	 * Built by loadFilterData with only the usable filters. The overlay dialog's switches set each
	 * entry's visibility, and filterFeature and getFiltersToApply read it.
	 */
	FilterData[] mFilterData ;
	
	protected String mFilterAttribute;
	
	/**
	 * One filter row: either a remote icon URL or a drawable resource id, plus whether it is
	 * switched on. The overlay dialog shows the drawable when icon is null, and visibility stays
	 * false unless a constructor is given it.
	 */
	static class FilterData {
		
		boolean visibility = false;
		
		String type;
		String title;
		
		int iconDrawable;
		String icon;
		
		public FilterData(String filterType, String filterTitle, String filterIcon) {
			type = filterType;
			title = filterTitle;
			icon = filterIcon;
		}
		public FilterData(String filterType, String filterTitle, int filterIcon) {
			type = filterType;
			title = filterTitle;
			iconDrawable = filterIcon;
		}
		
		public FilterData(String filterType, String filterTitle, String filterIcon, boolean filterVisibility) {
			this(filterType, filterTitle, filterIcon);
			visibility = filterVisibility;
		}
		public FilterData(String filterType, String filterTitle, int filterIcon, boolean filterVisibility) {
			this(filterType, filterTitle, filterIcon);
			visibility = filterVisibility;
		}
	}
	
	protected void unbundleCurrentData(Bundle savedInstanceState) {}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
   
   /**
    * Rebuilds the icon markers of the given layers' features in the background, scaling each
    * bitmap to a target width, and refreshes the layers when done. Within one layer, features with
    * the same icon id share a Marker, and a new task cancels the redraw registered on the
    * activity.
    */
   public static class RedrawAsyncTask extends AsyncTask<Void, Void, Void> {
	    
	    Vector[] layers; 
	  	
	    String typeNameProp;
	    int newBitmapWidth;
	    int newSecondaryBitmapWidth;
	    
	    Facade.IconFactory iconFactory;
	    
	    String defaultIconPosition;	    
	    String defaultSelectedIconPosition;
	    
	    boolean updateSelected;
	    /**
	     * Resource id of an integer array of tolerances that is passed through MapUtils.dpi2pixel
	     * and applied to each feature for zoomChangeIndex; -1 or less skips this step.
	     */
	    int touchToleranceListResiId;
	    
	    int zoomChangeIndex;
	    
	    boolean setVisibilityTrueOnFinish;
	    
	    public RedrawAsyncTask (BaseMapActivity main, Vector[] layers, String typeNameProp, int newBitmapWidth, int newSecondaryBitmapWidth, Facade.IconFactory iconFactory, String defaultIconPosition, String defaultSelectedIconPosition, boolean updateSelected, int touchToleranceListResiId, int zoomChangeIndex, boolean setVisibilityTrueOnFinish) {
	    	super(main);
	    	this.layers = layers;
	    	this.typeNameProp = typeNameProp;
	    	this.newBitmapWidth = newBitmapWidth;
	    	this.newSecondaryBitmapWidth = newSecondaryBitmapWidth;
	    	this.iconFactory = iconFactory;
	    	this.defaultIconPosition = defaultIconPosition;
	    	this.defaultSelectedIconPosition = defaultSelectedIconPosition;
	    	this.updateSelected = updateSelected;
	    	this.touchToleranceListResiId = touchToleranceListResiId;
	    	this.zoomChangeIndex = zoomChangeIndex;
	    	this.setVisibilityTrueOnFinish = setVisibilityTrueOnFinish;
	    }		    		    

	    /**
	     * Cancels the redraw still registered on the activity, then registers this one;
	     * super.onPreExecute also adds it to pendingAsyncTasks.
	     */
	    @Override
	    protected void onPreExecute() {
	    	if (main != null && main.get().getRedrawAsyncTask() != null) {
	    		main.get().getRedrawAsyncTask().cancel(true);
	    	}
	    	
	    	
	        super.onPreExecute();
	        if (main != null) {
	        	main.get().setRedrawAsyncTask(this);
	        }
	    }
		    
	    @SuppressLint("UseSparseArrays")
	    @Override    	    
	    protected Void doInBackground(Void... arg0)  {
	    	try {
	    		
			    // Markers already built for the current layer, keyed by icon id, so features with
			    // the same icon share one Marker; it is cleared at the start of each layer.
			    HashMap<Integer, Marker> loadedIcon = new HashMap<Integer, Marker>();				
		    	
				Marker iconImage;
				
				int icon;
				
				BaseMapActivity mainActivity = main.get();
				
				String iconUrlAttribute = mainActivity.getResources().getString(R.string.constant_json_icon_url_attribute_name);
				
				String type;
								
				Bitmap bmp;
				
				Object typeProperty;
				
				int newDefinitiveBitmapWidth=newBitmapWidth;
				
				int imageBitmapWidth;
				int imageBitmapHeight;
				
				String secondaryPointType = mainActivity.getString(R.string.constant_secondary_point_feature_type);
						
				//Keep a list of bitmaps to recycle
				List<Bitmap> recycleList = new ArrayList<Bitmap>();
				
				Bitmap bmpToRecycle;
				
				int ilen;
				
				boolean scaleImage;
				
	    		// Cancellation is checked only between layers, so a layer already started is
	    		// processed to the end.
	    		for (Vector layer : layers) {
	    			//Check for cancellation before each layer
	    			if(isCancelled()) {
	    				break;
	    			}
	    			
	    			if(layer != null) {
	    			    loadedIcon.clear();
	    			    ilen = layer.getNumFeatures();
    			        for (int featureIndex =0; featureIndex < ilen ; featureIndex++) {	        
    			        	try {
    			        		Feature ft = layer.getFeature(featureIndex);
    			        		
    			        		// Null features are skipped; of the rest, lines and polygons get
    			        		// no icon, while features without any geometry still get one.
    			        		if(ft != null ) {    			        
	    			        		//only point features get icons
	                                if( ft.getGeometry() != null && (ft.getGeometry().isLineType() || ft.getGeometry().getType().compareTo("Polygon")==0) ) {
	                                    continue;
	                                }
	                                type = null;
	                               
                                    if( typeNameProp != null) {
                                        typeProperty = ft.getAttributeValue(typeNameProp);
                                        if (typeProperty != null) {
                                            type = typeProperty.toString();
                                        }	                                        
                                    }
                                    // Types that start with the secondary point prefix use the
                                    // secondary width; a feature without a type uses the main
                                    // width.
                                    newDefinitiveBitmapWidth = type!=null && type.startsWith(secondaryPointType)?newSecondaryBitmapWidth:newBitmapWidth;	                                    
                                    
                                    //Retrieves the icon for the feature type
                                    icon = iconFactory.getIcon(type,false);
                                    
                                    if(loadedIcon.containsKey(icon)) {
                                        iconImage = loadedIcon.get(icon);
                                    } else {
                                    	
                                    	// Bitmaps come first from the Application cache by icon
                                    	// id, then from the feature's icon URL loaded
                                    	// synchronously, and otherwise from the drawable resource;
                                    	// only a bitmap decoded from the resource is stored back
                                    	// in the cache.
                                    	bmp = mainActivity.getAppInterface().getBitmap(icon);
                                    	
                                    	if(bmp == null || bmp.isRecycled()) {
                                    		String imageURL = (String) ft.getAttributeValue(iconUrlAttribute);
                                    		if(imageURL != null) {
                                    		    bmp = ImageLoader.getInstance().loadImageSync(imageURL);}
                                    		else {
                                    			bmp = BitmapFactory.decodeResource(mainActivity.getResources(), icon);
                                    			mainActivity.getAppInterface().storeBitmap(icon, bmp);
                                    		}
                                    	}
                                    	
                                    	if(bmp != null && !bmp.isRecycled()) {
	                                    	iconImage = new Marker(bmp);	                                    	
	                                    	
	                                    	//new image bitmap scaling
	                                        imageBitmapWidth = iconImage.getGraphic().getWidth(); 

	                                        // No scaling within 1 px of the target width.
	                                        // Otherwise the height keeps the aspect ratio: a 64x48
	                                        // bitmap scaled to width 32 becomes 32x24, and a
	                                        // square one takes the target width for both sides.
	                                        scaleImage = Math.abs(newDefinitiveBitmapWidth - imageBitmapWidth) > 1;

	                                        if(scaleImage){
	                                            try {
	                                                imageBitmapHeight = iconImage.getGraphic().getHeight();
	                                                int newdefinitiveBitmapHeight = (imageBitmapHeight == imageBitmapWidth)?newDefinitiveBitmapWidth: (int)(imageBitmapHeight * ((float)newDefinitiveBitmapWidth / imageBitmapWidth));
	                                                
	                                                Bitmap newBmp = Bitmap.createScaledBitmap(iconImage.getGraphic(), newDefinitiveBitmapWidth, newdefinitiveBitmapHeight, true);
	                                                // If createScaledBitmap returns the same object, the
	                                                // rest of this feature is skipped. Otherwise the
	                                                // original bitmap is queued once for recycling and
	                                                // the marker takes the new one.
	                                                if(newBmp != null && !newBmp.isRecycled() && !newBmp.equals(iconImage.getGraphic())) {
	                                                	bmpToRecycle = iconImage.getGraphic();
	                                                	if(!recycleList.contains(bmpToRecycle)) {
	                                                		recycleList.add(bmpToRecycle);
	                                                	}
	                                                	iconImage.setBitmap(newBmp, false);
	                                                } else {
	                                                	continue;
	                                                }
	                                            } catch(Exception ex) {
	                                            	ex.printStackTrace();
	                                                continue;
	                                            }
	                                        }	                                    	

	                                        //Asigns the icon position
	                                        String iconPosition = iconFactory.getIconPosition(type,false);
	                                        if (iconPosition == null) {
	                                            iconPosition = defaultIconPosition;
	                                        }		                                        
	
	                                        iconImage.setMarkerPosition(iconPosition);   
	                                        
	                                        
	                                        // A Marker is cached only after scaling and
	                                        // positioning, so later features with the same icon
	                                        // reuse the finished one.
	                                        loadedIcon.put(icon, iconImage);
                                    	} else {
                                    		continue;
                                    	}
                                    }  
                                    
                                    ft.setIconImage(iconImage);


                                    // The selected icon is built again for every feature, not
                                    // shared, and comes only from the cache or the drawable
                                    // resource, never from the URL.
                                    if(updateSelected) {    
                                        icon = iconFactory.getIcon(type,true);
                                        
                                        bmp = mainActivity.getAppInterface().getBitmap(icon);
                                    	if(bmp == null || bmp.isRecycled()) {
                                        	bmp = BitmapFactory.decodeResource(mainActivity.getResources(), icon);
                                        	mainActivity.getAppInterface().storeBitmap(icon, bmp);
                                        }
                                    	
                                    	if(bmp != null && !bmp.isRecycled()) {

                                    		iconImage = new Marker(bmp);
                                            
	                                        // New selected image bitmap scaling
	                                        imageBitmapWidth = iconImage.getGraphic().getWidth(); 

	                                        scaleImage = Math.abs(newDefinitiveBitmapWidth - imageBitmapWidth) >1;

	                                        if(scaleImage){
	                                            try { 
	                                                imageBitmapHeight = iconImage.getGraphic().getHeight();
	                                                int newdefinitiveBitmapHeight = (imageBitmapHeight == imageBitmapWidth)?newDefinitiveBitmapWidth: (int)(imageBitmapHeight * ((float)newDefinitiveBitmapWidth / imageBitmapWidth));

	                                                Bitmap newBmp = Bitmap
	                                                        .createScaledBitmap(iconImage.getGraphic(), newDefinitiveBitmapWidth, newdefinitiveBitmapHeight, true);
	                                                if(newBmp != null && !newBmp.isRecycled() && !newBmp.equals(iconImage.getGraphic())) {
	                                                	
	                                                	bmpToRecycle = iconImage.getGraphic();
	                                                	if(!recycleList.contains(bmpToRecycle)) {
	                                                		recycleList.add(bmpToRecycle);
	                                                	}
	                                                	
				                                        iconImage.setBitmap(newBmp, false);
	                                                	
	                                                } else {
	                                                	continue;
	                                                }
	                                            } catch(Exception ex){
	                                            	ex.printStackTrace();
	                                                continue;
	                                            }
	                                            

	                                        }
	                                        

	                                        //Asigns the icon position
	                                        String iconPosition = iconFactory.getIconPosition(type,true);
	                                        if (iconPosition == null) {
	                                            iconPosition = defaultSelectedIconPosition;
	                                        }	
	
	                                        iconImage.setMarkerPosition(iconPosition); 
	                                        ft.setSelectedIconImage(iconImage);
                                    
                                    	} else {
                                    		continue;
                                    	}
                                    }

                                    
                                    
                                    // Tolerances are converted through MapUtils.dpi2pixel with the
                                    // activity's resources on each feature.
                                    if(touchToleranceListResiId > -1) {
	                                    mainActivity.getFacade().updateTouchTolerancePoint(ft, this.zoomChangeIndex, MapUtils.dpi2pixel(mainActivity.getResources().getIntArray(touchToleranceListResiId),((Context) mainActivity ) ));
	                                }
	
	                                if (ft.isSelected() && ft.getMapTip() != null) {
	                                    ft.updateMaptip();
	                                }
	                            
	                                mainActivity.onFeatureResized(ft);
    			        		}
	                        } catch (Exception ex) {
	                            // A failure on one feature is printed and the loop moves to the
	                            // next; on OutOfMemoryError a garbage collection is requested
	                            // before it continues.
	                            ex.printStackTrace();
	                        } catch (OutOfMemoryError ex) {
	                        	ex.printStackTrace();
	                        	System.gc();
	                        }
                    }
    			}	        
    		}
    		
    		// Replaced originals are recycled only after all layers are processed; recycleList
    		// holds each bitmap at most once.
    		if(!recycleList.isEmpty()) {
    			for(Bitmap b : recycleList) {
    				b.recycle();
    			}
    			recycleList.clear();
    		}
    		
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }

	        return null;
	    }
	    
	    /**
	     * Only a task that was not cancelled refreshes its layers, makes them visible when asked
	     * and clears itself as the activity's current redraw; super.onPostExecute removes it from
	     * pendingAsyncTasks either way.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        if(!isCancelled()) {
	        	for (Vector layer : layers) {
	        		if(layer != null) {
		        		layer.refresh();	        		
			        	if(this.setVisibilityTrueOnFinish) {
			        		layer.setVisibility(true);
			        	} 
	        		}
	        	}
	  
	        	main.get().clearRedrawAsyncTask();
	        }	     	        
	    }
	}
	
	//Clicks on the feature Maptips root element
	  private View.OnClickListener mLinkClickListener= new View.OnClickListener() {
		    // Opens POIActivity for the feature kept in the tapped view's tag, with its id and
		    // title attributes as the poi_id and poi_name extras.
		    @Override
		    public void onClick(View v) {
		    	
		    	//On maptip click
		    	Feature feature = (Feature)v.getTag();

		    	//pass ID and title
		    	String poiIdAttribute = getString(R.string.constant_json_element_id_attribute_name);
		    	String titleAttribute = getString(R.string.constant_json_title_attribute_name);
		    	
		    	String featureId = (String) feature.getAttributeValue(poiIdAttribute); 
		    	String featureTitle = (String) feature.getAttributeValue(titleAttribute);
		    	
		       	Intent openPOIIntent=new Intent(v.getContext(),POIActivity.class);		       			       	
		    	openPOIIntent.putExtra("poi_id", featureId);
		    	openPOIIntent.putExtra("poi_name", featureTitle);
		    	startActivity(openPOIIntent);
		    }
	  };
	    
	

	ImageView mMyLocationButton;


	/**
	 * Subclasses supply the filter types; loadFilterData asks for a title, an icon URL and a
	 * drawable for each one.
	 */
	abstract String[] getFilters();

	abstract String getFilterTitle(String type);
	
	abstract int getFilterIconDrawable(String type); 

	abstract String getFilterIcon(String type);
	
	/**
	 * For example, three types where the second has no title give two entries. A URL icon wins
	 * over a drawable, and a filter with no URL and a drawable of -1 is dropped.
	 */
	protected void loadFilterData() {
		mFilterAttribute = getString(R.string.config_filter_attribute_name);
		// The array is sized for every filter and then trimmed to the filters actually kept, so
		// filters skipped for lacking a title or icon leave no slot behind.
		mFilterData = new FilterData[getFilters().length];
		
		int count = 0;
		for (String type : getFilters()) {
			String title = getFilterTitle(type);
			String icon = getFilterIcon(type);
			int iconDrawable = getFilterIconDrawable(type);
			
			// Filters without title or icon are skipped
			if (title != null) {
				if (icon != null) {
					mFilterData[count++] = new FilterData(type, title, icon);
				} else if (iconDrawable != -1) {
					mFilterData[count++] = new FilterData(type, title, iconDrawable);
				}
			}
		}
		mFilterData = Arrays.copyOf(mFilterData, count);
	}
	
	/**
	 * Returns the types of the switched-on filters in mFilterData order, or an empty array when
	 * none is on; mFilterData must already be loaded.
	 */
	protected String[] getFiltersToApply() {
		List<String> filterTypes = new ArrayList<String>();

		for (FilterData filterData:mFilterData) {
			if (filterData.visibility) {
				filterTypes.add(filterData.type);
			}
		}
		
		String[] retVal = new String[filterTypes.size()]; 
		return filterTypes.toArray(retVal);
	}

	/**
	 * Does nothing while the dialog is showing. With offlineModeDisabled true, the list holds the
	 * IDEZar, Google and hybrid entries, and the checked index is 0, 1 or 2 for NORMAL, GOOGLE or
	 * any other layer. Every tap applies its choice at once; Ok and Cancel only close the dialog.
	 */
	protected void showChangeBaseLayerDialog() {
		boolean isOffLine=true;
		
		if (mBaseLayerDialog == null || !mBaseLayerDialog.isShowing()) { 
			
			final String itemOffline=getString(R.string.alert_dialog_offline_layer_menu_option_text);					
			final String itemGoogle=getString(R.string.alert_dialog_google_layer_menu_option_text);
			final String itemGoogleHybrid=getString(R.string.alert_dialog_google_hybrid_layer_menu_option_text);
			final String itemIDEZar=getString(R.string.alert_dialog_idezar_layer_menu_option_text);
			
			final CharSequence[] items = {itemOffline, itemIDEZar, itemGoogle, itemGoogleHybrid};						
			final CharSequence[] itemOfflineCS = {itemOffline};	
			final CharSequence[] itemsOnlineCS = {itemIDEZar, itemGoogle, itemGoogleHybrid};			
			
			isOffLine = !MapUtils.isOnline(getApplicationContext());
						
			String dlgTitle;
			int checkedItem;
			
			MaterialDialog.Builder builder;
			
			if(offlineModeDisabled) {
				dlgTitle = getString(R.string.alert_dialog_title_select_map);
				if(baseLayer.equals(Facade.BaseLayer.NORMAL)) {
					checkedItem = 0;
				} else if (baseLayer.equals(Facade.BaseLayer.GOOGLE)) {
					checkedItem = 1;
				} else {
					checkedItem = 2;
				}		
				
			} else {
				
				dlgTitle = isOffLine?getString(R.string.alert_dialog_title_select_map_offline):getString(R.string.alert_dialog_title_select_map);

				if(baseLayer.equals(Facade.BaseLayer.NORMAL)) {
					checkedItem = 0;
				} else if (baseLayer.equals(Facade.BaseLayer.GOOGLE)) {
					checkedItem = 1;
				} else {
					checkedItem = 2;
				}				
			}
			
			dlgTitle = dlgTitle.toUpperCase();

			baseLayerTemp = null;

			if (mBaseLayerDialog == null || !mBaseLayerDialog.isShowing()) {
				builder = new MaterialDialog.Builder(this)
				.title(dlgTitle);

				builder = builder
				.items(offlineModeDisabled?itemsOnlineCS:(isOffLine?itemOfflineCS:items))
				.itemsCallbackSingleChoice(checkedItem, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view,
							int which, CharSequence text) {
						
						boolean isOffLine=!MapUtils.isOnline(getApplicationContext());
						
						if(offlineModeDisabled) {
							                                         
							if(itemsOnlineCS[which].equals(itemIDEZar)) {
								baseLayerTemp = Facade.BaseLayer.NORMAL;
							} else if (itemsOnlineCS[which].equals(itemGoogle)) {
								baseLayerTemp = Facade.BaseLayer.GOOGLE;
							} else  {
								baseLayerTemp = Facade.BaseLayer.GOOGLE_HYBRID; 
							}
						} else if(isOffLine) {
							dialog.getListView().setItemChecked(0, true);                              
							baseLayerTemp = Facade.BaseLayer.NORMAL;

							AppUtils.showToast(getApplicationContext(),getString(R.string.alert_dialog_google_layer_disabled_msg));
						} else if(items[which].equals(itemGoogle)) {
							baseLayerTemp = Facade.BaseLayer.GOOGLE;
						} else if (items[which].equals(itemGoogleHybrid)) {
							baseLayerTemp = Facade.BaseLayer.GOOGLE_HYBRID;
						} else {
							baseLayerTemp = Facade.BaseLayer.NORMAL;
						}

						// The map changes only when the choice differs. Leaving NORMAL for a
						// Google layer hides the map's base layer, and a move between the two
						// Google layers stores the choice directly. Google layers use ALWAYS_PRIOR
						// nearest zoom and NORMAL uses LESS_DIFFERENCE, set before selectBaseLayer
						// runs.
						if( baseLayerTemp != null && !baseLayer.equals(baseLayerTemp) ) {                                       

							Facade.BaseLayer auxLayer = baseLayer;

							baseLayer = baseLayerTemp;

							if( baseLayer.equals(Facade.BaseLayer.GOOGLE) || baseLayer.equals(Facade.BaseLayer.GOOGLE_HYBRID) ) {
								if(auxLayer.equals(Facade.BaseLayer.NORMAL)) {
									BaseMapActivity.this.getMap().getBaseLayer().setVisibility(false);

								} else {
									// Google and hybrid share the Google view: no view change stores the choice
									mApplication.setSelectedBaseLayer(baseLayer.name());
								}
								BaseMapActivity.this.getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.ALWAYS_PRIOR);
							} else {
								if(auxLayer.equals(Facade.BaseLayer.NORMAL)) {
								}
								
								BaseMapActivity.this.getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.LESS_DIFFERENCE);
							}

							BaseMapActivity.this.getFacade().selectBaseLayer(baseLayer);

						}
						return true;
					}
				}).alwaysCallSingleChoiceCallback();

				builder = builder.positiveText(android.R.string.ok);
				builder = builder.neutralText(android.R.string.cancel);
				
				mBaseLayerDialog = builder.build();

				mBaseLayerDialog.show();
			}
		}
	}
	
	/**
	 * Returns the name of the map's base layer, or null if it cannot be read.
	 */
	public String getCurrentBaseMapName(){
		String retVal;
		try	{			
			retVal = this.getMap().getBaseLayer().getName();
		} catch (Exception ex) {
			ex.printStackTrace();
			retVal = null;
		}
		
		return retVal;
	}
	
	/**
	 * Subclasses fill mOverlayLayerNames, mOverlayLayerTitles and mOverlayLayerIcons here; onInit
	 * calls it before it decides whether to show the overlay button.
	 */
	protected void loadOverlayLayers() {
		
	}

	/**
	 * Builds a new dialog whenever none is showing: first one switch row per filter, then one per
	 * overlay layer, the layer rows only when the facade returns one visibility per layer name.
	 * Each row's text view carries its filter type or layer name as its tag, which Ok uses to
	 * route each switch back.
	 */
	void showChangeOverlayLayerDialog() {
		if ( mOverlayLayerNames == null || (mOverlayLayerNames!=null && mOverlayLayerNames.length==0) ) {
			return;
		} else if (mLayerDialog==null || !mLayerDialog.isShowing()){ 
			String dlgTitle;
			dlgTitle=getString(R.string.alert_dialog_title_layer_selector);
			dlgTitle = dlgTitle.toUpperCase();
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
			.customView(R.layout.dialog_layer_selector, false)
			.positiveText(android.R.string.ok)
			.neutralText(android.R.string.cancel)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					super.onPositive(dialog);
					
					// On Ok, each row is matched by its tag: a layer name sets that layer's
					// visibility, and any other tag is treated as a filter and sets the filter at
					// the same row position. The positions line up because the filter rows are
					// added first.
					boolean[] overlayLayerVisibilities = new boolean[mOverlayLayerNames.length];
					List<String> overlayLayerNamesList = Arrays.asList(mOverlayLayerNames);
					
					LinearLayout rowContainerLayout = (LinearLayout) mLayerDialog.getCustomView().findViewById(R.id.dialog_layer_selector_container);
					
					int visibilityLength = mOverlayLayerNames != null? mOverlayLayerNames.length : 0;
					
					boolean[] filterVisibilities = null;
					if (mFilterData != null) {
						filterVisibilities = new boolean[mFilterData.length];
					}
					
					LinearLayout rowView;
					TextView txtView;
					SwitchCompat swcView;
					
					int iLen = rowContainerLayout.getChildCount();
					int i=0;
					for (; i<iLen; i++) {
						rowView=(LinearLayout)rowContainerLayout.getChildAt(i);
						txtView = (TextView)rowView.findViewById(R.id.layer_selector_row_name);
						swcView = (SwitchCompat)rowView.findViewById(R.id.layer_selector_row_visibility);
						String rowFilter = (String) txtView.getTag();

						int layerIndex = overlayLayerNamesList.indexOf(rowFilter);
						
						if (layerIndex != -1) {
							//overlay layers 
							overlayLayerVisibilities[layerIndex] = swcView.isChecked();
						} else {
							//filters
							if (filterVisibilities != null) {								
								mFilterData[i].visibility = swcView.isChecked();															
								filterVisibilities[i] = swcView.isChecked();
							}
						}
						
					}
					
					// The selected feature is dropped when its layer is now hidden; an exception
					// while checking this is printed and ignored.
					try {
						if (mFeatureSelected != null) {
							if (!overlayLayerVisibilities[overlayLayerNamesList.indexOf(mFeatureSelected.getLayer().getName())]) {
								unselectFeature();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// Filter and layer choices are stored in the Application, and the facade
					// receives the new layer visibilities.
					mApplication.setVisibleFilters(filterVisibilities);
					
					getFacade().setMapLayersVisibilities(mOverlayLayerNames, overlayLayerVisibilities);
					
					mApplication.setVisibleCategories(overlayLayerVisibilities);
					
				}
			})
			.typeface(semiBoldTypeface, regularTypeface);
			
			mLayerDialog = builder.build();
			((TextView)mLayerDialog.getCustomView().findViewById(R.id.layer_selector_title)).setTypeface(semiBoldTypeface);
			((TextView)mLayerDialog.getCustomView().findViewById(R.id.layer_selector_subtitle)).setTypeface(regularTypeface);
			((TextView)mLayerDialog.getCustomView().findViewById(R.id.tv_select_all)).setTypeface(lightTypeface);
			((TextView)mLayerDialog.getCustomView().findViewById(R.id.tv_select_none)).setTypeface(lightTypeface);
			
			// Visibilities come from the facade. Filter rows appear whenever filters exist, even
			// when the layer rows are left out.
			boolean[] currentVisibilities = getFacade().getMapLayersVisibilities(mOverlayLayerNames); 
			if ( (currentVisibilities != null && currentVisibilities.length == mOverlayLayerNames.length)
					|| mFilterData != null && mFilterData.length>0 ) {
				
				List<String> overlayLayerNamesList = Arrays.asList(mOverlayLayerNames);
				LinearLayout rowContainerLayout = (LinearLayout) mLayerDialog.getCustomView().findViewById(R.id.dialog_layer_selector_container);
				
				//filters if applies
				if (mFilterData != null && mFilterData.length>0) {					
					int filtersLength=mFilterData.length;
									
					ImageView imgView;
					LinearLayout rowView;	
									
					for (int i=0; i<filtersLength; i++) {
						
						rowView = (LinearLayout) View.inflate(BaseMapActivity.this, R.layout.dialog_layer_selector_row, null);	
						imgView = (ImageView)rowView.findViewById(R.id.layer_selector_row_icon);
						if (imgView != null) {
							if(mFilterData[i].icon == null) {
								imgView.setImageResource(mFilterData[i].iconDrawable);
							} else {
								ImageLoader.getInstance().displayImage(mFilterData[i].icon, imgView);
							}

							imgView.setVisibility(View.VISIBLE);
						}						
						
						 TextView txtView = ((TextView)rowView.findViewById(R.id.layer_selector_row_name));
						 txtView.setText(mFilterData[i].title);
						 txtView.setTag(mFilterData[i].type);
						 txtView.setTypeface(lightTypeface);
						
						final SwitchCompat switchView = ((SwitchCompat)rowView.findViewById(R.id.layer_selector_row_visibility));
						switchView.setChecked(mFilterData[i].visibility);
						
						rowContainerLayout.addView(rowView);
						
						txtView.setEnabled(true);
						switchView.setEnabled(true);
						
						txtView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								switchView.toggle();
							}
						});
					}
				}

				if ( currentVisibilities != null && currentVisibilities.length == mOverlayLayerNames.length ) {
					
					ImageView imgView;
					LinearLayout rowView;	
					
					int overLayLayerLength=overlayLayerNamesList.size();
						
					for (int i=0; i<overLayLayerLength; i++) {
						
						rowView=(LinearLayout)View.inflate(BaseMapActivity.this, R.layout.dialog_layer_selector_row, null);
						
						imgView = (ImageView)rowView.findViewById(R.id.layer_selector_row_icon);
						if (imgView != null) {
							ImageLoader.getInstance().displayImage(mOverlayLayerIcons[i], imgView);
							imgView.setVisibility(View.VISIBLE);
						}							
						
						 TextView txtView = ((TextView)rowView.findViewById(R.id.layer_selector_row_name));
						 txtView.setText(mOverlayLayerTitles[i]);
						 txtView.setTag(mOverlayLayerNames[i]);
						 txtView.setTypeface(lightTypeface);
						
						final SwitchCompat switchView = ((SwitchCompat)rowView.findViewById(R.id.layer_selector_row_visibility));
						switchView.setChecked(currentVisibilities[i]);
						
						rowContainerLayout.addView(rowView);
						
						// Rows for layers whose data is not available are shown but disabled.
						boolean layerEnabled = getFacade().isDataAvailable(mOverlayLayerNames[i]);
						
						txtView.setEnabled(layerEnabled);
						switchView.setEnabled(layerEnabled);
						
						txtView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								switchView.toggle();
							}
						});
						
										
					}
				}
				
				//set onclick listeners to the button bar
				mLayerDialog.getCustomView().findViewById(R.id.btn_select_all).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markAllCategories(true);
					}
				});
				
				mLayerDialog.getCustomView().findViewById(R.id.btn_select_none).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markAllCategories(false);
					}
				});

			}

			mLayerDialog.show();
		} // if dialog not shown

	}
	
	/**
	 * Sets every row's switch, filters and layers alike; nothing is applied until Ok.
	 */
	private void markAllCategories(boolean check) {
		LinearLayout rowContainerLayout = (LinearLayout) mLayerDialog.getCustomView().findViewById(R.id.dialog_layer_selector_container);
		SwitchCompat switchView;
		int rowLength=rowContainerLayout.getChildCount();
		for (int i=0; i<rowLength; i++) {
			switchView = (SwitchCompat) rowContainerLayout.getChildAt(i).findViewById(R.id.layer_selector_row_visibility);
			if (switchView != null) {
				switchView.setChecked(check);
			}
		}
	}
	
	/**
	 * Holds the activity weakly and builds an indeterminate progress dialog from it at
	 * construction; it does not add itself to progressAsyncTasks.
	 */
	public abstract static class ProgressAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
		
		private WeakReference<BaseMapActivity> main ;
		MaterialDialog pDialog;
		
		public ProgressAsyncTask( BaseMapActivity main) {
			this.main = new WeakReference<BaseMapActivity>(main); 
			pDialog = new MaterialDialog.Builder(main)
				.progress(true, 0)
				.build();
		}
	}
	
	/**
	 * Only keeps a weak reference to the activity; onDestroy cancels it only if it was added to
	 * pendingRequestAsyncTasks.
	 */
	public abstract static class RequestAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
		
		public RequestAsyncTask( BaseMapActivity main) {
			this.main = new WeakReference<BaseMapActivity>(main);
		}
		
		WeakReference<BaseMapActivity> main;
	}
	
	/**
	 * Keeps the activity in a WeakReference, so a running task does not keep it from being
	 * collected, and is listed in pendingAsyncTasks from onPreExecute until it finishes or is
	 * cancelled.
	 */
	public abstract static class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
		
		public AsyncTask( BaseMapActivity main) {
			this.main = new WeakReference<BaseMapActivity>(main);
		}
		
		WeakReference<BaseMapActivity> main;
		
		private void remove() {
			
			try {
				// Any exception here, such as one from a cleared weak reference, is printed and
				// ignored.
				if (main != null && main.get().pendingAsyncTasks != null) {
					main.get().pendingAsyncTasks.remove(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();
		
			try {
				if (main != null && main.get().pendingAsyncTasks != null) {
					main.get().pendingAsyncTasks.add(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			remove();
	    }
		
		@Override
		protected void onCancelled(Result result) {
			remove();
	    }	
		
		/**
		 * The cancel callback without a result calls the one with a result, so the task is removed
		 * from the list on either path.
		 */
		@Override
		protected void onCancelled() {
			onCancelled(null);
	    }
	}

	/**
	 * Holds the mMapInit lock. An initialised map is resized, then its container height is set and
	 * onMapResized called on the UI thread; otherwise the size is used to initialise the map.
	 */
	public void resizeMap(final int width, final int height) {
		synchronized (mMapInit) {
			if (mMapInitialized) {
				getMapFacade().getMap().resize(width, height);        				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMapViewerContainer != null) {
							ViewGroup.LayoutParams params = mMapViewerContainer.getLayoutParams(); 
							params.height=height;							
							onMapResized(width,height);
						}
					}
				});
			} else {
				initMap(width,height);
			}  
		}   
	}
	
	/**
	 * Built once. When mWaitForFirstLocation is set, cancelling it hides it without checking the
	 * location and stops the timeout.
	 */
	protected void  createWaitingLocationLoadingDialog(Context context) {
		if (mWaitingLocationLoadingDialog == null) {
			mWaitingLocationLoadingDialog = new MaterialDialog.Builder(context)
			.progress(true, 0)
			.build();
			mWaitingLocationLoadingDialog.setCanceledOnTouchOutside(false);
			mWaitingLocationLoadingDialog.setContent(getString(R.string.dialog_waiting_location));
			mWaitingLocationLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideWaitingLocationDialog(false);					
				}
			});
			
		}
	}
	
	/**
	 * Restarts the timeout on every call, even when the dialog was already showing.
	 */
	protected void showWaitingLocationLoading() {		
		if (mWaitingLocationLoadingDialog != null && !mWaitingLocationLoadingDialog.isShowing()) {
			mWaitingLocationLoadingDialog.show();
		}
		
		startGPSFirstLocationTimer();
	}
	
    protected void hideWaitingLocationDialog(boolean checkLocation) {
    	hideWaitingLocationDialog(checkLocation, null);
    }
    
    /**
     * Does nothing unless waiting for a first location is configured. With checkLocation false it
     * only closes the dialog and stops the timer. With true it shows UNABLE_LOCATE when no user
     * marker is drawn; otherwise it centres on the given fix, or on the facade's user location, at
     * config_zoomLevelFirstLocation.
     */
    protected void hideWaitingLocationDialog(boolean checkLocation, Location location ) {
    	if (mWaitForFirstLocation) {
    		if (mWaitingLocationLoadingDialog != null && mWaitingLocationLoadingDialog.isShowing()) {
	    		mWaitingLocationLoadingDialog.dismiss();
	    	} 
	    	if (checkLocation) {
	    		if (!isUserLocationDrawn()) {
	    			showDialog(ActivityLocator.DIALOG_IDS.UNABLE_LOCATE.ordinal());
	    		} else  {
	    			
	    			resetMapState();
	    			mWaitingforLocation = false;
	    			boolean initialExtentSet = false;
	    			
	    			Point p;
	    			
	    			if ( location == null ) {
		    			p = facadeApp.getUserLocation();
	    			} else {
	    				// A raw fix is in longitude and latitude degrees, so it is wrapped as an
	    				// EPSG:4326 point.
	    				p = new Point(location.getLongitude(), location.getLatitude(), "EPSG:4326");
	    			}
	    			
	    			if (p != null) {	    				
	    				facadeApp.centerMap(p.getX(), p.getY(),  p.getProjection(), getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
	    				initialExtentSet = true;
	    			}
	    				
	    			if (initialExtentSet) {
		    			try {
		    				int initialGoogleZoomLevel = getResources().getInteger(R.integer.config_initial_google_zoom_level);
		    				// The configured Google zoom level becomes a resolution and then a map
		    				// zoom level; the zoom is raised to that level only if the map sits
		    				// below it.
		    				int minimalMapZoomToGoogleInitialZoom = getMap().getZoomForResolution(getGoogleZoomResolution(initialGoogleZoomLevel));

		    				if (getMap().getZoomLvl() < minimalMapZoomToGoogleInitialZoom) {
		    					getMap().zoomTo(minimalMapZoomToGoogleInitialZoom);	
		    				}
		    				
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}
	    			}
	    		}
	    	}

	    	removeGPSFirstLocationTimer();
    	}
    }
    
       
	/**
	 * Clears any pending timeout, which also drops the handler and the runnable, then builds new
	 * ones and posts the runnable after mGPSFirstLocationTimeout ms. When it runs, it closes the
	 * dialog and checks the location.
	 */
	public void startGPSFirstLocationTimer() { 

		removeGPSFirstLocationTimer();
		
		if(mGPSFirstLocationHandler == null) {
			mGPSFirstLocationHandler = new Handler();
		}
		
		if(mGPSFirstLocationRunnable == null) {
			mGPSFirstLocationRunnable = new Runnable() {
				@Override
				public void run() {
					hideWaitingLocationDialog(true);
				}
			};
		}

		mGPSFirstLocationHandler.postDelayed(mGPSFirstLocationRunnable, mGPSFirstLocationTimeout.longValue());
	}
	
	/**
	 * Leaves both fields null, so the next start always builds a new Handler on the calling
	 * thread's looper.
	 */
	public void removeGPSFirstLocationTimer(){
		if(mGPSFirstLocationHandler != null && mGPSFirstLocationRunnable != null) { 
			mGPSFirstLocationHandler.removeCallbacks(mGPSFirstLocationRunnable);
		}
		mGPSFirstLocationRunnable = null;
		mGPSFirstLocationHandler = null;
	}


	/**
	 * Creates the locator and brings the location button to the front as visible; updateMapCenter
	 * runs with location allowed only if this is the first permission result.
	 */
	public void onLocationPermissionGranted() {

		addLocator();
		if (mMyLocationButton != null) {
			mMyLocationButton.bringToFront();
			mMyLocationButton.setVisibility(View.VISIBLE);
		 }
		if (!mLocationPermissionInitialized) {
			updateMapCenter();
		}
		mLocationPermissionInitialized = true;
		
	}
	
	/**
	 * A denial hides the location button, and on the first permission result only it centres the
	 * map without the user's location.
	 */
	public void onLocationPermissionDenied() {

		if (mMyLocationButton != null) {			
			mMyLocationButton.setVisibility(View.GONE);
		}
		if (!mLocationPermissionInitialized) {
			updateMapCenter(false);
		}
		
		mLocationPermissionInitialized = true;
	}
	
	/**
	 * Destroys any existing locator before replacing it. With mWaitForFirstLocation, the locator
	 * subclass closes the waiting dialog on its first centred fix while the wait is still active,
	 * and records whether Ok was pressed in its location dialog so onResume can check again.
	 */
	public void addLocator() {
		if (isUserLocationEnabled()) { 
			if (locator != null) {
				locator.onDestroy();
			}
			if (mWaitForFirstLocation) {
				locator = new MapLocator(this, getFacade(), mMyLocationButton, false, ACTIVITY_FOR_RESULT_REQUEST_CODES.LOCATOR.ordinal()) {
					@Override
					protected void onFirstLocationCentered(Location location) {
						if ( mWaitingforLocation ) {
							hideWaitingLocationDialog(true, location);
						}
					}
					
					@Override
					protected void onLocationDialogOkPressed(int id) {
						mLocationSettingsAccessed = true;
					}
					
					@Override
					protected void onLocationDialogCancelPressed(int id) {
						mLocationSettingsAccessed = false;
					}
				};
				
			} else {
				locator = new MapLocator(this, getFacade(), mMyLocationButton, false, ACTIVITY_FOR_RESULT_REQUEST_CODES.LOCATOR.ordinal());
			}
			locator.setCenterOnFirstLocation(getCenterOnUserFirstLocation());
			locator.checkLocation(false);
		} 		
	}
		
	public void updateMapCenter() {
		updateMapCenter(true);
	}

	/**
	 * Picks the starting view: the fixed extent when configured or when centring on the first fix
	 * is off. Otherwise, with permission, it uses the drawn user location, or the fixed extent
	 * plus the waiting dialog when no location is drawn yet; without permission it uses the fixed
	 * extent. Whenever centerMapOnFixedExtent fails, the current extent is applied again.
	 */
	public void updateMapCenter(boolean hasUserLocationEnabled) {

		boolean centerOnFixedExtent,centerOnUserLocation;
		
		//center on fixed extent if config_center_on_fixed_extent is true or centering on the user's first location is disabled
    	centerOnFixedExtent = getResources().getBoolean(R.bool.config_center_on_fixed_extent) || !getCenterOnUserFirstLocation();
    		    	
		boolean changedExtent = false, initialZoom =false;
		
    	// This branch sets neither changedExtent nor initialZoom, so a configured fixed extent
    	// keeps its own scale.
    	if ( centerOnFixedExtent ) {
    		if (!centerMapOnFixedExtent()) {
	        	getFacade().getMapFacade().getMap().setExtent(getFacade().getMapFacade().getMap().getExtent());	        	
	        } 
    		
    	} else if(hasUserLocationEnabled) { //DEVICE HAS PERMISSION
	        ignoreLocation = false;
	        centerMapOnLocationOk =true;
	        	        
	    	if (isUserLocationDrawn()) {	    		
	    		centerOnUserLocation = true;
	    	} else {
	    		centerOnUserLocation = false;

	    		if ( mWaitForFirstLocation ) {	
	    			createWaitingLocationLoadingDialog(this);
	    			mWaitingforLocation = true;
	    			showWaitingLocationLoading();	    			
	    		}
	    		
	    		if (!centerMapOnFixedExtent()) {
		    		getFacade().getMapFacade().getMap().setExtent(getFacade().getMapFacade().getMap().getExtent());
		    	} else {
		    		initialZoom =true;
		    	}
	    		onUserLocationUnavailable();
	    	}
	    	
	    	if ( centerOnUserLocation ) {	    		
	    		Point p = facadeApp.getUserLocation();	
				if (p != null) {
					facadeApp.centerMap(p.getX(), p.getY(),  p.getProjection(), getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
					changedExtent = true;
				}		
			}
    	} else {    		
    		if(!centerMapOnFixedExtent()) {
    			getFacade().getMapFacade().getMap().setExtent(getFacade().getMapFacade().getMap().getExtent());
    		} else {
    			initialZoom =true;
    		}
    	}

    	
    	// After centring on the user, the zoom is only raised up to the level that matches
    	// config_initial_google_zoom_level. After a fixed extent, the map goes exactly to the
    	// level for config_initial_google_zoom_level_no_location by way of a neighbour level:
    	// target 0 goes to 1 then 0, and target 9 goes to 8 then 9.
    	if (changedExtent || initialZoom) {    		
    		try {
    	    	int initialGoogleZoom = getResources().getInteger(changedExtent?R.integer.config_initial_google_zoom_level:R.integer.config_initial_google_zoom_level_no_location);
				int minimalMapZoomToGoogleInitialZoom = getMap().getZoomForResolution(getGoogleZoomResolution(initialGoogleZoom));

    			// Zoom to a neighbour level and back to force the view to refresh
    			if (initialZoom) {
    				if (minimalMapZoomToGoogleInitialZoom == 0) {
	    				getMap().zoomTo(minimalMapZoomToGoogleInitialZoom + 1);
	    			}  else if (minimalMapZoomToGoogleInitialZoom > 0){
	    				getMap().zoomTo(minimalMapZoomToGoogleInitialZoom - 1);
	    			}
	 					
	    			getMap().zoomTo(minimalMapZoomToGoogleInitialZoom);
    			} else if(getMap().getZoomLvl() < minimalMapZoomToGoogleInitialZoom) {
    				getMap().zoomTo(minimalMapZoomToGoogleInitialZoom);
    			}

    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
			
        }
	}
}
