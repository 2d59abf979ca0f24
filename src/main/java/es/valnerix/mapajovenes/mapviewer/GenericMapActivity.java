/*
 * Builds a map inside a container view once that container has a measured size, taking its layers
 * from the WMS properties asset and its extents from the map properties asset. onCreate creates
 * the Map with zero size, and onContentChanged registers a one-shot layout listener that passes
 * the container's size to initMap. initMap starts InitMapTask, which runs init on a background
 * thread and then, on the UI thread, calls the onInit hook and resizes the map. mMapLoadToken is
 * both the lock and the one-shot flag that keeps the load from starting twice. When a Google layer
 * is created, initMap waits until that map is ready, and onGoogleMapLoaded then retries it with
 * the stored size.
 */
package es.valnerix.mapajovenes.mapviewer;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.LoadingMap;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.tool.Button;
import com.sylerio.android.location.LocatorMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import es.valnerix.mapajovenes.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Subclasses supply a layout holding the container and may override isStaticMap and onInit(Map) to
 * change controls or add content; they may call createGoogleLayer to add a Google base layer. The
 * lifecycle overrides forward each activity event to the Google map views, and onDestroy releases
 * the map and clears the shared fields.
 */
public abstract class GenericMapActivity extends LocatorMapActivity{
	
	/** Flag that indicates if the activity is going to be destroyed */
	protected boolean mDestroyed = false;
	
	/** map with the map object*/
	private Map mMap = null;

    /** visual container of the component */
    protected ViewGroup mMapViewerContainer;
    
    /** height of the map container */
    protected Integer mMapInitialHeight;
    
    /** width of the map container */
    protected Integer mMapInitialWidth;
    
    /** OriginalMaxExtent value */
    protected Extent mOriginalMaxExtent;
    
    /** flag that indicates if the map is already initialized */
    protected Boolean mMapInit = false;
    
    /** Views to be shown in front of the map */
    private ArrayList<View> mMapFrontViews = new ArrayList<View>();
    
    /** zoomIn button */
    protected Button mZoomInBtn;
    /** zoomOut button */
    protected Button mZoomOutBtn;
        
	/** Flag indicating if a gestureControl has been added. */
	protected boolean mGestureControlAdded = false;
	/** Flag indicating if google layer has been loaded. */
	protected boolean mGoogleLayerLoaded = false;
	
	// gsl map view
	/** google Layer */
	protected Google mGoogleLayer;
	/** mapView object to control google layer lifecycle */
	protected GSLMapView gslMapView;
	/** flag to check gsl map view lifecycle */
	protected boolean gslMapViewResumed = false;
	/**
	 * Lock for initMap and one-shot flag: once loaded is true, every later initMap call returns at
	 * once. Nothing in this class resets it.
	 */
	final MapLoadToken mMapLoadToken = new MapLoadToken();
	
	static class MapLoadToken{
		boolean loaded = false;
	}
	
	
	/**
	 * Returns true in static maps
	 * @return
	 */
	protected boolean isStaticMap(){
		// Subclasses return true so that init adds no drag or gesture control.
		return false;
	}
	
	@Override
	public void onContentChanged(){
		// Runs after the content view is set; the early return prevents a second listener when the
		// activity is destroyed or the map already exists and is initialized.
		super.onContentChanged();		
		
		if((mDestroyed)||( mMap != null && mMapInit )){
			return;
		}
		
	  	// Without this container no listener is registered, so nothing here sizes or loads the
	  	// map.
	  	mMapViewerContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);			
			  		
		if (mMapViewerContainer != null){
			ViewTreeObserver vto = mMapViewerContainer.getViewTreeObserver();
	        // The load must wait until the container has a measured size, so it starts from the
	        // first layout pass and the listener then removes itself.
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                // Ensure you call it only once :
	            	initMap( mMapViewerContainer.getWidth(),mMapViewerContainer.getHeight());
	                // removeOnGlobalLayoutListener exists from API 16; older versions only have
	                // the deprecated removeGlobalOnLayoutListener.
	                if (Build.VERSION.SDK_INT >= 16) {
	                	mMapViewerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                }
	                else{
	                	mMapViewerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                }
	                
	            }
	        });
		}				
		return;
	}
	
    /**
	 * Initializes the map with the last known size of the map container
	 */
	public void initMap(){
		// Does nothing until a size has been recorded; onGoogleMapLoaded uses this when the Google
		// map becomes ready after the layout pass.
		if(mMapInitialHeight == null || mMapInitialWidth == null){
        	return;
        }
		
		initMap(mMapInitialWidth,mMapInitialHeight);
	}

    
    /**
     * This method initializes the map 
     * @param width width of the component they show the map
     * @param height height of the component they show the map
     */
    public void initMap(int width,int height){
    	
    	// Synchronized so the layout listener and the Google map callback cannot both start the
    	// load.
    	synchronized (mMapLoadToken) {
    		
			if(mMapLoadToken.loaded){
				return;
			}
	    	// The size is stored before the gates below so that a deferred call can be replayed
	    	// later through initMap().
	    	mMapInitialHeight = height;
	    	mMapInitialWidth = width;
	    	
	    	
	    	// Defers while a Google layer exists but is not ready. Example: layout reports
	    	// 1080x1500 first, so this returns with the size stored; later onMapReady sets the
	    	// flag, initMap() replays 1080x1500 and the load starts.
	    	if(
	    			(mGoogleLayer != null && !mGoogleLayerLoaded)
	    			||
	    			( mMapInit == true )
	    		){
	    		return;
	    	}
	    	
	    	// Both flags are set before the task starts, so a call that arrives while the task
	    	// runs returns early.
	    	mMapLoadToken.loaded = true;
	    	mMapInit = true;
	    	
			InitMapTask asyncTask = new InitMapTask(this,width,height);
			// From API 11, execute() runs tasks one at a time on a shared serial executor, so the
			// thread pool is used to keep this load from queuing behind other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				asyncTask.execute(new Void[0]);
			}
		}
    }
    
    /**
     * Runs init off the UI thread and finishes on the UI thread; it holds the activity through a
     * weak reference so that a pending task does not keep a finished activity reachable.
     */
    static class InitMapTask extends AsyncTask<Void, Void, Void>{
    	WeakReference<GenericMapActivity> main;
    	int width;
    	int height;
    	
    	InitMapTask(GenericMapActivity main, int width, int height){
			this.main = new WeakReference<GenericMapActivity>(main);
			this.width = width;
			this.height = height;
		}
		    	
    	@Override
 		protected Void doInBackground(Void... params) {
 			
 	    	try{    	    		
 				// Any exception from init is printed and swallowed, so onPostExecute still runs.
 				main.get().init(width, height);
 	    	}catch (Exception ex) {
 	    		ex.printStackTrace();
 			}
 	    	return null;
 		}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		// A cancelled task skips the UI steps.
    		if(isCancelled())
    			return;
    		
    		try{
	    		// Calls the no-argument onInit hook; onInit(Map) has already run inside init on
	    		// the background thread.
	    		main.get().onInit();
	    		
	    		Map map = main.get().getMap();
				if(map != null){
					// init only passed the size to setCandidateSize, so the map is resized here
					// whenever its reported size differs from the measured container size.
					if(map.getWidth() != width || map.getHeight() != height){
						map.resize(width, height);
					}
					
					// The loading state is cleared only after the map has been sized.
					map.setMapLoading(false);
				}
    		}catch (Exception ex) {
	    		ex.printStackTrace();
			}
    	}
    }
    
    
    
    /*****************************************************************************************************************************/
    /*****************************************************************************************************************************/
    
    /**
	 * Returns GoogleLayer object
	 * @return google layer.
	 */
	protected Google getGoogleLayer(){
		return mGoogleLayer;
	}
    
    /**
     * Sets mGoogleLayerLoaded boolean value.
     * @param value Boolean that indicates if google layer has been loaded.
     */
    protected void setGoogleLayerLoaded(boolean value){
    	// Set to true by onGoogleMapLoaded; initMap reads it to decide whether a Google layer is
    	// still pending.
    	mGoogleLayerLoaded = value;
    }
    
    /*****************************************************************************************************************************/
    /*****************************************************************************************************************************/
    
    
    /**
     * Checks if the map is already initialized
     * @return true if the map is initialized and false in other case
     */
    public boolean isMapInitialized(){
    	return mMapInit;
    }
    
    /**
     * Returns null when the key is absent or the trimmed value is not a float; a parse failure is
     * logged with a file name built from propertiesName. Example: " 12.5 " gives 12.5f, and "abc"
     * gives null plus a log entry.
     */
    private Float parseExtentValue(Properties properties, String propertyName, String propertiesName){
        String propertyValue = "";
        Float res = null;
    	try{
            propertyValue = properties.getProperty(propertyName);
            if (propertyValue!=null){
            	res = Float.parseFloat(propertyValue.trim());
            }
    	} 
    	catch (Exception ex){
    		Log.e("MapaJovenes.GenMap", propertiesName +".properties - Error parsing " + propertyName + ": " + propertyValue, ex);
    	}
    	return res;
    }
    
    private Float parseInitExtentValue(Properties properties, int nameResourceId){
    	// Keys in map.properties are the resource string itself, with no index suffix.
    	return parseExtentValue(properties, getString(nameResourceId), "map");
    }
    
    private Float parseTileSetExtentValue(Properties properties, int nameResourceId, Integer serverIdx, Integer tileSetIdx){
    	// The key is the resource string plus _server and _tileSet suffixes where these are given.
    	// Example: base name K with server 2 and tile set 1 gives K_2_1; with a null tile set it
    	// gives K_2.
    	return parseExtentValue(properties, 
    			getString(nameResourceId) 
        			+ ( serverIdx != null ? "_" + serverIdx : "")
        			+ ( tileSetIdx != null ? "_" + tileSetIdx : "")
    	, "wms");
    }
    
    private Integer parseTileIntegerValue(Properties properties, int nameResourceId, Integer serverIdx, Integer tileSetIdx){
    	// The value is parsed as a float first and then truncated toward zero, so 256.9 gives 256
    	// and -1.5 gives -1.
    	Float resFloat = parseExtentValue(properties, 
    			getString(nameResourceId) 
        			+ ( serverIdx != null ? "_" + serverIdx : "")
        			+ ( tileSetIdx != null ? "_" + tileSetIdx : "")
    	, "wms");
    	
    	Integer res = null;
    	if (resFloat != null){
        	res = resFloat.intValue(); 
    	}
    	return res;
    }
    
    private boolean existValue(Properties properties, String propertyName){
    	boolean res = false;
        String propertyValue = properties.getProperty(propertyName);
        // Empty strings count as absent. A value made only of spaces passes this check, but it
        // then fails to parse and becomes null.
        res = (propertyValue != null) && (propertyValue.compareTo("") != 0);
    	return res;
    }

    
    /** @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The number of zoom levels comes from a config integer resource.
        int nZoomLevels = getResources().getInteger(R.integer.config_numZoomLevels);
        // The map starts with zero width and height; the real size comes later from
        // setCandidateSize in init and from resize in InitMapTask.
        mMap = new Map(this, 0, 0, nZoomLevels);
        
        
    	// The Google view is attached to the map but kept invisible here.
    	mMap.addGoogleView();
    	mMap.getGoogleView().setVisibility(View.INVISIBLE);
       
    }
    
    /**
     * Runs on the InitMapTask background thread in a fixed order: layers from wms.properties,
     * extents from map.properties, then controls, then onInit(Map), and finally the map view is
     * attached.
     */
    private void init(final int width,final int height){
    	mMapInit = true;
		mMap.setCandidateSize(height, width);
		// Layout params are changed on the UI thread; only the container's height is assigned
		// here.
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				ViewGroup.LayoutParams params = mMapViewerContainer.getLayoutParams();
	    		params.height = height;
			}
		});
	 				        
        // Read the WMS servers configuration from the properties file
        
		AssetManager am = getAssets();
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			
		    // A missing asset or a read failure goes to the IOException handler below, so no
		    // layers are added but the extent and control steps still run.
		    inputStream = am.open(getString(R.string.constant_wmsclient_wmsPropertiesPath));
		    properties.load(inputStream);
		    		    
		    Integer serverIdx = 0;
		    // An empty file adds no layers.
		    if(properties.keySet().size()>0){
		    	ArrayList<Layer> layers = new ArrayList<Layer>(); 
		    	
		    	// Servers are numbered from 0, and the scan ends at the first index that has no
		    	// URL and is not an image entry, so a gap in the numbering hides all later
		    	// servers.
		    	while(true){
		    			    		
	    			String serviceType = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerServiceType)+"_"+serverIdx);		    			
	    			// Image entries need no URL; every other service type does.
	    			boolean isImage = getString(R.string.constant_wmsclient_serviceType_Image).equals(serviceType);
	    			
	    			String mapServerURL = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerName)+"_"+serverIdx);
	    			if ( mapServerURL == null && !isImage ){
		    			if ( serverIdx == 0 )
		    				Log.e("MapaJovenes.GenMap", "wms.properties - No map servers found");
		    			break;
		    		}
	    			
	    			String mapServerName = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerTitle)+"_"+serverIdx);
	    			String mapServerVersion = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerVersion)+"_"+serverIdx);
		    			    		    		
	    			// Comma-joined layer and style lists that are later passed to setLayers.
	    			String layerNames="";
	    			String styleNames="";
	    			Integer layerIdx = 0;
	    			
	    			if ( !isImage ){
	    				// Reads layers _server_0, _server_1 and so on until the first missing
	    				// name. A pair is kept only when both name and style are non-empty, so
	    				// layer a with style s1 followed by layer b with an empty style gives
	    				// layerNames "a" and styleNames "s1".
	    				while(true){
		    				String layerName = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_layerName)+"_"+serverIdx+"_"+layerIdx);
		    				String styleName = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_layerStyleName)+"_"+serverIdx+"_"+layerIdx);		    			
			    			if (layerName == null){
			    				if ( layerIdx == 0 )
			    					Log.e("MapaJovenes.GenMap", "wms.properties - Map Server " + serverIdx + " - No layers found");
			    				break;
			    			}		    			
			    			if (layerName != null && layerName.length() >0 && styleName != null && styleName.length() >0){
			    				layerNames = layerNames + (layerNames.length() >0 ? "," : "") + layerName;
			    				styleNames = styleNames + (styleNames.length() >0 ? "," : "") + styleName;		    				
			    			}
			    			layerIdx = layerIdx + 1;
			    		}
	    			}
		    		
	    			//Crea un nuevo WMS
	    			WMS wms=null;
	    			Image arcImage= null;
	    			Integer tileIdx = null;
	    			// A WMSC server takes a tile access value, a local cache path, a default tile
	    			// bitmap from resources and its numbered tile sets.
	    			if (getString(R.string.constant_wmsclient_serviceType_WMSC).equals(serviceType)){
	    				Integer tilesAccess = Integer.valueOf(properties.getProperty(getString(R.string.constant_wmsclient_tileAccessType)+"_"+serverIdx));		    				
	    				wms = new WMSC(mapServerName,mapServerURL,false, tilesAccess);
	    				String cachePath = properties.getProperty(getString(R.string.constant_wmsclient_tileLocalCachePath)+"_"+serverIdx);
	    				((WMSC)wms).setPath(cachePath);
	    				
	    				
	    				Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_tile);
	    				((WMSC)wms).setDefaultTileImage(defaultImage);
	    				
	    				tileIdx = 0;
	    				
	    				// Tile sets are numbered from 0 and end at the first missing minX. Any
	    				// incomplete or invalid field also ends the loop, so later tile sets of
	    				// that server are dropped while the server itself is still added.
	    				while(true){
	    					
	    					String tileSetMinX = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetMinX)+"_"+serverIdx+"_"+tileIdx);
				    		if (tileSetMinX==null){
				    			if ( tileIdx == 0 )
				    				Log.e("MapaJovenes.GenMap", "wms.properties - No tiles found");
				    			break;
				    		}
	    					
				    		Float minX = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_tileSetMinX,serverIdx,tileIdx);
				    		Float minY = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_tileSetMinY,serverIdx,tileIdx);
				    		Float maxX = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_tileSetMaxX,serverIdx,tileIdx);
				    		Float maxY = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_tileSetMaxY,serverIdx,tileIdx);
				    		
				    		String tileSetSRS = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetSRS)+"_"+serverIdx+"_"+tileIdx);
				    		
				    		// The extent needs all four bounds and the SRS.
				    		if (tileSetSRS==null || minX == null || minY == null || maxX == null || maxY == null){
				    			break;
				    		}
				    					    		
				    		String resolution = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetResolutions)+"_"+serverIdx+"_"+tileIdx);
				    		
				    		if (resolution==null||resolution.trim().length() == 0){
				    			Log.e("MapaJovenes.GenMap", "wms.properties - Map Server " + serverIdx + " - TileSet " + tileIdx + " - No resolutions found");
				    			break;
				    		}
				    		
				    		// Resolutions are separated by single spaces: "2.0 1.0 0.5" gives
				    		// three values, while a double space leaves an empty token that fails
				    		// to parse and ends the loop.
				    		String[] vResolutionsStr = resolution.split(" ");
				    		ArrayList<Double> vResolutions = new ArrayList<Double>();
				    		int i=0;
				    		try{
				    			for(;i<vResolutionsStr.length;i++)
				    				vResolutions.add(Double.valueOf(vResolutionsStr[i]));
				    		}
				    		catch(NumberFormatException ex){
				    			// i still holds the index of the failing token because the counter
				    			// is declared outside the loop.
				    			Log.e("MapaJovenes.GenMap", "wms.properties - Map Server " + serverIdx + " - Tileset " + tileIdx +  " - Error parsing resolution " + i + ": " + vResolutionsStr[i], ex);
				    			break;
				    		}
				    		
				    		Integer pixelWidth = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_tileSetTileWidth,serverIdx,tileIdx);
				    		Integer pixelHeight = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_tileSetTileHeight,serverIdx,tileIdx);
				    		
				    		if (pixelWidth == null || pixelHeight == null){
				    			break;
				    		}
	    									
				    		String formatTile = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetFormat)+"_"+serverIdx+"_"+tileIdx);
				    		if (formatTile == null || formatTile.trim().length() == 0){
				    			Log.e("MapaJovenes.GenMap", "wms.properties - Map Server " + serverIdx + " - TileSet " + tileIdx + " - No tileSet format found");
				    			break;
				    		}
				    		
				    		
				    		// The extent is expressed in the tile set's own SRS.
				    		TileSet tileSet = new TileSet(
				    				tileSetSRS,
				    				new Extent(minX,minY,maxX,maxY,tileSetSRS),
				    				vResolutions,
				    				formatTile,
				    				pixelWidth.intValue(),
				    				pixelHeight.intValue()				    				
				    		);


				    		
				    		((WMSC)wms).addTileSet(tileSet);
				    		
				    		// Each tile set's SRS is added and then passed to
				    		// setProjectionFromList, so the last tile set processed is the last
				    		// one selected.
				    		mMap.addProjection(tileSetSRS);
				    		mMap.setProjectionFromList(tileSetSRS);
				    		
				    		tileIdx = tileIdx +1;
	    				}

	    			}
	    			else if ( isImage ){
	    				// An image entry without a name ends the whole server scan, not only this
	    				// entry; layers gathered before it are still added.
	    				if ( mapServerName == null ){
	    					Log.e("MapaJovenes.GenMap", "wms.properties - Map Server " + serverIdx + " - No name found for image layer");
	    					break;
	    				}
	    				
	    				Integer resourceImage = null;
	    				if (getString(R.string.constant_wmsclient_propertyName_imageResource)!=null 
	    					&& properties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource)+"_"+serverIdx) != null){
	    					// The property names a drawable, which is looked up by that name in
	    					// this package.
	    					resourceImage = getResources().getIdentifier(properties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource)+"_"+serverIdx), "drawable", getPackageName());
	    				}
	    				
	    				Float minX = null;
	    				Float minY = null;
	    				Float maxX = null;
	    				Float maxY = null;
	    				// The bounds are read only when all four keys have non-empty values; a
	    				// value that still fails to parse leaves its bound null, and then no
	    				// extent is built.
	    				if(getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinX)+"_"+serverIdx) &&
	    					getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinY)+"_"+serverIdx)	&& 
	    					getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX)+"_"+serverIdx) &&
	    					getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY)+"_"+serverIdx)){
		    				try{
			    				minX = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_imageExtentMinX,serverIdx,null);
			    				minY = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_imageExtentMinY,serverIdx,null);
			    				maxX = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_imageExtentMaxX,serverIdx,null);
			    				maxY = parseTileSetExtentValue(properties,R.string.constant_wmsclient_propertyName_imageExtentMaxY,serverIdx,null);
		    				}
		    				catch(Exception ex){
		    					minX = null;
		    					minY = null;
		    					maxX = null;
		    					maxY = null;
		    				}
	    				}
	    				
	    				String projection = null;
	    				if (getString(R.string.constant_wmsclient_propertyName_imageExtentSRS)!=null){
	    					projection = properties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageExtentSRS)+"_"+serverIdx);
	    				}
	    				
	    				// Without a projection key, the Extent is built without an SRS.
	    				Extent marco=null;
	    				if ( minX != null && minY != null && maxX != null && maxY != null ){
	    					if (projection != null)
		    					marco = new Extent(minX,minY,maxX,maxY,projection);
		    				else
		    					marco = new Extent(minX,minY,maxX,maxY);
	    				}
	    				
	    				Integer sizeW = null;
	    				Integer sizeH = null;
	    				// Width and height must both be present before either is parsed.
	    				if(getString(R.string.constant_wmsclient_propertyName_imageWidth) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageWidth)+"_"+serverIdx ) &&
	    					getString(R.string.constant_wmsclient_propertyName_imageHeight) != null && existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageHeight)+"_"+serverIdx)){
	    					
	    					try{
	    						sizeW = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_imageWidth,serverIdx,null);
	    						sizeH = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_imageHeight,serverIdx,null);	    						
	    					}
	    					catch(Exception ex){
	    						sizeW = null;
	    					}
	    				}
	    				
	    				
	    				// The full constructor needs the drawable, the extent and both sizes;
	    				// otherwise the layer is given only its name.
	    				if ( resourceImage != null  && marco != null && sizeW != null && sizeH != null ){
	    					arcImage = new Image(mapServerName,resourceImage,marco,sizeW,sizeH);
	    				}
	    				else{
	    					arcImage = new Image(mapServerName);
	    				}
		    			
	    				// Optional setting; an absent or unparseable value leaves setZoomLevels
	    				// uncalled.
	    				Integer zoomLevels = null;
	    				
	    				if (getString(R.string.constant_wmsclient_propertyName_imageZoomLevels)!=null){
	    					if(existValue(properties, getString(R.string.constant_wmsclient_propertyName_imageZoomLevels)+"_"+serverIdx)){
	    						try{
	    							zoomLevels = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_imageZoomLevels,serverIdx,null);
	    						}catch (Exception ex) {	}
	    					}
	    				}
	    				if ( zoomLevels != null ){
	    					arcImage.setZoomLevels(zoomLevels);
	    				}
	    				
	    				// Optional as well; an absent or unparseable value leaves the reference
	    				// zoom level setter uncalled.
	    				Integer refZoomLevel = null;
	    				if ( getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) != null ){
	    					if(existValue(properties, getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel)+"_"+serverIdx)){
	    						try{
	    							refZoomLevel = parseTileIntegerValue(properties,R.string.constant_wmsclient_propertyName_referenceZoomLevel,serverIdx,null);
	    						}catch (Exception ex) {	}
	    					}
	    				}
	    				if ( refZoomLevel != null ){
	    					arcImage.setRelativeZoomLevelForMaxResolution(refZoomLevel);
	    				}
	    				
	    				// As with tile sets, the image SRS is added and selected, but only when
	    				// one is given.
	    				if (projection != null){
	    					mMap.addProjection(projection);
	    					mMap.setProjectionFromList(projection);
	    				}
	    				
		    		}
	    			else{
	    				// Any other service type, including a missing one, becomes a plain WMS
	    				// layer on the server URL.
	    				wms = new WMS(mapServerName,mapServerURL);
	    			}
	    			
	    			// WMS and WMSC layers get the version, a buffer of 0 and the joined layer and
	    			// style lists; image layers are marked as base layers instead.
	    			if ( wms != null ){
	    				wms.setVersion(mapServerVersion);
	    				wms.setBuffer(0);
	    				wms.setLayers(layerNames, styleNames);
	    				layers.add(wms);
	    			}
	    			else if ( arcImage != null ){
	    				//Image layer as base map
	    				arcImage.setIsBaseLayer(true);
	    				layers.add(arcImage);
	    			}	    			
	    	    	serverIdx++;
		    	}
		    
		    	// All collected layers go to the map in one call, in server order.
		    	if (!layers.isEmpty())
	    			mMap.addLayers(layers);
		    } 
		}
		catch (IOException ex) {
		    Log.e("MapaJovenes.GenMap", "Error loading wms.properties", ex);
		}
		finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException e) { }
			}
		}
		
		
		//Extents
	    Float maxMinX = null, maxMinY = null, maxMaxX = null, maxMaxY = null;
	    // These values stay null when map.properties is missing, empty or lacks a key.
	    Float initMinX = null, initMinY = null, initMaxX = null, initMaxY = null;
	    String initProj = null;
	    Float zoom = null;
	    Properties props = new Properties();
		InputStream iStream = null;
		try {
			
			iStream = am.open(getString(R.string.constant_wmsclient_mapPropertiesPath));
		    props.load(iStream);
		    
		    if(props.keySet().size()>0){
			    maxMinX = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_maxMinX);
			    maxMinY = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_maxMinY);
			    maxMaxX = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_maxMaxX);
			    maxMaxY = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_maxMaxY);
			    
			    initMinX = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_initMinX);
			    initMinY = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_initMinY);			    
			    initMaxX = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_initMaxX);
			    initMaxY = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_initMaxY);
			    
			    // initProj is required for both the max extent and the initial extent below.
			    initProj = props.getProperty(getString(R.string.constant_wmsclient_propertyName_initSRS));
			    
			    zoom = parseInitExtentValue(props,R.string.constant_wmsclient_propertyName_initZoom);
		    }
		    
	    } catch (IOException ex) {
			Log.e("MapaJovenes.GenMap", "Error loading map.properties", ex);
	    } finally {
			if (iStream != null) {
				try { iStream.close(); } catch (IOException e) { }
			}
	    }
	    
	    // The max extent needs the SRS and all four max bounds; this is the only place
	    // mOriginalMaxExtent is set.
	    if ((initProj != null) && ( maxMinX != null && maxMinY != null && maxMaxX != null && maxMaxY != null )){	  
	    	mMap.setMaxExtent(new Extent(maxMinX,maxMinY,maxMaxX,maxMaxY,initProj));
	    	mOriginalMaxExtent=mMap.getMaxExtent().clone();
	    }
	    
	    if ((initProj != null) && ( initMinX != null && initMinY != null && initMaxX != null && initMaxY != null )){	    	
	    	mMap.setExtent(new Extent(initMinX,initMinY,initMaxX,initMaxY,initProj));
	    	// The zoom is applied after the extent and truncated, so 12.7 selects level 12.
	    	if ( zoom != null)
	    		mMap.zoomTo(zoom.intValue());
	    }
	    else{
	    	// Fallback when no complete initial extent is configured: a fixed extent of -90 to 90
	    	// on the first axis and -180 to 180 on the second, in EPSG:4326.
	    	Extent mundial = new Extent(-90.0, -180.0, 90.0, 180.0, "EPSG:4326");
	    	mMap.setExtent(mundial);
	    }	    
	    
	    mGestureControlAdded=false;
	    // Static maps get no pan or gesture control.
	    if (!isStaticMap()){
		    try {
		    	PackageManager pm = mMap.getContext().getPackageManager();
		        // Multitouch devices get the gesture control with these thresholds and all others
		        // get drag panning only; mGestureControlAdded records which of the two was added.
		        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {			                
		        	GestureControl gcontrol = new GestureControl(true, mMapViewerContainer);
			        gcontrol.setMinDisplacement(10);
			        gcontrol.setDisplacementPrecision(5);
			        gcontrol.setMinDiferenceBetweenPinchMoves((float)20);
			        mMap.addControl(gcontrol);
			        mGestureControlAdded=true;	
		        } else {				    	
					DragPan dragPanControl = new DragPan(true, mMapViewerContainer);
					dragPanControl.setMinDisplacement(10);
					mMap.addControl(dragPanControl);
					mGestureControlAdded=false;			        	
		        }			     
		    } catch (Error er) {
		    	DragPan dragPanControl = new DragPan(true, mMapViewerContainer);
				dragPanControl.setMinDisplacement(10);
				mMap.addControl(dragPanControl);
				mGestureControlAdded=false;				
		    }
	    }
        
        //if necessary add a loading layers control
        String addLoadingControl = getString(R.string.config_wmsclient_addloadingcontrol);
        // The loading control and its error message are added only when the config string is
        // exactly "1".
        if (addLoadingControl.compareTo("1")==0){        
        	LoadingMap loadControl=new LoadingMap(getResources().getString(R.string.map_loading_layers));
      	    mMap.addControl(loadControl);
      	    
      	    //Set the errors message.
      	    mMap.setErrorLoadingLayersMsg(getResources().getString(R.string.map_error_loading_layers));
        }	   
                
		// Let subclasses add their own content to the map
        onInit(mMap);
        
        
        // Add map view to the container
      	if (mMapViewerContainer.findViewById(R.id.map_main_view)==null){
	        	            
	             // The map view is added once, on the UI thread, and only when the container does
	             // not already hold a view with the map_main_view id.
	             runOnUiThread(new Runnable() {				
					@Override
					public void run() {
		             mMapViewerContainer.addView(mMap.getMainView(),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
		} 
    }
    
    /**
     * callback to be called once the mMap object is configured,
     * so subclasses can add their own content to the map object 
     */
    protected void onInit(Map mMap){
    	
    }

    @Override
    protected void onInit(){
    	super.onInit();
    }
    
    /**
	 * Returns the Map model object
	 * @return the mMap
	 */
    public Map getMap() {
    	return mMap;
    }
    
    /**
	 * Returns mapView object (gsl google map)
	 * @return the gsl map view object
	 */
	protected GSLMapView getMapView(){
		return gslMapView;
	}
    
    
    /**
     * Function that creates a Google layer and shows it. 
     * @param bundle of the savedinstancestate of the activity
     */
	protected void createGoogleLayer(Bundle bundle){
		// Both zoom limits are read from string resources and parsed as integers, so a non-numeric
		// value throws NumberFormatException.
		int minZoom = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
    	int maxZoom = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
    	
    	//Creates a new google layer
		mGoogleLayer = new Google("Google Maps","",minZoom,maxZoom,true);
		// When the Google map is ready, it is stored in the layer's map object and marked ready,
		// and onGoogleMapLoaded then resumes the deferred initMap.
		OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mGoogleLayer.getGoogleMapObject().setGoogleMap( googleMap );
				mGoogleLayer.getGoogleMapObject().setMapReady(true);
				onGoogleMapLoaded();
			}
		};
		
		mGoogleLayer.setOnMapReadyCallback(onMapReadyCallback);
	    
		// The new GSLMapView becomes the layer's map object, which the lifecycle methods reach
		// through getGoogleMapObject; onCreate receives the saved state before getMapAsync
		// requests the map.
		GSLMapView mapView = new GSLMapView(this);
	    mGoogleLayer.setGoogleMapObject( mapView );
	    mapView.setLayoutParams(new ViewGroup.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
	    mapView.onCreate(bundle);
	    mapView.getMapAsync(onMapReadyCallback);
	}
	
	/**
	 * The loaded flag must be set before initMap() runs, or initMap would defer again. If no size
	 * has been recorded yet, initMap() returns, and the layout listener starts the load later.
	 */
	protected void onGoogleMapLoaded(){
		setGoogleLayerLoaded(true);
		// Se hace aqui para realizarlo cuando el mapa este cargado y funcionando todo el codigo de ahora
		initMap();
	}
	
	@Override
	protected void onStart() {

		// Forwards start to gslMapView when it is set and to the Google layer's map object when a
		// layer exists, both before super.
		if(getMapView() != null){
			getMapView().onStart();
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onStart();
		
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		
		if(getMapView() != null){
			getMapView().onPause();
			// gslMapViewResumed mirrors whether gslMapView was last resumed: pause and stop clear
			// it, and resume sets it.
			gslMapViewResumed = false;
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		if(getMapView() != null){
			getMapView().onStop();
			gslMapViewResumed = false;
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onStop();
		
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Both map views write their state into the same bundle before super saves the activity's
		// own state.
		if(getMapView() != null){
			getMapView().onSaveInstanceState(outState);
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		
		if(getMapView() != null){
			getMapView().onResume();
			gslMapViewResumed = true;
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onResume();
		
		super.onResume();
	}
	
	@Override
	public void onLowMemory() {
		// Unlike the other lifecycle callbacks, super runs first here.
		super.onLowMemory();
		
		if(getMapView() != null){
			getMapView().onLowMemory();
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onLowMemory();
		
	}
	
	@Override
	protected void onDestroy() {
		
		if(getMapView() != null){
			getMapView().onDestroy();
		}
		
		if(mGoogleLayer != null && mGoogleLayer.getGoogleMapObject()!=null)
			mGoogleLayer.getGoogleMapObject().onDestroy();
		
		// Nulling the layer stops later lifecycle calls from reaching its map object.
		mGoogleLayer = null;
		
		// Keeps onContentChanged from registering a new listener after destruction.
		mDestroyed = true;
		
		if(this.mMap!=null){
			// The map is destroyed before its reference is cleared, and then a garbage collection
			// is requested.
			this.mMap.destroy();
            Runtime.getRuntime().gc();
		}
		this.mMap = null;      
		// mMapInit becomes null here, not false.
		this.mMapInit = null;
		this.mMapViewerContainer = null;       
		// The front view list is emptied and then dropped together with the other view references.
		if(this.mMapFrontViews != null){
    		this.mMapFrontViews.clear();
    		this.mMapFrontViews = null;
    	}
		
		this.mZoomInBtn = null;        		
		this.mZoomOutBtn = null;       
		this.mMapInitialHeight = null;      
		this.mMapInitialWidth = null;
		
		super.onDestroy();
	}
	
}
