/*
 * Keeps the state of an interactive Android map: centre, zoom level, resolution list, projection,
 * extents, layers, controls and drawing panels, and converts between map coordinates and screen
 * pixels. Navigation calls such as moveTo and zoomTo set the zoom through _setZoomLvl, clamp the
 * centre to the maximum extent, refresh the cached extent with updateExtent and then call redraw,
 * which refreshes the layers and repaints the panel in front. While the Google Maps panel is
 * visible, centre, zoom and pixel conversions go through it instead, and
 * changeMapPropertiesForGoogle and restoreMapPropertiesFromGoogle swap projection, resolutions,
 * maximum extent and base layer in and out around that mode. Layer loading is tracked with a
 * pending-request counter and an optional timeout thread, and state changes are announced through
 * the shared EventsManager. destroy tears everything down and sets a flag that addLayer, addLayers
 * and the map-tip methods check, so they do nothing afterwards.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.TextGraphicObject;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.MapOverlayPanel;
import com.android.gsl_map_lib.widget.MapLayout;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Map {
	/**
	 * The visible extent, created lazily by getExtent and then updated in place by
	 * updateMapExtent, so a caller holding the object sees later moves.
	 */
	Extent _extent;
	/**
	 * Panning limit of three times the visible width and height around the view; built lazily by
	 * getMaxPanExtent and refreshed by updateExtent.
	 */
	Extent _maxPanExtent;
	//Tama\u00f1o del mapa
	private int _width=30;
	private int _height=30;
	
	//Variables para cambiar el tama\u00f1o del mapa antes de cambiar el tama\u00f1o de los tiles (para evitar refrescos innecesarios)
	private int _candidateHeight=-1;
	/**
	 * Both candidate values are -1 while unset; updateMapExtent only uses a candidate above zero,
	 * and resize clears them on every call.
	 */
	private int _candidateWidth=-1;
	
	/**
	 * The MapLayout that holds all panels; init takes it from the Activity layout by id when
	 * present and creates it otherwise.
	 */
	private MapLayout _mainView;
	
	//Centro
	public Coordinates _center=null;
	//Lista de sistemas de referencia soportados (EPSG:25831,EPSG:23031...)
	private ArrayList<String> supportedProjectionList=new ArrayList<String>();
	/**
	 * Index into supportedProjectionList naming the current projection; each constructor sets it
	 * to 0 right after adding EPSG:4326, and getProjection reads the list at this index.
	 */
	private int selectedProjection=-1;
	
	//Niveles de zoom
	private ArrayList<Double> _resolutionList=new ArrayList<Double>(); //Lista de resoluciones
	/**
	 * Starting resolution for the generated list, halved once per zoom level by _generateResList.
	 */
	private double _defaultMaxResolution=1.40625;

	/**
	 * Index into _resolutionList; it stays -1 until a zoom is set, and getResolution needs it to
	 * be a valid index.
	 */
	public int zoomLvl=-1;
	/**
	 * Count of levels used when generating resolutions; setResolutions, changeResolutions and
	 * changeResolutionsForGoogle overwrite it with the size of their list.
	 */
	private int _numZoomLvls=20;
	private Extent _maxExtent=new Extent(-180,-90,180,90,"EPSG:4326");//Extensi\u00f3n m\u00e1xima del mapa
	/**
	 * redraw walks layers in this list's order and changeLayerPosition reorders it; destroy sets
	 * it to null, which is why several methods test it first.
	 */
	private ArrayList<Layer> _layers=new ArrayList<Layer>();
	private ArrayList<Control> _controls=new ArrayList<Control>();

	
	private Context _context;
	
	/**
	 * While false, redraw returns at once, neither refreshing layers nor repainting the panel.
	 */
	private boolean _doRequests=true;
	
	private boolean _closestResolution=true;	//Indica que cuando se llega a un nivel de zoom m\u00e1s pr\u00f3ximo entre dos 
												//resoluciones se coge la resoluci\u00f3n m\u00e1s pr\u00f3xima

	private EventsManager _events=new EventsManager();
	
	/**
	 * Objects drawn over the map; showMessage adds its text object here and a background thread
	 * takes it out again.
	 */
	private ArrayList<GraphicObject> _graphicObjectList=new ArrayList<GraphicObject>();
	private int _timeOut=15000; //Tiempo de espera antes de hacer timeOut en las peticiones a los servicios (por defecto, 15s)
	/**
	 * Replaced by _initTimeOutThread on each redraw when _loadTimeOutEnabled is set, and ended by
	 * resetPendingLayerRequests, redraw or destroy.
	 */
	private TimeoutThread _timeOutThread=null;
	private TextGraphicObject _message=null;
	private int _messageTime=10000; //La unidad es ms, es decir, 5000 son 5 segundos
	protected boolean _showErrorLoadingMsg=false;
	protected String _errorLoadingLayersMsg="These layers can't be loaded:";
	
	protected boolean _touchingFeaturesEnabled=true; //Determina si se pueden realizar eventos sobre los features
	
	protected GooglePanel _googleMapsView=null; //Vista de GoogleMaps
	
	private boolean _dragging=false; //Indica cu\u00e1ndo se est\u00e1 realizando el evento "dragging"

	private boolean _loading=false; //Indica si el mapa est\u00e1 cargando o no
	
	private boolean _zooming=false; //Indica si el mapa est\u00e1 haciendo zoom
	
	/**
	 * Raised by addPendingLayerRequests, lowered by removePendingLayerRequests and zeroed at the
	 * start of each redraw.
	 */
	private int _pendingLayerRequests=0; //N\u00famero de peticiones pendientes de las capas
	
	/**
	 * Plain counter kept by addOverlayedElement and removeOverlayedElement; nothing here stops it
	 * from going negative.
	 */
	private int _overlayedElements=0;
	
	private ArrayList<MapTip> _mapTipVisibleList=new ArrayList<MapTip>();
	
	/**
	 * The ToRestore fields hold what changeMapPropertiesForGoogle saves before switching to Google
	 * Maps settings, and restoreMapPropertiesFromGoogle puts them back.
	 */
	private ArrayList<Double> _resolutionListToRestore=null;
	private String _projectionToRestore=null;
	private Layer _baseLayer=null; //Capa base que sirve para obtener la resoluci\u00f3n
	private Layer _baseLayerToRestore=null;
	private Extent _maxExtentToRestore=null;
	/**
	 * True only while a zoom-changing moveTo or zoomTo runs, so code they trigger can tell a zoom
	 * change from a plain pan through getZoomChanged.
	 */
	private boolean _zoomChanged=false;
	
	/**
	 * Three parallel lists sharing one index per layer name: the scale limit and whether the
	 * current scale is at or above it; addScaleLimit fills them and checkScaleConstraints reads
	 * them.
	 */
	private ArrayList<String> _constrainedScaleLayerList=new ArrayList<String>();
	private ArrayList<Double> _constrainedScaleLimitList=new ArrayList<Double>();
	private ArrayList<Boolean> _constrainedScaleExceededList=new ArrayList<Boolean>();
	
	private long _touchMoveDelayMinTime=600; //El tiempo en ms que hay que esperar entre refrescos durante el evento de touch move
	/**
	 * Set by addControl when a DragPan or GestureControl is added; addLayer uses them to restart
	 * those controls when a Google layer arrives.
	 */
	private boolean dragPanControlOn=false;
	private boolean gestureControlOn=false;
	private boolean clearPanelOnRedraw=true;
	
	private MapOverlayPanel mainPanel=null; 
	private ImageViewPanel _screenCaptureView=null;
	private BitmapPanel bitmapScreenView=null;
	
	private Integer oldZoom=null; //Variable que guarda el valor del zoom previo a entrar en Google Maps (por defecto es null)
	
	//Indica si las capas deben recargarse al restaurar el mapa tras salir de Google Maps con un zoom distinto
	private boolean reloadLayers=false; 
	
	private boolean _destroying=false; //Variable que indica si el mapa se est\u00e1 destruyendo
	private boolean _debugMode=false;
	
	/**
	 * When true, each redraw creates and starts a new daemon TimeoutThread before refreshing the
	 * layers.
	 */
	private boolean _loadTimeOutEnabled=false;
	
	private Integer mapBackgroundResource=null; //El codigo del recurso (imagen) que aparece como fondo del mapa
	private boolean mapTiledBackgroundResource=false; //Si el fondo del mapa es de tipo repeat o no
	private String defaultMapBackgroundResource="google_grid_tile"; //El identificador por defecto del recurso (imagen) 
	private boolean defaultMapTiledBackgroundResource=true; //Si el fondo por defecto es en mosaico o no.
	
	private boolean updateTilesOnScreenCaptureView=true; //Indica si los tiles del screenCaptureView se actualizan al cargar los tiles

	private boolean discriminateFeaturesByGeometryOnTouch=false;
	private boolean discriminateFeaturesByGeometryOnDraw=false;
	
	private boolean disableHardwareAcceleration=false;
	
	private boolean registerFeatureOverEnabled=false;
	
	/**
	 * Rule getNearestZoomForResolution uses between two levels; setNearestZoomDefinition falls
	 * back to LESS_DIFFERENCE on null.
	 */
	private NearestZoomDefinitionType nearestZoomDefinition=NearestZoomDefinitionType.LESS_DIFFERENCE;

    /********************
     * CONSTRUCTOR
     *******************/
    /**
     * Constructor b\u00e1sico
     * @param context
     * @param w
     * @param h
     */
    public Map(Context context,int w,int h)
    {
	// Builds a map with the default 20 zoom levels whose resolutions start at
	// _defaultMaxResolution and halve at each level; w and h are the fallback size that getWidth
	// and getHeight report until the views are laid out.
	_context=context;
	_width=w;
	_height=h;
		
    	//Iniciamos el mapa
    	init(context);
    	
    	// The list must hold an entry before getProjection is called, since selectedProjection
    	// indexes it.
    	supportedProjectionList.add("EPSG:4326");
    	selectedProjection=0;
    	
    	//Generamos la lista de resoluciones
	_generateResList(_defaultMaxResolution,0);
    }
    /**
     * Same as the basic constructor but with zoomLevels generated resolutions.
     */
    public Map(Context context,int w,int h,int zoomLevels)
    {
    	_context=context;
    	_width=w;
    	_height=h;
    
    	//Iniciamos el mapa
    	init(context);
    	
    	supportedProjectionList.add("EPSG:4326");
    	selectedProjection=0;   	

    	// Must come before _generateResList, which loops _numZoomLvls times.
    	setNumZoomLevels(zoomLevels);

    	//Generamos la lista de resoluciones
    	_generateResList(_defaultMaxResolution,0);
    }
    /**
     * Builds the map from a caller-given resolution list, which setResolutions sorts in place from
     * coarsest to finest and whose length becomes the number of zoom levels; nothing is generated.
     */
    public Map(Context context,int w,int h,ArrayList<Double> resList)
    {
    	_context=context;
    	_width=w;
    	_height=h;
    	//Iniciamos el mapa
    	init(context);
    	supportedProjectionList.add("EPSG:4326");
    	selectedProjection=0;   	


    	setResolutions(resList);
    	
    }
    
    /**
     * The main view's capture panel whether or not Google Maps is showing; getScreenCaptureView
     * picks the Google panel's own while that view is visible.
     */
    public ImageViewPanel getMainScreenCaptureView(){
    	return _screenCaptureView;
    }
    public ImageViewPanel getScreenCaptureView(){
    	return (!googleMapsViewVisible()) ? getMainScreenCaptureView() : (getGoogleView().getScreenCaptureView());
    }
    
    public boolean getUpdateTilesOnScreenCaptureView() {
    	return updateTilesOnScreenCaptureView;
    }
    /**
     * Both forward to bitmapScreenView, which init always sets and destroy clears, so they need
     * init to have run and destroy not.
     */
    public void activateBitmapPanel() {
    	bitmapScreenView.activateTileListener();
    }
    public void deactivateBitmapPanel() {
    	bitmapScreenView.deactivateTileListener();
    }
    
    //Se llama desde el constructor
    public void init(Context context){
    	//Inicialmente es posible que haya peticiones a los servidores de mapas (debemos comprobar que no sea as\u00ed)
    	resetPendingLayerRequests();

    	// Existing panels are looked up by id only when the context is an Activity; with any other
    	// Context all of them are created here.
    	Activity activity=null;
    	if( (context instanceof Activity) ){
    		activity=(Activity) context;
    		_mainView=(MapLayout)(activity.findViewById(R.id.map_main_view));
    	}
    	// A MapLayout created here is not attached to any parent; the caller has to place
    	// getMainView() in its own layout.
    	if(_mainView==null){
	    	_mainView=new MapLayout(_context,this);
	    	_mainView.setId(R.id.map_main_view);
    	}
    	else{
    		_mainView.setMap(this);
    	}
    	// The default background is looked up by name only when none is set yet; getIdentifier
    	// gives 0 when no drawable has that name.
    	if(mapBackgroundResource==null) {
	    	mapBackgroundResource = context.getResources()
	    			.getIdentifier(defaultMapBackgroundResource, "drawable", context.getPackageName());
	    	mapTiledBackgroundResource=defaultMapTiledBackgroundResource;
    	}    	
    	// Shared by the two image panels; its margins are zero, so setViewDisplacement receives 0
    	// and 0.
    	RelativeLayout.LayoutParams imageViewParams= new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    	if(activity!=null){
    		bitmapScreenView=(BitmapPanel)(activity.findViewById(R.id.map_main_bitmap_screen_view));
    		_screenCaptureView=(ImageViewPanel)(activity.findViewById(R.id.map_main_screen_capture_view));
    		mainPanel=(MapOverlayPanel)(activity.findViewById(R.id.map_main_panel));
    	}
    	//Solo se a\u00f1aden al contenedor las vistas creadas aqu\u00ed
    	boolean addView=false;
    	// Panels found in the layout are configured below just like new ones; only the addView
    	// call depends on whether this code created them.
    	if(bitmapScreenView==null){
	    	bitmapScreenView=new BitmapPanel(context);
    		bitmapScreenView.setLayoutParams(imageViewParams);
	    	bitmapScreenView.setId(R.id.map_main_bitmap_screen_view);
	    	addView=true;
    	}
    	bitmapScreenView.setViewDisplacement(imageViewParams.leftMargin, imageViewParams.topMargin);
    	bitmapScreenView.setMap(this);
    	if(addView) _mainView.addView(bitmapScreenView);
		// The bitmap panel starts hidden and the capture panel visible, both with the same
		// background.
		bitmapScreenView.setVisibility(View.INVISIBLE);
		bitmapScreenView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource) bitmapScreenView.setBackgroundRepeat();
		bitmapScreenView.setFocusable(true);
		bitmapScreenView.invalidate();
		
		addView=false;
    	if(_screenCaptureView==null){
	    	_screenCaptureView=new ImageViewPanel(context);
    		_screenCaptureView.setLayoutParams(imageViewParams);
	    	_screenCaptureView.setId(R.id.map_main_screen_capture_view);
	    	addView=true;
    	}
    	_screenCaptureView.setViewDisplacement(imageViewParams.leftMargin, imageViewParams.topMargin);
    	_screenCaptureView.setMap(this);
    	_screenCaptureView.setUpdateOnTileLoad(true);
    	if(addView) _mainView.addView(_screenCaptureView);
		_screenCaptureView.setVisibility(View.VISIBLE);
		_screenCaptureView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource) _screenCaptureView.setBackgroundRepeat();
		_screenCaptureView.setFocusable(true);
		_screenCaptureView.invalidate();
		
		addView=false;
    	// Added last, the overlay panel is drawn above the two image panels when all three are
    	// created here.
    	if(mainPanel==null){
			mainPanel=new MapOverlayPanel(_context);
			mainPanel.setId(R.id.map_main_panel);
			addView=true;
    	}
		RelativeLayout.LayoutParams mainPanelParams= new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainPanelParams.leftMargin=0;
		mainPanelParams.topMargin=0;
		mainPanel.setLayoutParams(mainPanelParams);
		mainPanel.setBackgroundResourceId(mapBackgroundResource);
		if(mapTiledBackgroundResource) mainPanel.setBackgroundTiled(true);
		mainPanel.setMap(this);
		if(addView) _mainView.addView(mainPanel);

		//El mapa queda en modo loading al iniciarse
		setMapLoading(true);
    }	
    public Integer getMapBackgroundResource() {
    	return mapBackgroundResource;
    }
    public Context getContext(){
    	return _context;
    }

	/**
	 * Falls back from the overlay panel's width to the main view's and then to the size given at
	 * construction or resize, because views report 0 before layout. Example: panel 0, main view 0
	 * and _width 30 give 30.
	 */
	public int getWidth(){
		return (getActualWidth()!=0) ? getActualWidth() : (getMainViewWidth()!=0) ? getMainViewWidth() : getContainerWidth();
	}
	public int getHeight(){
		return (getActualHeight()!=0) ? getActualHeight() : (getMainViewHeight()!=0) ? getMainViewHeight() : getContainerHeight();
	}
	public int getActualHeight(){
		return getPanel().getHeight();
	}
	public int getActualWidth(){
		return getPanel().getWidth();
	}
	public int getMainViewWidth(){
		return getMainView().getWidth();
	}
	public int getMainViewHeight(){
		return getMainView().getHeight();
	}
	public int getContainerWidth(){
		return _width;
	}
	public int getContainerHeight(){
		return _height;
	}

	//M\u00e9todo para hacer resize del mapa
	public void resize(int w,int h){
		// Only a real size change relayouts and redraws, but any candidate size is cleared in both
		// cases. The resize event fires before the extent is recomputed, so its listeners still
		// see the old extent.
		if(w!=_width || h!=_height) {
			_width=w;
			_height=h;
			
			// The cast needs _mainView to already carry RelativeLayout.LayoutParams.
			RelativeLayout.LayoutParams mainViewParams= (RelativeLayout.LayoutParams)_mainView.getLayoutParams();
			mainViewParams.height=_height;
			mainViewParams.width=_width;

			_mainView.setLayoutParams(mainViewParams);

			_events.trigger(new Event("resize"));
			
			//Ajustamos la extensi\u00f3n del mapa por si cambia el tama\u00f1o del mismo
			// (the views still report the old size, so the new one is passed as the candidate)
			setCandidateSize(h,w);
			updateExtent();
			// The tiles are laid out again for the new size, not only panned
			setReloadLayers(true);
			redraw();
			setReloadLayers(false);
		}
		clearCandidateSize();
	}
	/**
	 * Takes height first and width second, the reverse of resize.
	 */
	public void setCandidateSize(int height,int width){
		_candidateHeight=height;
		_candidateWidth=width;
	}
	public void clearCandidateSize(){
		_candidateHeight=-1;
		_candidateWidth=-1;
	}
	public int getCandidateHeight(){
		return _candidateHeight;
	}
	public int getCandidateWidth(){
		return _candidateWidth;
	}
	public ViewGroup getMainView(){
		return _mainView;
	}
	/**
	 * getPanel and getMainPanel return the same overlay panel.
	 */
	public MapOverlayPanel getPanel(){
		return (MapOverlayPanel)mainPanel;		
	}
	
	public MapOverlayPanel getMainPanel(){
		return (MapOverlayPanel)mainPanel;
	}
	
	public long getTouchMoveDelayMinTime(){
		return _touchMoveDelayMinTime;
	}
	/**
	 * Gives null for an out-of-range position instead of throwing.
	 */
	public Layer getLayer(int position){
		if(_layers!=null && position<_layers.size() && position>=0){
			return _layers.get(position);
		}
		else{
			return null;
		}
	}
	/**
	 * Linear search returning the first layer whose name matches exactly; name must not be null.
	 */
	public Layer getLayerByName(String name){
		if(_layers!=null){
			int l=_layers.size();
			for(int i=0;i<l;i++){
				Layer layer=this.getLayer(i);
				if(name.compareTo(layer.getName())==0) return layer;
			}
		}
		return null;
	}
	public ArrayList<Layer> getLayers(){
		return this._layers;
	}
	public int getNumLayers(){
		return (_layers!=null ? _layers.size() : 0);
	}
	public void setBaseLayer(Layer layer){
		_baseLayer=layer;
	}
	public Layer getBaseLayer(){
		return _baseLayer;
	}
	/**
	 * Adds and repaints straight away.
	 */
	public int addLayer(Layer layer){
		return addLayer(layer,true);
	}
	/**
	 * Returns the new layer's index, or 0 without adding anything while the map is being
	 * destroyed. Base layer rule: the first WMS, WMSC or Image layer becomes base when none is
	 * set; afterwards a WMSC layer takes over in any case, and an Image layer only when flagged as
	 * base and already holding an image. Example: WMS, then WMSC, then Vector leaves the WMSC
	 * layer as base.
	 */
	public int addLayer(Layer layer,boolean updateView){
		if(!_destroying){
			if(_baseLayer==null && (layer.getType().compareTo("WMS")==0 || layer.getType().compareTo("WMSC")==0 || layer.getType().compareTo("Image")==0)){
				_baseLayer=layer;
			}
			else if(_baseLayer!=null && (layer.getType().compareTo("WMSC")==0 || (layer.getType().compareTo("Image")==0 && layer.isBaseLayer && ((Image)layer).getImage()!=null))){
				_baseLayer=layer;
			}
			// The layer is tied to the map before the addlayer event, so its handlers get a layer
			// that already knows its map.
			layer.setMap(this);
	    	if(_layers==null) _layers=new ArrayList<Layer>();
	    	_layers.add(layer);
	    	
			_events.trigger(new Event("addlayer", layer));

	    	//Se actualiza el dragpancontrol tras a\u00f1adir la capa de Google Maps
	    	if(layer.getType().compareTo("GOOGLE")==0){
	    		if(dragPanControlOn){
	    			ArrayList<Integer> controlList=getControlsByClass("com.android.gsl_map_lib.control.DragPan");
	    			if(controlList!=null && controlList.size()>0){
	    				if(getControl(controlList.get(0)).isActivated()){
	    					getControl(controlList.get(0)).deactivate();
	    					getControl(controlList.get(0)).activate();
	    				}
	    			}
	     		}
	     		
	     		if(gestureControlOn){
	    			ArrayList<Integer> controlList=getControlsByClass("com.android.gsl_map_lib.control.GestureControl");
	    			if(controlList!=null && controlList.size()>0){
	    				if(getControl(controlList.get(0)).isActivated()){
	    					getControl(controlList.get(0)).deactivate();
	    					getControl(controlList.get(0)).activate();
	    				}
	    			}
	     		}
	    	}
	    	
	    	//Si la capa tiene una proyecci\u00f3n distinta se adapta a la del mapa
	    	if(layer.getProjection().compareTo(this.getProjection())!=0) {
	    		layer.changeProjection(this.getProjection());
	    	}
	    	// An Image layer that is not the base and has no image yet is hidden and causes no
	    	// repaint. _baseLayer is never null here for an Image layer, since the first branch
	    	// above makes it the base when none exists.
	    	if(layer.getType().compareTo("Image")==0 && layer.getName().compareTo(_baseLayer.getName())!=0 && ((Image)layer).getImage()==null){
	    		layer.setVisibility(false);
	    	}
	    	else if(updateView){
		    	refreshMap();
	    	}

	    	return (_layers.size()-1);
		}
		return 0;
	}
	
	/**
	 * Empties the passed list, adding each layer without repainting while requests are off, then
	 * redraws once. Requests come back on only if they were on before; if they were off, that
	 * final redraw does nothing because redraw checks _doRequests. Returns the last index, so an
	 * empty map and empty list give -1, or 0 while destroying.
	 */
	public int addLayers(ArrayList<Layer> layerList){
		if(!_destroying){
			boolean doRequestAux=_doRequests;
			disableRequests();
			
	    	if(_layers==null) _layers=new ArrayList<Layer>();
	    	while(layerList.size()>0){
	    		addLayer(layerList.remove(0),false);
	    	}
			
			if(doRequestAux){
				enableRequests();
			}
			redraw();
	    	
	    	return (_layers.size()-1);
		}
		return 0;
	}

	//Funci\u00f3n que permite cambiar el orden de renderizado de las capas (devuelve el nuevo \u00edndice de la capa dentro de la lista de capas actual) 
	public int changeLayerPosition(Layer layer,int position){
		// position indexes the list after the layer was taken out, so it must lie from 0 to size-1
		// or ArrayList.add throws. Example: [A,B,C] with A moved to 2 gives [B,C,A] and returns 2.
		// Returns -1 when the layer is not in the list.
		if(_layers!=null){
			int currentIndex=_layers.indexOf(layer);
			if(currentIndex>-1){
				Layer layerAux=_layers.remove(currentIndex);
				_layers.add(position, layerAux);
				refreshMap();
		    	return _layers.indexOf(layerAux);
			}
		}
		return -1;
	}
	
	/**
	 * Order: the layer cleans up, its listeners are dropped, it leaves the list, removelayer fires
	 * (not while destroying) and only then is it destroyed, so listeners of that event get a layer
	 * not yet destroyed. Returns false when the layer is not in the list.
	 */
	public boolean removeLayer(Layer layer, boolean updateMap){
		if(_layers!=null){
			int index=_layers.indexOf(layer);
			if(index>=0){
				
				layer.onBeforeRemove(); //Tareas que debe hacer la capa antes de ser destruida
				
				//Se desregistran todos los eventos de la capa
				layer.getEvents().unregisterAll();
				
				_layers.remove(index);
				
				if(!_destroying){
					_events.trigger(new Event("removelayer",layer));
				}
				layer.destroy();
				
				//Actualizamos los paneles de imagen
				if (!_destroying && updateMap) {
					refreshMap();
				}
				return true;
			}
		}
		return false;
	}
	public void addOverlayedElement(){
		_overlayedElements++;
	}
	public void removeOverlayedElement(){
		_overlayedElements--;
	}
	public int getOverlayedElements(){
		return _overlayedElements;
	}
	
	/**
	 * Ignored while destroying; the list allows duplicates and remove takes out one occurrence.
	 */
	public void addMapTipVisible(MapTip mapTip){
		if(!_destroying && _mapTipVisibleList!=null){
			_mapTipVisibleList.add(mapTip);
		}
	}
	public void removeMapTipVisible(MapTip mapTip){
		if(!_destroying && _mapTipVisibleList!=null){
			_mapTipVisibleList.remove(mapTip);
		}
	}
	public int getVisibleMapTipCount(){
		return _mapTipVisibleList.size();
	}

	public int getNumControls(){
		return _controls.size();
	}
	
	public Control getControl(int index){
		if(index>=0 && index<_controls.size()) return _controls.get(index); else return null;
	}
	/**
	 * Matches the exact runtime class name, so subclasses are not found, and returns null rather
	 * than an empty list when nothing matches.
	 */
	public ArrayList<Integer> getControlsByClass(String className){
		ArrayList<Integer> controlList=null;
		for(int ind=0,len=_controls.size();ind<len;ind++){
			if(_controls.get(ind).getClass().getName().compareTo(className)==0){
				if(controlList==null) controlList=new ArrayList<Integer>();
				controlList.add(ind);
			}
		}
		return controlList;
	}
	public int getControlIndex(Control control){
		return _controls.indexOf(control);
	}
    /**
     * Returns the new number of controls, which is the added control's index plus one, whereas
     * addLayer returns the index itself.
     */
    public int addControl(Control control) {
    	String className=control.getClass().getName().toString();
    	if(className.compareTo("com.android.gsl_map_lib.control.DragPan")==0) dragPanControlOn=true;
    	if(className.compareTo("com.android.gsl_map_lib.control.GestureControl")==0) gestureControlOn=true;
    	_controls.add(control);
    	control.setMap(this);
		_events.trigger(new Event("addcontrol", control));
    	return _controls.size();
    }
    
    public void enableRequests(){
    	_doRequests=true;
    }
    public void disableRequests(){
    	// While off, redraw returns at once; addLayers uses this to batch several additions into
    	// one redraw.
    	_doRequests=false;
    }
	/**
	 * A count above the number of layers is only logged, not prevented; nothing happens once
	 * _layers is null, as after destroy.
	 */
	public void addPendingLayerRequests(){
		if(_layers!=null){
			this._pendingLayerRequests++;
			if(this._pendingLayerRequests>this._layers.size()){
				Log.e("[Map]", "Pending request number exceeds the map's layer number.");
			}
		}
	}
	/**
	 * Decrements and clamps at zero; the timeout thread is stopped only on that clamp, that is
	 * when a decrement arrives with the count already at 0.
	 */
	public void removePendingLayerRequests(){
		if(_layers!=null){
			this._pendingLayerRequests--;
			if(this._pendingLayerRequests<0){
				this._pendingLayerRequests=0;
				if(null!=_timeOutThread && !_timeOutThread.isTerminated()){
					_timeOutThread.terminateThread();
				}
			}
		}
	}
	/**
	 * Runs at the start of init, redraw and _requestsTimeOut, so each load round counts from zero
	 * with no earlier timeout thread still running.
	 */
	public void resetPendingLayerRequests(){
		_pendingLayerRequests=0;
		if(null!=_timeOutThread && !_timeOutThread.isTerminated()){
			_timeOutThread.terminateThread();
		}
	}
	public int getPendingLayerRequests(){
		return _pendingLayerRequests;
	}
	public int getNumZoomLevels(){
		return _numZoomLvls;
	}
	public void setNumZoomLevels(int value){
		_numZoomLvls=value;
	}
	public ArrayList<Double> getResolutions(){
		return _resolutionList;
	}
	/**
	 * zoomLvl must be a valid index; with the initial -1, ArrayList.get throws.
	 */
	public double getResolution(){
		return _resolutionList.get(zoomLvl);
	}
	/**
	 * Stores the caller's list itself, not a copy, sorted from coarsest to finest; zoomLvl is left
	 * as it was, so it can point past the end of a shorter list.
	 */
	public void setResolutions(ArrayList<Double> resList){
		Comparator<Double> comp=Collections.reverseOrder();
		_resolutionList=resList;
		Collections.sort(_resolutionList,comp);
		_numZoomLvls=resList.size();
	}
    //Generaci\u00f3n de lista de resoluciones
    private void _generateResList(double resReference,int zoomReference){
    	// Builds _numZoomLvls values: level 0 is resReference times 2 to the power zoomReference
    	// and each next level halves, so level zoomReference equals resReference. Example: 1.40625
    	// and 0 give 1.40625, 0.703125, 0.3515625 and so on.
    	_resolutionList.clear();
    	double resAux=resReference*Math.pow(2,zoomReference);
    	for(int i=0;i<_numZoomLvls;i++){
    		_resolutionList.add((double)resAux);
    		resAux/=2;
    	}
    }
    //Funci\u00f3n para saber si el mapa va a coger el nivel de zoom m\u00e1s pr\u00f3ximo cuando se especifica una resoluci\u00f3n no incluida en la lista de resoluciones o nivel de zoom
    public boolean getClosestResolution(){
    	return _closestResolution;
    }
    
    //Distancia entre puntos en unidad de longitud (metros por ejemplo, dependiendo de la proyecci\u00f3n)
    public double getCoordDistanceInMeters(Coordinates p1,Coordinates p2){
    	// Works on copies, so the caller's points keep their projection. For projections whose
    	// code starts with EPSG:230 or EPSG:258 the straight-line distance in projection units is
    	// returned; otherwise both points go to EPSG:4326 and the ellipsoid distance from
    	// _distVincenty, in kilometres, is scaled to metres.
    	double distance;
    	String srs=getProjection();
    	Coordinates coord1=new Coordinates(p1.getX(),p1.getY(),p1.getProjection());
    	Coordinates coord2=new Coordinates(p2.getX(),p2.getY(),p2.getProjection());
    	if(coord1.getProjection().compareTo(srs)!=0) coord1.changeProjection(srs);
    	if(coord2.getProjection().compareTo(srs)!=0) coord2.changeProjection(srs);
    	//L\u00f3gica distinta si la proyecci\u00f3n del mapa 
    	if(	(srs.substring(0,8).compareTo("EPSG:230")==0) || (srs.substring(0,8).compareTo("EPSG:258")==0)	){
    		distance=Math.sqrt( (coord2.getX()-coord1.getX())*(coord2.getX()-coord1.getX())+(coord2.getY()-coord1.getY())*(coord2.getY()-coord1.getY()) );
    	}
    	else{
    		// Registers EPSG:4326 if missing so the conversion below is accepted; the constructors
    		// already add it.
    		addProjection("EPSG:4326");
    		
    		//Obtenemos las coordenadas en latitud-longitud
    		if(srs.compareTo("EPSG:4326")!=0){
        		coord1.changeProjection("EPSG:4326");	
        		coord2.changeProjection("EPSG:4326");	
    		}
    		
            distance=_distVincenty(coord1, coord2)*1000.0; //Multiplicamos *1000.0 para obtener el resultado en metros (en vez de en kil\u00f3metros)
    	}
    	return distance;
    }
    
	//Distancia en kil\u00f3metros entre dos puntos en latitud-longitud
	protected double _distVincenty(Coordinates p1,Coordinates p2) {     
		  // Reads X as longitude and Y as latitude in degrees. It iterates lambda until it changes
		  // by less than 1e-12 radians, at most 19 passes since iterLimit is pre-decremented from
		  // 20, then applies the series for the geodesic length. Returns 0 for coincident points
		  // and -1 without convergence, which getCoordDistanceInMeters turns into -1000.
		  double a = 6378137, b = 6356752.3142,  f = 1/298.257223563; // WGS-84 ellipsiod     
		  double L = (p2.getX()-p1.getX())*Math.PI/180;     
		  double  U1 = Math.atan((1-f) * Math.tan(p1.getY()*Math.PI/180));     
		  double U2 = Math.atan((1-f) * Math.tan(p2.getY() *Math.PI/180));     
		  double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);     
		  double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);     
		  // lambdaP starts at 2π so the loop condition holds on the first pass.
		  double lambda = L, lambdaP = 2*Math.PI;     
		  double iterLimit = 20;     
		  double sinLambda=0.0, cosLambda=0.0, sinSigma=0.0, cosSigma=0.0, sigma=0.0, sinAlpha=0.0, cosSqalpha=0.0, cos2SigmaM=0.0, C=0.0;  
		  while (Math.abs(lambda-lambdaP) > 1e-12 && --iterLimit>0) {     
		    sinLambda = Math.sin(lambda); cosLambda = Math.cos(lambda);     
		    sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) +        
		      (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));     
		    if (sinSigma==0) return 0;  // co-incident points     
		    cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;     
		    sigma = Math.atan2(sinSigma, cosSigma);     
		    sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;     
		    cosSqalpha = Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha));     
		    cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqalpha;     
		    C = f/16*cosSqalpha*(4+f*(4-3*cosSqalpha));     
		    lambdaP = lambda;     
		    lambda = L + (1-C) * f * Math.sin(Math.asin(sinAlpha)) *          
		       (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));     
		  }     
		  
		  if (iterLimit==0) return -1;  // formula failed to converge     
		  
		  double uSq = cosSqalpha * (a*a - b*b) / (b*b);     
		  double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));     
		  double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));     
		  double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-    
		     B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));     
		  // a and b are in metres, so dividing by 1000 gives kilometres.
		  double s = b*A*(sigma-deltaSigma)/1000.0;     
		  return s;
	}   
	 
    //Escala del mapa (escala nominal)
    public double getActualScale(){
    	// Returns -1 while no extent can be built, as before a centre is set.
    	Extent extent=getExtent();
    	if(extent==null) return -1;
    	return getActualScaleFromExtent(extent);
    }
    //Escala del mapa (escala nominal)
    public double getMapScale(){
    	// Same as getActualScale but with a fixed device pixel size instead of the display
    	// density.
    	Extent extent=getExtent();
    	if(extent==null) return -1;
    	return getMapScaleFromExtent(extent);
    }
    public double getActualScaleFromExtent(Extent extent){
    	// Nominal scale as ground centimetres per map pixel, measured along the extent's top edge,
    	// over the physical centimetres per screen pixel. Example: 1000 m across 500 px is 200 cm
    	// per pixel; at 254 dpi a pixel is 0.01 cm, giving 20000. If reading the display metrics
    	// throws, a 5 cm screen of 1024 px is assumed.
    	Coordinates topLeft=new Coordinates(extent.getMinX(),extent.getMaxY(),extent.getProjection());
    	Coordinates topRigth=new Coordinates(extent.getMaxX(),extent.getMaxY(),extent.getProjection());
    	double centimetersPerPixelMap=getCoordDistanceInMeters(topLeft, topRigth)/getWidth()*100.0;
    	double centimetersPerPixelDevice;
    	double _screenWidthCm=5.0; //Ancho de pantalla en cm
		try
		{
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics); 
			centimetersPerPixelDevice=1/metrics.xdpi*0.0254*100.0; // 1 pulgada = 0.0254 m
		}
		catch (Exception e)
		{
			centimetersPerPixelDevice=_screenWidthCm/1024; //Ancho de pantalla en pixels (valor por defecto) 
		}
    	return centimetersPerPixelMap/centimetersPerPixelDevice;
    }
    public double getMapScaleFromExtent(Extent extent){
    	// Uses the fixed 5 cm over 1024 px, so the result does not depend on the device. Example:
    	// 200 cm per map pixel over 0.0048828125 cm gives 40960.
    	Coordinates topLeft=new Coordinates(extent.getMinX(),extent.getMaxY(),extent.getProjection());
    	Coordinates topRigth=new Coordinates(extent.getMaxX(),extent.getMaxY(),extent.getProjection());
    	double centimetersPerPixelMap=getCoordDistanceInMeters(topLeft, topRigth)/getWidth()*100.0;
    	double _screenWidthCm=5.0; //Ancho de pantalla en cm
		double centimetersPerPixelDevice=_screenWidthCm/1024; //Ancho de pantalla en pixels (valor por defecto) 
    	return centimetersPerPixelMap/centimetersPerPixelDevice;
    }
    
    public double getActualScaleFromResolution(double res){
    	// A res below zero means the current resolution, and calculateBounds falls back to the
    	// maximum extent's centre when no centre is set.
    	Extent extent=calculateBounds(getCenter(),res);
    	return getActualScaleFromExtent(extent);
    }
    
 
    public Extent getMaxExtent(){
    	return this._maxExtent;
    }
    
    public void setMaxExtent(Extent value){
    	// Kept by reference; changeProjection later reprojects this same object.
    	_maxExtent=value;
    }
    public int getZoomForExtent(Extent extent){
    	// changeProjection is called on the passed extent itself. The larger per-axis ratio is
    	// used so the whole extent fits. Example: 1000 by 300 units on a 500 by 500 map gives
    	// max(2, 0.6) = 2.
    	if(getProjection().compareTo(extent.getProjection())!=0){
    		extent.changeProjection(getProjection());
    	}
    	double res = Math.max(extent.getWidth() / getWidth() , extent.getHeight() / getHeight());
    	return getZoomForResolution(res);
    }
    /**
     * Same as above with an explicit pixel size, which is usable before the views are laid out.
     */
    public int getZoomForExtent(Extent extent, int pixelWidth, int pixelHeight){
    	if(getProjection().compareTo(extent.getProjection())!=0){
    		extent.changeProjection(getProjection());
    	}
    	double res = Math.max(extent.getWidth() / pixelWidth , extent.getHeight() / pixelHeight);
    	return getZoomForResolution(res);    	
    }
    
    public int getZoomForResolution(double res){
    	// Walks the descending list to the first entry not above res, remembering the last one
    	// above it. Example with 4, 2, 1, 0.5 and res 1.4: 2 is above and 1 is not; since 0.4 is
    	// not more than 0.6 the finer level 2 wins, and with _closestResolution false level 2 is
    	// taken too. A res below all entries gives the last level, one between the first two gives
    	// 0, and an empty list gives -1.
    	if(_resolutionList.size()==0) return -1;
    	double resAux1=0,resAux2=0;
    	int ind1=-1,ind2=-1;
    	for(int ind=0;ind<_resolutionList.size() && resAux1==0;ind++){
    		if(_resolutionList.get(ind)>res){
    			resAux2=_resolutionList.get(ind);
    			ind2=ind;
    		}
    		else{
    			resAux1=_resolutionList.get(ind);
    			ind1=ind;
    		}
    	}
    	int newZoom;
    	if(resAux1==0){
    		newZoom=_resolutionList.size()-1;
    	}
    	else if(ind2==0){
    		newZoom=0;
    	}
    	else{
    		if(res==resAux1) newZoom=ind1;
    		else if(_closestResolution){
    			if((res-resAux1)<=(resAux2-res)) newZoom=ind1; else newZoom=ind2;
    		}
    		else newZoom=ind1;
    	}
    	return newZoom;
    }
    
    public Coordinates getCenter(){
    	return _center;
    }
    public int getZoomLvl(){
    	return zoomLvl;
    }
    private void _setZoomLvl(int newZoomLvl) {
    	// Clamps into the list first. Example: with 20 levels, 25 becomes 19 and -3 becomes 0.
    	if (newZoomLvl < 0) {
    		zoomLvl = 0;
    	} else if (newZoomLvl >= _resolutionList.size()) {
    		zoomLvl = _resolutionList.size() - 1;
    	} else {
    		zoomLvl = newZoomLvl;
    	}

    	// With Google Maps showing, the Google zoom for the new resolution is capped at the
    	// smaller of the Google layer's maximum and the view's available maximum. When capped, the
    	// map level moves to the entry equal to the Google resolution at the cap, falling to 0 if
    	// none matches since indexOf gives -1. Without a Google zoom, the map level itself is
    	// passed on.
    	if (googleMapsViewVisible()) {
    		//Convertimos el zoom y lo normalizamos si el zoom obtenido es mayor que las limitaciones del atributo Map.getGoogleView().getGoogleLayer().getMaxZoomLevel() 
    		int googleZoom = getGoogleView().getZoomForResolution(_resolutionList.get(zoomLvl));
    		Integer maxZoomLevel=getGoogleView().getGoogleLayer().getMaxZoomLevel();
    		int maxAvailableZoomLevel=getGoogleView().getMaxZoomLevelAvailable(); 
    		if(null==maxZoomLevel || maxZoomLevel>maxAvailableZoomLevel){
    			maxZoomLevel=maxAvailableZoomLevel;
    		}
    		if(googleZoom!=-1){
    			if (googleZoom > maxZoomLevel) {
    				getGoogleView().setZoom(maxZoomLevel);
    				zoomLvl=_resolutionList.indexOf(getGoogleView().getGoogleLayer().getResolutions().get(maxZoomLevel));
    				if (zoomLvl < 0) {
    					zoomLvl = 0;
    				} else if (zoomLvl >= _resolutionList.size()) {
    					zoomLvl = _resolutionList.size() - 1;
    				}    				
    			} else {
    				getGoogleView().setZoom(googleZoom);
    			}
    		}
    		else{
    			getGoogleView().setZoom(zoomLvl);   			
    		}
    	}
    }

    //M\u00e9todo para obtener la extensi\u00f3n m\u00e1xima de desplazamiento del mapa
    public Extent getMaxPanExtent(){
    	// Built on first use from the current extent.
    	if(_maxPanExtent==null){
    		_maxPanExtent=updateMaxPanExtent();
    	}
    	return _maxPanExtent;
    }
    
    public Extent updateMaxPanExtent(){
    	// Widens the current extent by its own width and height on each side, tripling both.
    	// Example: X from 0 to 100 becomes -100 to 200. An existing object is updated in place, so
    	// references to it stay current.
    	Extent extent=getExtent();
    	if(_maxPanExtent==null) _maxPanExtent=new Extent( extent.getMinX()-extent.getWidth(), extent.getMinY()-extent.getHeight(),extent.getMaxX()+extent.getWidth(), extent.getMaxY()+extent.getHeight() ,extent.getProjection());
    	else _maxPanExtent.setValues(extent.getMinX()-extent.getWidth(), extent.getMinY()-extent.getHeight(),extent.getMaxX()+extent.getWidth(), extent.getMaxY()+extent.getHeight(), extent.getProjection());
    	return _maxPanExtent;
    }
    
    public Extent getExtent(){
    	// Stays null while there is no centre or valid zoom, because updateMapExtent then has
    	// nothing to build.
    	if(_extent==null) _extent=updateMapExtent();
    	return _extent;
    }
    public void updateExtent(){
		// The map extent comes first, since the pan extent is derived from it.
		updateMapExtent();
		updateMaxPanExtent();
    }
    
    public Extent updateMapExtent(){
    	// Window size times the current resolution around the centre, whose projection is changed
    	// in place when it differs. Example: 400 by 300 pixels at resolution 2 around (1000, 500)
    	// gives 600 to 1400 by 200 to 800. With no centre or an out-of-range zoom the previous
    	// extent is returned unchanged, possibly null.
    	Extent extent=_extent;
    	Coordinates center=getCenter();
    	if(center!=null){
    		if(getProjection().compareTo(center.getProjection())!=0) center.changeProjection(getProjection());
    		if((_resolutionList.size()>0) && (_resolutionList.size()>zoomLvl) && (zoomLvl>=0)){
    			double resolution=_resolutionList.get(zoomLvl);
    			
    				double width=getWidth();
        			// A pending candidate size wins: before layout the views report 0, and during
        			// a resize they still report the old size.
        			if(getCandidateWidth()>0){
        				width=getCandidateWidth();
        			}
    				double height=getHeight();
        			if(getCandidateHeight()>0){
        				height=getCandidateHeight();
        			}
	    		double w=width*resolution/2;
	    		double h=height*resolution/2;
	    		if(extent!=null) {
	    			extent.setValues(center.getX()-w,center.getY()-h,center.getX()+w,center.getY()+h,getProjection());
	    		} else {
	    			extent =new Extent(center.getX()-w,center.getY()-h,center.getX()+w,center.getY()+h,getProjection());
	    			_extent=extent;
	    		}
    		}
    		
    	}
    	return extent;
    }
    public Extent calculateExtent(Coordinates centerPoint){
    	// Builds a new Extent and leaves the map's own alone; unlike updateMapExtent it ignores
    	// the candidate size, and it reprojects the passed centre in place. Null for a null centre
    	// or invalid zoom.
    	Coordinates center=centerPoint;
    	Extent extent=null;
    	
    	if(center!=null){
    		if(getProjection().compareTo(center.getProjection())!=0) center.changeProjection(getProjection());
    		if((_resolutionList.size()>0) && (_resolutionList.size()>zoomLvl) && (zoomLvl>=0)){
    			double resolution=_resolutionList.get(zoomLvl);
    			double width=getWidth();
    			double height=getHeight();
	    		double w=width*resolution/2;
	    		double h=height*resolution/2;
    			extent =new Extent(center.getX()-w,(center.getY()-h),center.getX()+w,center.getY()+h,center.getProjection());
    		}
    	}
    	return extent;
    }
    public double[] calculateExtentArray(double centerPointX,double centerPointY){
    	return calculateExtentArray(centerPointX,centerPointY,getProjection());
    }
    public double[] calculateExtentArray(double centerPointX,double centerPointY,String projection){
    	// Works on plain numbers converted with the static changeProjection, so no object is
    	// modified. Returns minX, minY, maxX, maxY in the map projection, or null for an invalid
    	// zoom.
    	double cx=centerPointX;
    	double cy=centerPointY;
    	if(getProjection().compareTo(projection)!=0){
    		double[] values=Coordinates.changeProjection(centerPointX, centerPointY, projection, getProjection());
    		cx=values[0];
    		cy=values[1];
    	}
    	if((_resolutionList.size()>0) && (_resolutionList.size()>zoomLvl) && (zoomLvl>=0)){
			double resolution=_resolutionList.get(zoomLvl);
    		double width=getWidth();
			double height=getHeight();
    		double w=width*resolution/2;
	    	double h=height*resolution/2;
			return new double[] {(cx-w),(cy-h),(cx+w),(cy+h)};
    	}
    	else{
    		return null;
    	}
        	
    }
    public Extent calculateExtent(Coordinates centerPoint,int zoomLevel){
    	Coordinates center=centerPoint;
    	// zoomLevel is used only when it indexes the list; otherwise, -1 included, the current
    	// zoom applies.
    	int zoom = zoomLevel;
    	Extent extent=null;
    	
    	if (zoomLevel < 0 || zoomLevel > _resolutionList.size() - 1) {
    		zoom = zoomLvl;
    	}
    	
    	if(center!=null){
    		if(getProjection().compareTo(center.getProjection())!=0) center.changeProjection(getProjection());
    		if((_resolutionList.size()>0) && (_resolutionList.size()>zoom) && (zoom>=0)){
    			double resolution=_resolutionList.get(zoom);
    			double width=getWidth();
    			double height=getHeight();
	    		double w=width*resolution/2;
	    		double h=height*resolution/2;
    			extent =new Extent(center.getX()-w,(center.getY()-h),center.getX()+w,center.getY()+h,center.getProjection());

	    	}
    	}
    	return extent;
    }	
    //Funci\u00f3n para obtener la extensi\u00f3n del mapa con la que se obtienen las coordenadas de la pantalla (si est\u00e1 la capa de Google Maps visible separa 
    //entre Google Maps y los paneles de pintado del mapa)
    public Extent getViewExtent(){
    	// When the Google map is ready, its visible region in the Google layer's projection is
    	// returned, longitude as X and latitude as Y; otherwise the map's own extent.
    	Extent extent=getExtent();
		if(googleMapsViewVisible()){
    		if(getGoogleView().getGoogleMapObject().isMapReady()){
    			VisibleRegion vr = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
    			double maxX=vr.latLngBounds.northeast.longitude;
    			double maxY=vr.latLngBounds.northeast.latitude;
    			double minX=vr.latLngBounds.southwest.longitude;
    			double minY=vr.latLngBounds.southwest.latitude;
    			extent=new Extent(minX, minY, maxX, maxY, this.getGoogleView().getGoogleLayerProjection());
    		}
    		else{
    			extent=getExtent();
    		}
    	}
    	return extent;
    }    
    
    public Extent calculateBounds(Coordinates center, double resolution) {
        return calculateBounds(center,resolution,getHeight(),getWidth());
    }
    //M\u00e9todo que calcula la extensi\u00f3n del mapa basado en el centro del mismo y una resoluci\u00f3n con una altura y anchura 
    //(por defecto las de la ventana)
    public Extent calculateBounds(Coordinates center, double resolution,int height,int width) {
    	// A null centre falls back to the map's centre and then to the maximum extent's centre.
    	return (center==null) ? calculateBounds(resolution,height,width) : calculateBounds(center.getX(),center.getY(),center.getProjection(),resolution,height,width);
    }
    //M\u00e9todo que calcula la extensi\u00f3n del mapa basado en el centro del mismo y una resoluci\u00f3n con una altura y anchura, pero utilizando como referencia el centro del mapa
    public Extent calculateBounds(double resolution,int height,int width) {
    	Coordinates center=getCenter();
    	if(center==null && _maxExtent!=null){
    		center=_maxExtent.getCenter();
    	}
    	return center!=null ? calculateBounds(center.getX(),center.getY(),center.getProjection(),resolution,height,width) : null;
    }

    //M\u00e9todo que calcula la extensi\u00f3n del mapa
    public Extent calculateBounds(double centerX, double centerY, String projection, double resolution,int height,int width) {
        // A negative resolution means the current one, and zero gives null. Example: centre (0,
        // 0), resolution 2 and 400 by 300 pixels give -400 to 400 by -300 to 300.
        double w_deg=0,h_deg=0;
        Extent extent=null;
        if(resolution<0) resolution=getResolution();
	if (resolution > 0) {
	    w_deg = width * resolution;
	    h_deg = height * resolution;
        extent = new Extent(centerX - w_deg / 2, centerY - h_deg / 2,
	            centerX + w_deg / 2, centerY + h_deg / 2, projection);
        }
        return extent;
    }
    
    public double[] calculateBoundsArray(double resolution) {
    	// Array form with the same centre fallback; null when no centre exists at all.
    	Coordinates center=getCenter();
    	if(center==null && _maxExtent!=null){
    		center=_maxExtent.getCenter();
    	}
    	return center!=null ? calculateBoundsArray(center.getX(), center.getY(), resolution, getHeight(),getWidth()) : null;    	
    }
    public double[] calculateBoundsArray(double centerX, double centerY, double resolution,int height,int width) {
        double w_deg=0,h_deg=0;
        if(resolution<0) resolution=getResolution();
	if (resolution > 0) {
	    w_deg = width * resolution;
	    h_deg = height * resolution;
	    return new double[] {centerX - w_deg / 2, centerY - h_deg / 2, centerX + w_deg / 2, centerY + h_deg / 2};
	}
	return null;
    }
    
    //Funci\u00f3n para cambiar la extensi\u00f3n actual del mapa
    public void setExtent(Extent extent){
    	// The zoom is chosen from the extent before moving, so the whole extent fits;
    	// getZoomForExtent may reproject the passed extent.
    	moveTo(extent.getCenter(),getZoomForExtent(extent));
    }
    
	public void moveTo(Coordinates newCenter) {
		// Works on a clone, put in the maximum extent's projection, or in the map projection when
		// the point has none. If the view would leave the maximum extent, each axis is shifted
		// back inside, or centred on the maximum extent when the view is wider or taller. Example:
		// maximum X 0 to 100, a view 40 wide centred at 90 spans 70 to 110, so the centre moves to
		// 80.
		Coordinates coordsToCenter = newCenter.clone();
		if (_maxExtent != null && coordsToCenter.getProjection() != null && _maxExtent.getProjection().compareTo(coordsToCenter.getProjection()) != 0) {
			coordsToCenter.changeProjection(_maxExtent.getProjection());
		}else if (coordsToCenter.getProjection()==null) {
			coordsToCenter=new Coordinates(newCenter.getX(), newCenter.getY(),getProjection());
		}
		//Se ajusta el centro para que la extensi\u00f3n quede dentro de la extensi\u00f3n m\u00e1xima
		if (getMaxExtent() != null) {
			Extent newExtent = calculateExtent(coordsToCenter);
			Extent maxExtent = getMaxExtent();
			if (!maxExtent.contains(newExtent)) {
				double coordX = coordsToCenter.getX(), coordY = coordsToCenter.getY();
				if (maxExtent.getWidth() >= newExtent.getWidth()) {
					if (newExtent.getMinX() < maxExtent.getMinX()) {
						coordX += maxExtent.getMinX() - newExtent.getMinX();
					}
					if (newExtent.getMaxX() > maxExtent.getMaxX()) {
						coordX -= newExtent.getMaxX() - maxExtent.getMaxX();
					}
				} else {
					coordX = maxExtent.getCenter().getX();
				}
				if (maxExtent.getHeight() >= newExtent.getHeight()) {
					if (newExtent.getMinY() < maxExtent.getMinY()) {
						coordY += maxExtent.getMinY() - newExtent.getMinY();
					}
					if (newExtent.getMaxY() > maxExtent.getMaxY()) {
						coordY -= newExtent.getMaxY() - maxExtent.getMaxY();
					}
				} else {
					coordY = maxExtent.getCenter().getY();
				}
				coordsToCenter.setX(coordX);
				coordsToCenter.setY(coordY);
				_center = new Coordinates(coordX, coordY, coordsToCenter.getProjection());
			} else {
				_center = coordsToCenter;
			}
		} else {
			_center = coordsToCenter;
		}

		// The clamping may leave the centre in the maximum extent's projection, so it returns to
		// the map projection before the extent is rebuilt.
		if (_center.getProjection().compareTo(getProjection()) != 0) {
			_center.changeProjection(getProjection());
		}

		updateExtent();

		// A copy is sent to Google so _center keeps the map projection; LatLng takes latitude
		// first, hence Y before X.
		if (googleMapsViewVisible()) {

			Coordinates googleCenter = new Coordinates(_center.getX(),
					_center.getY(), _center.getProjection());
			LatLng gp;
			if (googleCenter.getProjection().compareTo(
					getGoogleView().getGoogleLayerProjection()) == 0) {
				gp = new LatLng(googleCenter.getY(), googleCenter.getX());
			} else {
				googleCenter.changeProjection(getGoogleView()
						.getGoogleLayerProjection());
				gp = new LatLng(googleCenter.getY(), googleCenter.getX());
			}
			getGoogleView().setCenter(gp);
		}

		redraw();

		_events.trigger(new Event("extentchanged", getExtent()));
	}
	public void moveTo(double newCenterX,double newCenterY){
		moveTo(newCenterX,newCenterY,getProjection());
	}
	public void moveTo(double centerX,double centerY,String projection){        
		// Same clamping as moveTo(Coordinates) on plain numbers; a null projection means the map
		// projection. An existing _center is updated in place with setValues, so holders of
		// getCenter() see the move.
		Double newCenterX=centerX;
		Double newCenterY=centerY;
		String newProjection=projection;
		if( (_maxExtent!=null) && (projection!=null) && (_maxExtent.getProjection().compareTo(projection)!=0) ){			
			 double[] values=Coordinates.changeProjection(centerX, centerY, projection, _maxExtent.getProjection());
			 newCenterX=values[0];
			 newCenterY=values[1];
			 newProjection=_maxExtent.getProjection();
		}else if (projection==null){
			newProjection=getProjection();
		}

		//Se ajusta el centro para que la extensi\u00f3n quede dentro de la extensi\u00f3n m\u00e1xima
		if(getMaxExtent()!=null){
			double[] extent=calculateExtentArray(newCenterX, newCenterY,newProjection);
			double minX=extent[0],minY=extent[1],maxX=extent[2],maxY=extent[3];
			Extent maxExtent=getMaxExtent();
			if(!maxExtent.contains(minX, minY,maxX,maxY,getProjection(),true)){
				double extentWidth=maxX-minX;
				double extentHeight=maxY-minY;
				if(maxExtent.getWidth()>=extentWidth){
					if(minX<maxExtent.getMinX()){
						newCenterX+=(maxExtent.getMinX()- minX);
					}
					if(maxX>maxExtent.getMaxX()){
						newCenterX-=(maxX-maxExtent.getMaxX());
					}
				}
				else{
					newCenterX=maxExtent.getCenter().getX();
				}					
				if(maxExtent.getHeight()>=extentHeight){
					if(minY<maxExtent.getMinY()){
						newCenterY+=(maxExtent.getMinY()-minY);
					}
					if(maxY>maxExtent.getMaxY()){
						newCenterY-=(maxY-maxExtent.getMaxY());
					}
				}
				else{
					newCenterY=maxExtent.getCenter().getY();
				}
			}
		if(_center!=null) {
			_center.setValues(newCenterX,newCenterY,newProjection);
		} else {
			_center=new Coordinates(newCenterX,newCenterY,newProjection);
		}
		}
		else{
			if(_center!=null) {
				_center.setValues(newCenterX,newCenterY,newProjection);
			} else {
				_center=new Coordinates(newCenterX,newCenterY,newProjection);
			}
		}
		if(_center.getProjection().compareTo(getProjection())!=0) {
			_center.changeProjection(getProjection());
		}
		updateExtent();

		if(googleMapsViewVisible()) {
			LatLng gp;
			if(_center.getProjection().compareTo(getGoogleView().getGoogleLayerProjection())==0){
				gp=new LatLng(_center.getY(),_center.getX());
			}
			else{
				Coordinates googleCenter=new Coordinates(_center.getX(),_center.getY(),_center.getProjection());
				googleCenter.changeProjection(getGoogleView().getGoogleLayerProjection());
				gp=new LatLng(googleCenter.getY(),googleCenter.getX());
			}
			getGoogleView().setCenter(gp);
		}
		redraw();		
		_events.trigger(new Event("extentchanged", getExtent()));            
	}
	//Utilizado cuando cambia el zoom
	public boolean getZoomChanged(){
		return _zoomChanged;
	}

    public void moveTo(Coordinates center,int zoom){
    	// Sets the zoom first; only on a real change it updates the extent, raises _zoomChanged
    	// and fires zoomchangedout (level fell) or zoomchangedin (level rose), each with the scale
    	// limits checked, then moves, which redraws. Example: level 5 to 3 gives a difference of 2
    	// and zoomchangedout. _zoomChanged is cleared only after the move, so it is true during
    	// that redraw.
    	int currentZoom=getZoomLvl();
    	_setZoomLvl(zoom);
    	int zoomDifference=currentZoom-getZoomLvl();
    	if(currentZoom!=getZoomLvl()){
			// The scale limits below are read from the extent, so it takes the new zoom first
			updateMapExtent();
			_zoomChanged=true;
			
			//Si se saca el zoom del mapa (se hace zoom out)
			if(zoomDifference>0){
				_events.trigger(new Event("zoomchangedout"));
	   			checkScaleConstraints();
			}

			//Si se mete el zoom del mapa (se hace zoom in)
			if(zoomDifference<0){
				_events.trigger(new Event("zoomchangedin"));
	   			checkScaleConstraints();
			}	    	
    	}
    	moveTo(center);	
    	_zoomChanged=false;
    }
    
    public void moveTo(double centerX, double centerY,int zoom){
		moveTo(centerX, centerY, getProjection(), zoom);
    }
    public void moveTo(double centerX, double centerY,String projection,int zoom){
    	// Number-based twin of moveTo(Coordinates, int) with the same order of zoom update, events
    	// and move.
    	int currentZoom=getZoomLvl();
		_setZoomLvl(zoom);
    	int zoomDifference=currentZoom-getZoomLvl();
    	if(currentZoom!=getZoomLvl()){
			// The scale limits below are read from the extent, so it takes the new zoom first
			updateMapExtent();
			_zoomChanged=true;
			
			//Si se saca el zoom del mapa (se hace zoom out)
			if(zoomDifference>0){
				_events.trigger(new Event("zoomchangedout"));
	   			checkScaleConstraints();
			}

			//Si se mete el zoom del mapa (se hace zoom in)
			if(zoomDifference<0){
				_events.trigger(new Event("zoomchangedin"));
	   			checkScaleConstraints();
			}        		
    	}

		moveTo(centerX, centerY, projection);
		_zoomChanged=false;
    }

	public void zoomTo(int zoom){
    	// Zooms around the current centre and does nothing when the clamped level is unchanged.
    	// Each side's overshoot of the maximum extent is applied to the centre in turn.
    	// zoomchangedout fires before the redraw and zoomchangedin after it, then zoomchanged and
    	// zoomextentchanged fire in both cases.
    	int currentZoom=getZoomLvl();
    	_setZoomLvl(zoom);
    	int zoomDifference=currentZoom-getZoomLvl();
    	if(currentZoom!=getZoomLvl()){
    		if(_maxExtent!=null){
	    		Extent newExtent=calculateExtent(_center,getZoomLvl());
	    		// A copy, so reprojecting it leaves _maxExtent untouched.
	    		Extent maxExtent=new Extent(_maxExtent.getMinX(), _maxExtent.getMinY(), _maxExtent.getMaxX(), _maxExtent.getMaxY(), _maxExtent.getProjection());
				if(maxExtent.getProjection().compareTo(newExtent.getProjection())!=0) {
					maxExtent.changeProjection(newExtent.getProjection());
				}
				if(!maxExtent.contains(newExtent)){
					double coordX=_center.getX(), coordY=_center.getY();
	    			if(newExtent.getMinX()<maxExtent.getMinX()){
	    				coordX+=(maxExtent.getMinX()- newExtent.getMinX());
	    			}
	    			if(newExtent.getMinY()<maxExtent.getMinY()){
	    				coordY+=(maxExtent.getMinY()-newExtent.getMinY());
	    			}
	    			if(newExtent.getMaxX()>maxExtent.getMaxX()){
	    				coordX-=(newExtent.getMaxX()-maxExtent.getMaxX());
	    			}
	    			if(newExtent.getMaxY()>maxExtent.getMaxY()){
	    				coordY-=(newExtent.getMaxY()-maxExtent.getMaxY());
	    			}
		    		// _center changes in place; Google is recentred here only after a correction,
		    		// since _setZoomLvl already sent it the zoom.
		    		_center.setValues(coordX,coordY);
		    		if(googleMapsViewVisible()){
		    			Coordinates googleCenter=new Coordinates(_center.getX(),_center.getY(),_center.getProjection());
		    			LatLng gp;
		    			if(googleCenter.getProjection().compareTo(getGoogleView().getGoogleLayerProjection())==0){
		    				gp=new LatLng(googleCenter.getY(),googleCenter.getX());
		    			}
		    			else{
		    				googleCenter.changeProjection(getGoogleView().getGoogleLayerProjection());
		    				gp=new LatLng(googleCenter.getY(),googleCenter.getX());
		    			}
		    			getGoogleView().setCenter(gp);
		    		}
				}
    		}
    		// Runs after any correction so both extents use the final centre.
    		updateExtent();

    		_zoomChanged=true;
	    	//Si se saca el zoom del mapa (se hace zoom out)
	    	if(zoomDifference>0){
		    	_events.trigger(new Event("zoomchangedout"));
	   			checkScaleConstraints();
	    	}
    		
    		redraw();	
    	
	    	//Si se mete el zoom del mapa (se hace zoom in)
	    	if(zoomDifference<0){
		    	_events.trigger(new Event("zoomchangedin"));
	   			checkScaleConstraints();
	    	}
	    	_events.trigger(new Event("zoomchanged"));
	    	_events.trigger(new Event("zoomextentchanged", getExtent()));
	    	_zoomChanged=false;
    	}
    }
    public void redraw(){
    	// Zeroes the pending count, starts a fresh timeout thread when enabled, then for each
    	// layer recomputes whether it is in range, hiding it when it just left the range and
    	// displaying it when in range and visible. Visible non-Vector layers refresh and
    	// refreshlayer fires for each visible layer. The timeout thread is stopped if no request
    	// was registered, and the front panel is repainted.
    	if(_doRequests){
    		if(_layers!=null){
    			//Inicialmente es posible que haya peticiones a los servidores de mapas (debemos comprobar que no sea as\u00ed)
    			resetPendingLayerRequests();
    			
    			//Inicializamos el thread de comprobaci\u00f3n de peticiones
    			if(_loadTimeOutEnabled){
    				_initTimeOutThread();
        			_timeOutThread.setDaemon(true);
        			_timeOutThread.start();
    			}
    			
	    		for(int i=0;i<_layers.size();i++){
		    		Layer layer=_layers.get(i);
		    		boolean inRange = layer.calculateInRange();
		    		if (layer.getInRange() != inRange) {
		    			layer.setInRange(inRange);
		    			if(!inRange){
		    				layer.display(false);
		    			}
		    		}
		    		if (inRange && layer.getVisibility()) {
		    			layer.display(true);
		    		}
		    		if(_layers.get(i).getVisibility()){
		    			if(!(_layers.get(i) instanceof Vector)){
		    				_layers.get(i).refresh();
		    			}
		    			_events.trigger(new Event("refreshlayer"));
		    		}	    		
	    		}
    			
    			if(_pendingLayerRequests==0 && _loadTimeOutEnabled && (null!=_timeOutThread && !_timeOutThread.isTerminated())){
    				_timeOutThread.terminateThread();
    			}
    		}
    		refreshMap();
    	}
	}
    public void refreshMap(){
		// Repaints only the panel in front: the main overlay panel, or the Google view's overlay
		// panel while that view is visible.
		if(!googleMapsViewVisible() && getPanel()!=null) {
			getPanel().refreshPanel();
		}
		else if(googleMapsViewVisible() && getGoogleView()!=null){
			getGoogleView().getOverlayPanel().refreshPanel();
		}
    }
    public String getProjection(){
    	return supportedProjectionList.get(selectedProjection);
    }

    public void setProjectionFromList(String projection){
    	// Unknown projections are ignored, and unlike changeProjection nothing is reprojected.
    	int index=supportedProjectionList.indexOf(projection);
    	if(index>=0){
    		selectedProjection=index;	  		
    	}
    }    
    
    //Funci\u00f3n para controlar el cambio de proyecci\u00f3n (redefiniendo las distintas propiedades geogr\u00e1ficas con las otras proyecciones) 
    public boolean changeProjection(String newProjection){
    	// Acts only for a different projection already in the supported list, so addProjection has
    	// to run first for a new one. The extent is cloned and reprojected and the resolution list
    	// rebuilt from it at the current zoom, so the same area stays visible at that level.
    	// Maximum extent and centre are reprojected in place, then each layer except WMSC ones.
    	// Returns whether anything changed.
    	boolean changed=false;
    	if(getProjection().compareTo(newProjection)!=0){
        	if(supportedProjectionList.indexOf(newProjection)>=0){
        		// getExtent must give an extent here, so a centre and a valid zoom have to exist.
        		Extent extentAux=getExtent().clone();
        		extentAux.changeProjection(newProjection);
    			
	    		if(_maxExtent!=null) _maxExtent.changeProjection(newProjection);
	    		selectedProjection=supportedProjectionList.indexOf(newProjection);
	    		_center.changeProjection(supportedProjectionList.get(selectedProjection));

	    		if(extentAux!=null) {
	       			initResolutionsFromParameters(extentAux,getZoomLvl());	    			
	    		} else if(_maxExtent!=null) {
	    			initResolutionsFromParameters(_maxExtent,0);
	    		}
	    		
	    		if(_layers!=null){
	    			for(int l=_layers.size(),i=0;i<l;i++){
	    				if(!(_layers.get(i).getType().compareTo("WMSC")==0)){
		    				_layers.get(i).changeProjection(newProjection);
	    				}
	    			}
	    		}
	    		changed=true;
	    		_events.trigger(new Event("changeprojection", getProjection()));
        	}
    	}
    	return changed;
    }
    
    //M\u00e9todo que devuelve la lista de resoluciones del mapa teniendo en cuenta las dimensiones de la extensi\u00f3n definida y un nivel de zoom definido 
    protected ArrayList<Double> getResolutionsFromParameters(Extent extent, int zoomLvl) {
    	// Null when zoomLvl is outside the level count. The extent is taken to fill the window
    	// exactly at zoomLvl, so entries before it double and entries after it halve. Example:
    	// 1000 by 800 on a 500 by 400 map gives 2; zoomLvl 2 with five levels yields 8, 4, 2, 1,
    	// 0.5.
    	ArrayList<Double> resList=null;
    	if( (zoomLvl>=0) && (zoomLvl<getNumZoomLevels()) ){
			resList=new ArrayList<Double>();
			//el zoomLvl 0 coincide con el zoom que cubre toda la extensi\u00f3n
    		//Calculamos el tama\u00f1o correspondiente a un p\u00edxel a partir de la extensi\u00f3n y el punto central de la misma
    		//suponemos que la extensi\u00f3n coincide perfectamente con el factor respecto al tama\u00f1o del mapa
    		double resAux = Math.max(extent.getWidth()/getWidth(), extent.getHeight()/getHeight() );
    		
    		int cont=0;
    		for(int i=0;i<zoomLvl;i++){ //el nivel 0 es el nivel de zoom con el que se muestra toda la extensi\u00f3n requerida o el m\u00e1s pr\u00f3ximo
    			resList.add((double)resAux*Math.pow(2,(zoomLvl-cont)));
    			cont++;	
    		}
    		resList.add((double)resAux);
    		for(int i=zoomLvl+1;i<getNumZoomLevels();i++){
    			resList.add((double)resList.get(i-1)/2);
    		}    		
    	}
    	return resList;
    }
    //M\u00e9todo que inicializa la lista de resoluciones del mapa teniendo en cuenta las dimensiones de la extensi\u00f3n definida y un nivel de zoom definido 
	protected void initResolutionsFromParameters(Extent extent, int zoomLvl) {
		// Out-of-range levels leave the current list as it is.
		if ((zoomLvl >= 0) && (zoomLvl < getNumZoomLevels())) {
			_resolutionList = getResolutionsFromParameters(extent, zoomLvl);
		}
	}
    
    
    //M\u00e9todo para a\u00f1adir nuevas proyecciones
    public void addProjection(String projection){
    	if(supportedProjectionList.indexOf(projection)==-1) supportedProjectionList.add(projection);
    }
    
    //Coordenadas correspondientes a un p\u00edxel de la pantalla
    public Coordinates getCoordFromPixel(Pixel px, boolean overrideView){
    	return getCoordFromPixel(px.getX(),px.getY(),overrideView);
    }
    public Coordinates getCoordFromPixel(int pX, int pY, boolean overrideView){
		// Maps a pixel linearly into the visible extent; pixel Y grows downward while map Y grows
		// upward, hence getHeight() - pY. Example: X 0 to 1000 on 500 pixels, pX 250 gives 500,
		// and pY 0 gives maxY. overrideView forces the map's own extent even while Google Maps is
		// visible.
		Coordinates coord=null;
		double coordX,coordY;
		String projection;
    	if(googleMapsViewVisible() && (!overrideView)){
			VisibleRegion vr = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
			double maxX=vr.latLngBounds.northeast.longitude;
			double maxY=vr.latLngBounds.northeast.latitude;
			double minX=vr.latLngBounds.southwest.longitude;
			double minY=vr.latLngBounds.southwest.latitude;
			Extent extent=new Extent(minX, minY, maxX, maxY, getGoogleView().getGoogleLayerProjection());

    		coordX=extent.getMinX() + ((double)extent.getWidth() * (pX/(double)getWidth()));
    		coordY = extent.getMinY() + ((double)extent.getHeight() * ((double)(getHeight() - pY)/getHeight()));
    		projection=getGoogleView().getGoogleLayerProjection();
    	}
    	else{
    		Extent extent=getExtent();
    		coordX=extent.getMinX() + ((double)extent.getWidth() * (pX/(double)getWidth()));
    		coordY = extent.getMinY() + ((double)extent.getHeight() * ((double)(getHeight() - pY)/getHeight()));
    		projection=extent.getProjection();
    	}
    	coord=new Coordinates(coordX,coordY,projection);
    	return coord;
    }
    
    // M\u00e9todo para devolver coordenadas separadas de un p\u00edxel de la pantalla
    public double[] getCoordFromPixelArray(int pX, int pY, boolean overrideView){

    	// Any exception is printed and the result is null.
    	try{
	    	if(googleMapsViewVisible() && (!overrideView)){
	    			VisibleRegion vr = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
	    			double maxX=vr.latLngBounds.northeast.longitude;
	    			double maxY=vr.latLngBounds.northeast.latitude;
	    			double minX=vr.latLngBounds.southwest.longitude;
	    			double minY=vr.latLngBounds.southwest.latitude;
	    			return new double[] { minX + (double)(maxX - minX) * (pX/(double)getWidth()),minY + (double)(maxY - minY) * ((double)(getHeight() - pY)/getHeight())};
	    	}
	    	else{
	    		Extent extent=getExtent();
	    		return new double[] {extent.getMinX() + (double)(extent.getWidth()) * (pX/(double)getWidth()),extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - pY)/getHeight())};
	    	}
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    // M\u00e9todo para devolver coordenadas separadas de varios p\u00edxeles de la pantalla
    public double[] getCoordFromPixelArray(int p1x, int p1y, int p2x, int p2y, boolean overrideView){
    	// Two pixels share one visible region and come back as x1, y1, x2, y2.
    	try{
	    	if(googleMapsViewVisible() && (!overrideView)){
    			VisibleRegion vr = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
    			double maxX=vr.latLngBounds.northeast.longitude;
    			double maxY=vr.latLngBounds.northeast.latitude;
    			double minX=vr.latLngBounds.southwest.longitude;
    			double minY=vr.latLngBounds.southwest.latitude;
	    		return new double[] {
	    				(double)minX + (double)(maxX - minX) * (p1x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p1y)/getHeight()),
	    				
	    				(double)minX + (double)(maxX - minX) * (p2x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p2y)/getHeight())};
	    	}
	    	else{
	    		Extent extent=getExtent(); 
	    		return new double[] {
	    				extent.getMinX() + (double)(extent.getWidth()) * (p1x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p1y)/getHeight()),
	    				
	    				extent.getMinX() + (double)(extent.getWidth()) * (p2x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p2y)/getHeight())};

	    	}
	
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    // M\u00e9todo para devolver coordenadas separadas de varios p\u00edxeles de la pantalla
    public double[] getCoordFromPixelArray(int p1x, int p1y, int p2x, int p2y,int p3x, int p3y, int p4x, int p4y, boolean overrideView, Projection googleProjection){
    	// A Google Projection can be passed in to avoid asking the map for it; four pixels give
    	// eight values in pixel order.
    	try{
	    	if(googleMapsViewVisible() && (!overrideView)){
    			VisibleRegion vr;
    			if(googleProjection!=null) vr = googleProjection.getVisibleRegion();
    			else vr = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion();
    			
    			double maxX=vr.latLngBounds.northeast.longitude;
    			double maxY=vr.latLngBounds.northeast.latitude;
    			double minX=vr.latLngBounds.southwest.longitude;
    			double minY=vr.latLngBounds.southwest.latitude;
	    		return new double[] {
	    				(double)minX + (double)(maxX - minX) * (p1x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p1y)/getHeight()),
	    				
	    				(double)minX + (double)(maxX - minX) * (p2x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p2y)/getHeight()),
	    				
	    				(double)minX + (double)(maxX - minX) * (p3x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p3y)/getHeight()),
	    				
	    				(double)minX + (double)(maxX - minX) * (p4x/(double)getWidth()),
	    				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - p4y)/getHeight())};
	    	}
	    	else{
	    		Extent extent=getExtent(); 
	    		return new double[] {
	    				extent.getMinX() + (double)(extent.getWidth()) * (p1x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p1y)/getHeight()),
	    				
	    				extent.getMinX() + (double)(extent.getWidth()) * (p2x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p2y)/getHeight()),
	    				
	    				extent.getMinX() + (double)(extent.getWidth()) * (p3x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p3y)/getHeight()),
	    				
	    				extent.getMinX() + (double)(extent.getWidth()) * (p4x/(double)getWidth()),
	    				extent.getMinY() + (double)(extent.getHeight()) * ((double)(getHeight() - p4y)/getHeight())};

	    	}
	
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }    
    public double[] getCoordFromPixelArray(int pX, int pY, int zoomLvl){
    	// Converts against the extent the map would have at zoomLvl around the current centre,
    	// without changing the map. Null when zoomLvl is past the list end; a negative zoomLvl
    	// makes get throw.
    	double[] coords=null,extent;
    	if(zoomLvl<_resolutionList.size()){
	    	extent=calculateBoundsArray(_resolutionList.get(zoomLvl));
			if(extent!=null) coords=getCoordFromPixel(pX, pY, extent[0], extent[1], extent[2], extent[3]);
    	}
		return coords;
    }
    //Coordenadas correspondientes a un p\u00edxel de la pantalla
    public Coordinates getCoordFromPixel(int pX, int pY, double minX, double minY, double maxX, double maxY,String projection){
		// Pure conversion against explicit bounds, using the current window size.
		double coordX,coordY;
		coordX=minX + (double)(maxX - minX) * (pX/(double)getWidth());
		coordY=minY + (double)(maxY - minY) * ((double)(getHeight() - pY)/getHeight());
		return new Coordinates(coordX,coordY,projection);
    }

    // M\u00e9todo para devolver coordenadas separadas de un p\u00edxel de la pantalla
    public double[] getCoordFromPixel(int pX, int pY,double minX, double minY, double maxX, double maxY){
		return new double[] {
				(double)minX + (double)(maxX - minX) * (pX/(double)getWidth()),
				(double)minY + (double)(maxY - minY) * ((double)(getHeight() - pY)/getHeight())
		};
    }
    //Pixel correspondiente a una coordenada geogr\u00e1fica
    public Pixel getPixelFromCoord(Coordinates coord){
    	// Inverse of getCoordFromPixel, rounded to whole pixels; changeProjection is called on the
    	// passed coordinate itself. With Google Maps showing, Google's own projection converts,
    	// unless the Google map has no centre yet and the map extent is used. Example: X 0 to 1000
    	// on 500 pixels puts X 500 at pixel 250.
    	int x,y;
    	if( googleMapsViewVisible() ) {
    		if(coord.getProjection().compareTo(getGoogleView().getGoogleLayerProjection())!=0){
    			coord.changeProjection(getGoogleView().getGoogleLayerProjection());
    		}
    		double coordX=coord.getX();
    		double coordY=coord.getY();
    		LatLng gCenter=getGoogleView().getGoogleMapObject().getMapCenter();
    		if (gCenter==null) {
        		Extent extent=getExtent();
        		if(coord.getProjection().compareTo(extent.getProjection())!=0){
        			coord.changeProjection(extent.getProjection());
        		}
                x = (int) java.lang.Math.round( (coord.getX() - extent.getMinX()) / extent.getWidth() * getWidth() );
                y = (int) java.lang.Math.round( (extent.getMaxY() - coord.getY()) / extent.getHeight() * getHeight() );
    		} else {
    			LatLng gp=new LatLng(coordY,coordX);
    			Point p = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(gp);
    			x = p.x;
    			y = p.y;
    		}
    	}
    	else{
    		Extent extent=getExtent();
    		if(coord.getProjection().compareTo(extent.getProjection())!=0){
    			coord.changeProjection(extent.getProjection());
    		}
    		
            x = (int) java.lang.Math.round( (coord.getX() - extent.getMinX()) / extent.getWidth() * getWidth() );
            y = (int) java.lang.Math.round( (extent.getMaxY() - coord.getY()) / extent.getHeight() * getHeight() );
    	}
    	return new Pixel(x, y);
    }
    
    public int[] getPixelFromCoordArray(double coordX,double coordY, String projection){
    	return getPixelFromCoordArray(coordX,coordY,projection,null,null);
    }
    public int[] getPixelFromCoordArray(double coordX,double coordY, String projection,LatLng googleCenter,Projection googleProjection){
    	// Like getPixelFromCoord on plain numbers converted with the static changeProjection, so
    	// nothing is modified; a known Google centre or projection can be passed to skip looking
    	// them up.
    	int x,y;
    	double cX=coordX,cY=coordY; //Para diferenciar los par\u00e1metros y las variables de la funci\u00f3n
    	if( googleMapsViewVisible() ) {
    		if(projection.compareTo(getGoogleView().getGoogleLayerProjection())!=0){
    			double[] values=Coordinates.changeProjection(coordX, coordY, projection, getGoogleView().getGoogleLayerProjection());
    			cX=values[0];
    			cY=values[1];
    		}
    		LatLng gCenter= (googleCenter==null) ? getGoogleView().getGoogleMapObject().getMapCenter() : googleCenter;
    		if (gCenter==null) {
        		Extent extent=getExtent();
        		if(projection.compareTo(extent.getProjection())!=0){
        			double[] values=Coordinates.changeProjection(coordX, coordY, projection, extent.getProjection());
        			cX=values[0];
        			cY=values[1];
        		}
                x = (int) java.lang.Math.round( (cX - extent.getMinX()) / extent.getWidth() * getWidth() );
                y = (int) java.lang.Math.round( (extent.getMaxY() - cY) / extent.getHeight() * getHeight() );
    		} else {
    			LatLng gp=new LatLng(cY,cX);
    			Point p;
    			if(googleProjection!=null) p = googleProjection.toScreenLocation(gp);
    			else p = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(gp);
    			x = p.x;
    			y = p.y;
    		}
    	}
    	else{
    		Extent extent=getExtent();
    		if(projection.compareTo(extent.getProjection())!=0){
    			double[] values=Coordinates.changeProjection(coordX, coordY, projection, extent.getProjection());
    			cX=values[0];
    			cY=values[1];
    		}
    		
            x = (int) java.lang.Math.round( (cX - extent.getMinX()) / extent.getWidth() * getWidth() );
            y = (int) java.lang.Math.round( (extent.getMaxY() - cY) / extent.getHeight() * getHeight() );
    	}
    	return new int[] { x, y};
    }
    
    //M\u00e9todo de utilizaci\u00f3n externa para el caso particular en que no se sabe si ha habido cambio de proyecci\u00f3n o se ha movido el mapa
    public int[] getPixelFromCoordArray(double coordX,double coordY, String projection,Extent mapExtent){
    	// Converts against a caller-given extent. In Google mode the spans come from the Google
    	// bounds but are recentred on mapExtent's centre, as if Google were already there.
    	// Example: spans 10 by 6 around (0, 40) on a 500 by 300 map put (2.5, 40) at pixel (375,
    	// 150).
    	int x,y;
    	double cX=coordX,cY=coordY; //Para diferenciar los par\u00e1metros y las variables de la funci\u00f3n
    	if( googleMapsViewVisible() ) {
    		if(projection.compareTo(getGoogleView().getGoogleLayerProjection())!=0){
    			double[] values=Coordinates.changeProjection(coordX, coordY, projection, getGoogleView().getGoogleLayerProjection());
    			cX=values[0];
    			cY=values[1];
    		}
    		Coordinates googleCenter=mapExtent.getCenter();
			LatLng gp;
			if(googleCenter.getProjection().compareTo(getGoogleView().getGoogleLayerProjection())==0){
				gp=new LatLng(googleCenter.getY(),googleCenter.getX());
			}
			else{
				googleCenter.changeProjection(getGoogleView().getGoogleLayerProjection());
				gp=new LatLng(googleCenter.getY(),googleCenter.getX());
			}

			
			double maxX=getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude;
			double maxY=getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude;
			double minX=getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude;
			double minY=getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude;
			// When every bound reads 0, the view is asked to update and the bounds are read again;
			// if that throws, it is printed and the zeros are kept.
			if(maxX==0 && maxY==0 && minX==0 && minY==0){
				try {
					getGoogleView().getGoogleMapObject().updateView();
					maxX=getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude;
					maxY=getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude;
					minX=getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude;
					minY=getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude;
				}
				catch (Exception e) {
					e.printStackTrace();
    			}
			}
			
			double lonSpan=Math.abs(maxX-minX);
			double latSpan=Math.abs(maxY-minY);
			minX=gp.longitude-lonSpan/2.;
			maxY=gp.latitude+latSpan/2.;
						
            x = (int) java.lang.Math.round( (cX - minX) / lonSpan * getWidth() );
            y = (int) java.lang.Math.round( (maxY - cY) / latSpan * getHeight() );
    	}

    	else{
    		Extent extent=mapExtent;
    		if(projection.compareTo(extent.getProjection())!=0){
    			double[] values=Coordinates.changeProjection(coordX, coordY, projection, extent.getProjection());
    			cX=values[0];
    			cY=values[1];
    		}
    		
            x = (int) java.lang.Math.round( (cX - extent.getMinX()) / extent.getWidth() * getWidth() );
            y = (int) java.lang.Math.round( (extent.getMaxY() - cY) / extent.getHeight() * getHeight() );
    	}
    	return new int[] {x, y};
    }
    
    // Mostrar un mensaje en el mapa durante los segundos especificados
    public void showMessage(final String message){
    	// Keeps one message: a previous one leaves the drawing list first. The text sits 10 pixels
    	// from the left and 20 above mid-height, and a daemon thread removes it after _messageTime
    	// milliseconds, or at once if its sleep is interrupted. No repaint is requested here.
    	if(_message!=null){
    		_graphicObjectList.remove(_message);
    	}
    	_message=new TextGraphicObject(message,10,(getHeight()/2-20));
    	_graphicObjectList.add(_message);
    	
    	Thread myThread = new Thread() {
    		@Override
    		public void run() {
    			try {
    				sleep(_messageTime);//Son milisegundos
					_graphicObjectList.remove(_message);
    			} catch (Exception e) {
					_graphicObjectList.remove(_message);
    			}
    		}
    	};
    	myThread.setDaemon(true);
    	myThread.start();
    }
    
    public EventsManager getEvents(){
    	return _events;
    }
    public void addGraphicObject(GraphicObject obj){
    	_graphicObjectList.add(obj);
    }
    public int getNumGraphicObjects(){
    	return _graphicObjectList.size();
    }
    public GraphicObject getGraphicObject(int i){
    	return _graphicObjectList.get(i);
    }
    
    public boolean isTouchingFeaturesEnabled(){
    	return _touchingFeaturesEnabled;
    }
    public void setTouchingFeaturesEnabledValue(boolean value){
    	_touchingFeaturesEnabled=value;
    }
    
    protected void _requestsTimeOut(){
		// Pending counts are reset, each WMS layer not yet loaded has its requests stopped and its
		// loading flag cleared, and the timeout event carries how many there were. With
		// _showErrorLoadingMsg on and at least one name, the message lists each name on its own
		// line after _errorLoadingLayersMsg.
		resetPendingLayerRequests();
    	//Generamos un aviso al usuario para informarle de que ha habido peticiones que han hecho timeout
		ArrayList<String> serviceNames=new ArrayList<String>();
		if(_layers!=null){
			for(int l=_layers.size(),i=0;i<l;i++){
				Layer layer=_layers.get(i);
				if(layer instanceof WMS && !layer.isLoaded()){
					((WMS)layer).stopRequests();
					serviceNames.add(layer.getName());
					((WMS)layer).setLoadingTiles(false);
				}
			}
			getEvents().trigger(new Event("timeout",serviceNames.size()));
			if(_showErrorLoadingMsg && serviceNames.size()>0){
				String message=_errorLoadingLayersMsg;
				for(int m=serviceNames.size(),j=0;j<m;j++){
					message+="\n"+serviceNames.get(j);
				}
				showMessage(message);
			}
		}
    }
    protected void _initTimeOutThread(){
    	// Ends a running thread before replacing it; the new one is not started here, redraw does
    	// that.
    	if(null!=_timeOutThread && !_timeOutThread.isTerminated()){
	    	_timeOutThread.terminateThread();
    	}
    	_timeOutThread=new TimeoutThread(this,_timeOut);
    }
    public void setErrorLoadingLayersMsg(String msg){
    	_errorLoadingLayersMsg=msg;
    }

    public void addGoogleView(){
    	// Runs once: a GooglePanel found in the Activity layout is initialised with this map,
    	// otherwise a new one is added to _mainView. Later calls do nothing while the panel
    	// exists.
    	if(_googleMapsView==null){
        	if(getContext()!=null && (getContext() instanceof Activity)){
        		Activity activity=(Activity)getContext();
        		_googleMapsView=(GooglePanel)(activity.findViewById(R.id.map_google_maps_view));
        	}
    		if(_googleMapsView==null){
    			_googleMapsView=new GooglePanel(this);
    			_mainView.addView(_googleMapsView);
    		}
    		else{
    			_googleMapsView.init(this);
    		}
    	}
    }
    
    public boolean googleMapsViewVisible(){
    	// Google mode applies only while the panel exists and is VISIBLE; navigation and pixel
    	// conversions branch on this.
    	return (_googleMapsView==null || _googleMapsView.getVisibility()!=View.VISIBLE) ? false : true;			
    }
    
    public GooglePanel getGoogleView(){
    	return _googleMapsView;
    }
    
    public void setProjectionToRestore(String projection){
    	_projectionToRestore=projection;
    }
    public String getProjectionToRestore(){
    	return _projectionToRestore;
    }
    public void setResolutionListToRestore(ArrayList<Double> resolutions){
    	// A shallow copy, so later changes to the map's list do not alter what restoreResolutions
    	// brings back.
    	_resolutionListToRestore=(ArrayList<Double>) resolutions.clone();
    }
    public NearestZoomDefinitionType getNearestZoomDefinition(){
    	return nearestZoomDefinition;
    }
    public void setNearestZoomDefinition(NearestZoomDefinitionType value){
    	if(null!=value) nearestZoomDefinition=value;
    	else nearestZoomDefinition=NearestZoomDefinitionType.LESS_DIFFERENCE;
    }
    
    public int getNearestZoomForResolution(Double resolution) {
    	// Finds the adjacent pair around resolution and lets nearestZoomDefinition choose, exact
    	// matches winning. Example with 4, 2, 1 and 1.4: ALWAYS_PRIOR gives 1, ALWAYS_POSTERIOR 2,
    	// LESS_DIFFERENCE 2 since 0.4 is below 0.6, ties going to the finer level. Above the first
    	// entry gives 0, below the last gives the last level; the list must not be empty.
    	int zoom = -1;
    	if(resolution > _resolutionList.get(0)) {
    		zoom = 0;
    	} else {
    		for(int i = 1, iLen = _resolutionList.size() ; i < iLen && zoom == -1 ; ++i) {
    			if(resolution >= _resolutionList.get(i) && resolution <= _resolutionList.get(i - 1)) {
    				if(resolution.equals(_resolutionList.get(i))) {
    					zoom = i;
    				} else if(resolution.equals(_resolutionList.get(i - 1))) {
    					zoom = i - 1;
    				} else if(getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_POSTERIOR)) {
    					zoom = i;
    				} else if(getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_PRIOR)) {
    					zoom = i - 1;
    				} else {
    					if((_resolutionList.get(i - 1) - resolution) < (resolution - _resolutionList.get(i))) {
    						zoom = i - 1;
    					} else {
    						zoom = i;
    					}
    				}
    			}
    		}
    	}
    	if(zoom == -1) {
    		zoom = _resolutionList.size() - 1;
    	}
    	return zoom;
    }
    
    public void changeResolutions(ArrayList<Double> resolutions) {
    	// Copies the entries into a fresh list, then keeps the zoom whose resolution is nearest
    	// the one in use before, so the current zoom must be valid. Example: at 1.4 with the new
    	// list 4, 2, 1, the zoom becomes 2.
    	Double currentResolution = getResolution();
    	_resolutionList = new ArrayList<Double>();
    	
   		for(int i = 0, len = resolutions.size() ; i < len ; ++i) {
   			_resolutionList.add(resolutions.get(i));
   		}
   		zoomLvl = getNearestZoomForResolution(currentResolution);
   		setNumZoomLevels(_resolutionList.size());
    }
    
    public void changeResolutionsForGoogle() {
    	// Without both Google min and max zoom it takes as many leading Google resolutions as the
    	// map had levels, otherwise the inclusive slice from minZoom to maxZoom. Example: 3 and 18
    	// give 16 levels from Google indices 3 to 18. The zoom then moves to the nearest match of
    	// the previous resolution.
    	int zoomLevels = getResolutions().size();
   		Double currentResolution = getResolution();
   		_resolutionList = new ArrayList<Double>();
   		
   		Integer minZoom = getGoogleView().getGoogleLayer().getMinZoomLevel();
   		Integer maxZoom = getGoogleView().getGoogleLayer().getMaxZoomLevel();
   		if(null==minZoom || null==maxZoom){
   			for(int i = 0, len = zoomLevels ; i < len ; ++i) {
   				_resolutionList.add(getGoogleView().getGoogleLayer().getResolutions().get(i));
   			}
   			
   		}
   		else{
   			zoomLevels = maxZoom - minZoom + 1;
   			for(int i = 0, len = zoomLevels ; i < len ; ++i) {
   				_resolutionList.add(getGoogleView().getGoogleLayer().getResolutions().get(minZoom + i));
   			}   			
   		}
   		zoomLvl = getNearestZoomForResolution(currentResolution);
   		setNumZoomLevels(_resolutionList.size());
    }    
    
    public void restoreResolutions(){
    	// Needs setResolutionListToRestore to have run.
    	changeResolutions(_resolutionListToRestore);
    }
    public ArrayList<Double> getResolutionListToRestore(){
    	return _resolutionListToRestore;
    }    

    public void setBaseLayerToRestore(Layer layer){
    	_baseLayerToRestore=layer;
    }
    public Layer getBaseLayerToRestore(){
    	return _baseLayerToRestore;
    }    
    
    public void changeMapPropertiesForGoogle() {
    	// Acts unless the Google layer is already the base. Projection, resolutions and base layer
    	// are saved first, because changeProjection rebuilds the resolution list; the maximum
    	// extent is saved only when the projection changes. The Google projection is applied
    	// before changeResolutionsForGoogle, which then replaces that rebuilt list. The centre is
    	// clamped at the new zoom and moved there.
    	if(_baseLayer==null || _baseLayer.getName().compareTo(getGoogleView().getGoogleLayer().getName())!=0){
	    	setProjectionToRestore(getProjection());
	    	setResolutionListToRestore(getResolutions());
	    	setBaseLayerToRestore(_baseLayer);
	    	setBaseLayer(getGoogleView().getGoogleLayer());
	    	if (getProjection().compareTo(getGoogleView().getGoogleLayerProjection()) != 0) {
	    		if(getMaxExtent()!=null) {
	    			_maxExtentToRestore=getMaxExtent().clone();
	    		}
	    		changeProjection(getGoogleView().getGoogleLayerProjection());
	    	}
	
	    	changeResolutionsForGoogle();
	
	    	if(getCenter()!=null && (getZoomLvl() != -1)) {
	    		Coordinates newCenter=getCenter();
	    		Extent newExtent = calculateExtent(newCenter, getZoomLvl());
	    		Extent maxExtent=null;
	    		if (getMaxExtent() != null) {
	        		maxExtent = new Extent(getMaxExtent().getMinX(), getMaxExtent().getMinY(), getMaxExtent().getMaxX(), getMaxExtent().getMaxY(), getMaxExtent().getProjection());
	    		}
	    		// Lets restoreMapPropertiesFromGoogle tell whether the zoom changed while Google
	    		// Maps was in use.
	    		oldZoom=getZoomLvl();
		    	if (maxExtent != null) {
		    		if(maxExtent.getProjection().compareTo(newExtent.getProjection())!=0){
		    			maxExtent.changeProjection(newExtent.getProjection());
		    		}
		    		// Each side's overshoot is applied in turn; newCenter is the object getCenter
		    		// returns, so _center itself changes.
		    		if(!maxExtent.contains(newExtent)){
		    			double coordX=newCenter.getX(), coordY=newCenter.getY();
		    			if(newExtent.getMinX()<maxExtent.getMinX()){
		    				coordX+=(maxExtent.getMinX()- newExtent.getMinX());
		    			}
		    			if(newExtent.getMinY()<maxExtent.getMinY()){
		    				coordY+=(maxExtent.getMinY()-newExtent.getMinY());
		    			}
		    			if(newExtent.getMaxX()>maxExtent.getMaxX()){
		    				coordX-=(newExtent.getMaxX()-maxExtent.getMaxX());
		    			}
		    			if(newExtent.getMaxY()>maxExtent.getMaxY()){
		    				coordY-=(newExtent.getMaxY()-maxExtent.getMaxY());
		    			}
		    			newCenter.setX(coordX);
		    			newCenter.setY(coordY);
		    		}
        		}
	    		
	    		moveTo(newCenter, getZoomLvl());
	    	}
    	}
    }
    
    public void restoreMapPropertiesFromGoogle(){
    	// Takes the centre from the Google view, or keeps the map's own when that gives null.
    	// Projection, resolutions and maximum extent are restored and the centre clamped and moved
    	// to only when a centre and zoom exist and a projection was saved; the base layer below is
    	// restored in any case.
    	if(getCenter()!=null && (getZoomLvl() != -1)) {
        	LatLng centerGoogle=getGoogleView().getCenter();
        	Coordinates newCenter;
        	if(centerGoogle!=null) {
        		newCenter=new Coordinates(centerGoogle.longitude,centerGoogle.latitude,getGoogleView().getGoogleLayerProjection());
        	} else {
        		newCenter=getCenter();
        	}
        	if(getProjectionToRestore()!=null){
	    		changeProjection(getProjectionToRestore());
	    		// After the projection, since changeProjection rebuilds the resolution list from
	    		// the extent.
	    		restoreResolutions();

	    		// The max extent was saved only if the projection changed for Google
	    		if(getProjectionToRestore().compareTo(getGoogleView().getGoogleLayerProjection())!=0) setMaxExtent(_maxExtentToRestore);
	    		
		    	if (getMaxExtent() != null) {
		    		Extent newExtent = calculateExtent(newCenter, getZoomLvl());
		    		Extent maxExtent = new Extent(getMaxExtent().getMinX(), getMaxExtent().getMinY(), getMaxExtent().getMaxX(), getMaxExtent().getMaxY(), getMaxExtent().getProjection());
		    		if(maxExtent.getProjection().compareTo(newExtent.getProjection())!=0){
		    			maxExtent.changeProjection(newExtent.getProjection());
		    		}
		    		if(!maxExtent.contains(newExtent)){
		    			double coordX=newCenter.getX(), coordY=newCenter.getY();
		    			if(newExtent.getMinX()<maxExtent.getMinX()){
		    				coordX+=(maxExtent.getMinX()- newExtent.getMinX());
		    			}
		    			if(newExtent.getMinY()<maxExtent.getMinY()){
		    				coordY+=(maxExtent.getMinY()-newExtent.getMinY());
		    			}
		    			if(newExtent.getMaxX()>maxExtent.getMaxX()){
		    				coordX-=(newExtent.getMaxX()-maxExtent.getMaxX());
		    			}
		    			if(newExtent.getMaxY()>maxExtent.getMaxY()){
		    				coordY-=(newExtent.getMaxY()-maxExtent.getMaxY());
		    			}
		    			newCenter.setX(coordX);
		    			newCenter.setY(coordY);
		    		}
		    	}
		    	// reloadLayers is true only while moveTo runs, and only when the zoom differs from
		    	// the one saved on entering Google Maps, or none was saved.
		    	if(oldZoom==null || oldZoom!=getZoomLvl()){
		    		setReloadLayers(true);
		    	}
		    	moveTo(newCenter, getZoomLvl());
		    	if(oldZoom==null || oldZoom!=getZoomLvl()){
		    		setReloadLayers(false);
		    	}
		    	// Cleared so a later restore without a new entry into Google mode reloads the
		    	// layers.
		    	oldZoom=null;
			}
    	}

    	// The base saved on entry comes back only when its name differs from the current base, and
    	// the saved reference is then dropped.
    	if(getBaseLayerToRestore()!=null && getBaseLayerToRestore().getName().compareTo(_baseLayer.getName())!=0){
    		setBaseLayer(getBaseLayerToRestore());
			setBaseLayerToRestore(null);
    	}

	}

	protected void setReloadLayers(boolean value) {
		reloadLayers=value;
	}
	public boolean getReloadLayers() {
		return reloadLayers;
	}        
    
    public void setDragging(boolean on){
		_dragging=on;
    }
     
	public void setMapLoading(boolean on){
		_loading=on;
	}
	public boolean isMapLoading(){
		return _loading;
	}
	
	public void addScaleLimit(double scale,String layerName){
		// One entry per layer name: a new name appends to all three lists at the same index, an
		// existing one overwrites its limit. The flag starts from the current scale without any
		// event or hiding; with no extent the scale is -1, so it starts false. Example: scale
		// 30000 and limit 25000 store true.
		int index=_constrainedScaleLayerList.indexOf(layerName);
		if(index==-1){		
			_constrainedScaleLayerList.add(layerName);
			_constrainedScaleLimitList.add(scale);
			_constrainedScaleExceededList.add( (getActualScale()>=scale ? true : false) );
		}
		else{
			_constrainedScaleLimitList.set(index, scale);
			_constrainedScaleExceededList.set(index, (getActualScale()>=scale ? true : false) );
		}
	}
	
	public void checkScaleConstraints(){
    	// Acts on crossings only: reaching a limit with the flag false fires scalelimithidelayer
    	// and hides the layer; dropping below with the flag true fires scalelimitshowlayer and
    	// shows it again when isScaleLimitHidden reports true. Example: limit 25000, scale from
    	// 20000 to 30000 hides once and staying above fires nothing more.
    	double actualScale=getActualScale();
    	if(_constrainedScaleLimitList.size()>0){
	    	for(int i=0,len=_constrainedScaleLimitList.size();i<len;i++){
    			double scaleLimitChecked=_constrainedScaleLimitList.get(i);
    			Layer layerChecked=getLayerByName(_constrainedScaleLayerList.get(i));
	    		if(actualScale>=scaleLimitChecked){
	    			//Si la escala del mapa en un momento concreto llega a ser superior al limite de escala de una capa determinada, esta no se pinta ni se carga
	    			if(!_constrainedScaleExceededList.get(i)){
		    			getEvents().trigger(new Event("scalelimithidelayer",_constrainedScaleLayerList.get(i)));
		    			_constrainedScaleExceededList.set(i, true);
		    			if(null!=layerChecked) layerChecked.hideLayer(true);
	    			}
	    		}
	    		else{
	    			//Si la escala del mapa en un momento concreto deja de ser superior al limite de escala de una capa determinada, esta vuelve a pintarse
	    			if(_constrainedScaleExceededList.get(i)){
		    			getEvents().trigger(new Event("scalelimitshowlayer",_constrainedScaleLayerList.get(i)));
		    			_constrainedScaleExceededList.set(i, false);
		    			if(null!=layerChecked && layerChecked.isScaleLimitHidden()) layerChecked.hideLayer(false);
	    			}
	    		}
	    	}
    	}
    	// Then each feature of each layer whose type is Vector gets its active styles for the
    	// current scale and zoom.
    	int ilen=_layers.size();
    	for(int i=0;i<ilen;i++){
    		if(_layers.get(i).getType().compareTo("Vector")==0){
	        	Vector layer=((Vector)_layers.get(i));	    		
	    		int indexFeatureLen=layer.getNumFeatures();
	    		for(int indexFeature=0;indexFeature<indexFeatureLen;indexFeature++){
	    			layer.getFeature(indexFeature).setStylesActives(actualScale, getZoomLvl());
	    		}
    		}    		
    	}

	}
	
	public void setClearOnRedraw(boolean value){
		clearPanelOnRedraw=value;
	}
	
	public boolean getClearOnRedraw(){
		return clearPanelOnRedraw;
	}
	
	/**
	 * Asks whichever overlay panel is in front.
	 */
	public boolean getFeatureClicked(){
		return googleMapsViewVisible() ? getGoogleView().getOverlayPanel().getFeatureClicked() :  getPanel().getFeatureClicked();

	}
	
	/***************************************
	 * METHODS FOR DESTROY
	 ***************************************/
	
	//M\u00e9todo para destruir completamente el objeto y no dejar ese espacio no colgando
	public void destroy(){
		// The main view lets go of the map first, then _destroying is set before layers are
		// removed, so removeLayer skips the removelayer event and the repaint. Layers go from last
		// to first; other members are destroyed where they offer destroy and then dropped.
		if (null != _mainView) {
			_mainView.removeMap();
		}
		_destroying=true;
		if(_layers!=null) {
			while(_layers.size()>0) {
				removeLayer(getLayer(_layers.size()-1),false);
			}
		}
		_layers=null;
		if(_events!=null) _events.destroy();
		_events=null;
		
		if(_screenCaptureView!=null) _screenCaptureView.destroy();
		_screenCaptureView=null;
		
		if(bitmapScreenView!=null) bitmapScreenView.destroy();
		bitmapScreenView=null;
		
		if(_timeOutThread!=null && !_timeOutThread.isTerminated()) _timeOutThread.terminateThread();
		_timeOutThread=null;
		
		_context=null;
		_mainView=null;
		oldZoom=null;
		
		mapBackgroundResource=null;
		defaultMapBackgroundResource=null;
		
		_center=null;
		if(supportedProjectionList!=null) supportedProjectionList.clear();
		supportedProjectionList=null;
		if(_resolutionList!=null) _resolutionList.clear();
		_resolutionList=null;
		_maxExtent=null;
		if(_controls!=null) {
			for(Control c : _controls){
				if(c!=null) c.destroy();
			}
			_controls.clear();
		}
		_controls=null;
		if(supportedProjectionList!=null) supportedProjectionList.clear();
		supportedProjectionList=null;
		if(_graphicObjectList!=null) {
			for(GraphicObject g : _graphicObjectList){
				if(g!=null) g.destroy();
			}			
			_graphicObjectList.clear();
		}
		_graphicObjectList=null;
		if(_message!=null) _message.destroy();
		_message=null;
		_errorLoadingLayersMsg=null;
		if(_googleMapsView!=null) _googleMapsView.destroy();
		_googleMapsView=null;
		
		if(_mapTipVisibleList!=null) _mapTipVisibleList.clear();
		_mapTipVisibleList=null;
		
		if(_resolutionListToRestore!=null) _resolutionListToRestore.clear();
		_resolutionListToRestore=null;
		_projectionToRestore=null;
		_baseLayer=null;
		_baseLayerToRestore=null;
		_maxExtentToRestore=null;
		
		if(_constrainedScaleLayerList!=null) _constrainedScaleLayerList.clear();
		_constrainedScaleLayerList=null;
		if(_constrainedScaleLimitList!=null) _constrainedScaleLimitList.clear();
		_constrainedScaleLimitList=null;
		if(_constrainedScaleExceededList!=null) _constrainedScaleExceededList.clear();
		_constrainedScaleExceededList=null;

		if(mainPanel!=null) mainPanel.destroy();
		mainPanel=null;
		_extent=null;
		_maxPanExtent=null;
	}
	public boolean isDestroyingMap(){
		return _destroying;
	}

	public boolean isDebugModeOn(){
		return _debugMode;
	}

	public void setOptions(NameValueList options){
		// Reads three optional Boolean options by name, and absent ones keep their value. A value
		// of another type throws ClassCastException inside the try, which is logged, while options
		// applied before it stay set.
		if(null!=options){
			try{
				if(null!=options.getValue("discriminateFeaturesByGeometryOnDraw")){
					setDiscriminateFeaturesByGeometryOnDraw((Boolean) options.getValue("discriminateFeaturesByGeometryOnDraw"));
				}
				if(null!=options.getValue("discriminateFeaturesByGeometryOnTouch")){
					setDiscriminateFeaturesByGeometryOnTouch((Boolean) options.getValue("discriminateFeaturesByGeometryOnTouch"));
				}
				if(null!=options.getValue("disableHardwareAcceleration")){
					setDisableHardwareAcceleration((Boolean) options.getValue("disableHardwareAcceleration"));
				}
			}
			catch(Exception e){
				String msg;
				msg=("Error en la definici\ufffdn de opciones del mapa:\n" + ((null!=e.getMessage()) ? e.getMessage() : e.toString()));
				Log.e("[Map]", msg);
			}
		}
	}
	public void setDiscriminateFeaturesByGeometryOnDraw(boolean value){
		discriminateFeaturesByGeometryOnDraw=value;
	}
	public void setDiscriminateFeaturesByGeometryOnTouch(boolean value){
		discriminateFeaturesByGeometryOnTouch=value;
	}
	public boolean getDiscriminateFeaturesByGeometryOnDraw(){
		return discriminateFeaturesByGeometryOnDraw;
	}
	public boolean getDiscriminateFeaturesByGeometryOnTouch(){
		return discriminateFeaturesByGeometryOnTouch;
	}
	public boolean getDisableHardwareAcceleration(){
		return disableHardwareAcceleration;
	}
	public void setDisableHardwareAcceleration(boolean value){
		disableHardwareAcceleration=value;
	}
	public boolean isRegisterFeatureOverEnabled(){
		return registerFeatureOverEnabled;
	}
	
	/**
	 * Choice for a resolution strictly between two levels: the coarser level before it, the finer
	 * level after it, or whichever is nearer.
	 */
	public enum NearestZoomDefinitionType {
		ALWAYS_PRIOR, ALWAYS_POSTERIOR, LESS_DIFFERENCE
	};
}
