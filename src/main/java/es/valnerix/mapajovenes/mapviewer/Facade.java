package es.valnerix.mapajovenes.mapviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.format.WKT;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.SortableVector;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.android.gsl_map_lib.strategy.SelectFeatures;
import com.nostra13.universalimageloader.core.ImageLoader;

import es.valnerix.mapajovenes.MapUtils;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.activity.BaseMapActivity;
import es.valnerix.mapajovenes.model.POI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps the map library facade. It manages POI vector layers, base layer switching, placement of
 * the application's buttons, and icon and line sizes that depend on the resolution.
 */
public class Facade {

	/**
	 * Interfaz de comunicacion con la Activity de la aplicacion
	 *
	 */
	public interface AppInterface {
		/*
		 * Obtener una referencia a la Activity del mapa
		 */
		BaseMapActivity getMapActivityReference();
		/*
		 * Obtener la informacion de configuracion del mapa
		 */
		boolean getVisibleOnDataLoaded(String layerName);
		BaseLayer getBaseLayer();
		ArrayList<ImageView> getAppMapButtons();
		ArrayList<NameValueList> getAppMapButtonsProperties();
		String[] getFiltersToApply();
		/*
		 * Filtrar valores
		 */
		boolean filterFeature(String filterName, Feature feature);
		/*
		 * Opciones de Iconos
		 */
		Bitmap getBitmap(int bitmapId);
		/**
		 * Bitmaps are keyed by the same resource id that getIcon returns.
		 */
		void storeBitmap(int bitmapId, Bitmap bitmap);
		IconFactory getPoiIconFactory();
		/*
		 * Eventos sobre el mapa
		 */
		void hideLoadingDialog();
		void unselectPOI();
	}

	/**
	 * Factoría de iconos de los features
	 */
	public interface IconFactory {
		/**
		 * The returned id is used both as a drawable resource and as the key in the bitmap cache.
		 */
		int getIcon(String typeName, boolean selected);

		/**
		 * Null means the default marker position is used.
		 */
		String getIconPosition(String typeName, boolean selected);
	}

	/**
	 * Enumeracion con las capas base del mapa
	 * 
	 *
	 */
	public enum BaseLayer {
		NORMAL,
		GOOGLE,
		GOOGLE_HYBRID
	}

	/*
	 * Estrategia vectores
	 */
	public enum StrategyClass {
		SelectFeatures,
		SelectExcludingFeatures,
	}
	
	private Strategy mVectorStrategy;
	private AppInterface appInterface;
	/**
	 * Stays null until a layer with features has been measured, and then grows to cover every such
	 * layer.
	 */
	private Extent totalVectorDataExtent;
	private HashMap<String,Extent> vectorDataExtent;
	/**
	 * Names of layers that received data. Its size is the target for vectorLayersLoaded.
	 */
	private ArrayList<String> avaliableVectorLayers;
	private Vector pointsLayer;
	/*
	 * Guarda el gestor de capas, control de selección de vistas para cada tipo de vista o capa base
	 */
	private ViewSelector normalViewSelector;
	private ViewSelector googleViewSelector;
	/*
	 * Gestor de capas del mapa, usado para el control de acceso y uso por todo el conjunto de aplicaciones base
	 */
	private com.android.gsl_map_lib.Facade facade;
	private UserLocation userLocation;
	/*
	 * Modo navegación
	 */
	private DrawFeatures drawPointsControl = null;
	private boolean navigationModeActive = false;
	/*
	 * Identificador del feature seleccionado actualmente por el dispositivo
	 */
	private int featureSelected = -1;
	/*
	 * Listado de Resoluciones propias en función de las resoluciones Google
	 */
	private ArrayList<Double> currentResolutionsToGoogleResolutionsMap = null;
	/*
	 * Registro de ediciones de puntos múltiples
	 */
	private HashMap<String,Coordinates> pointEditedRegistry = new HashMap<String,Coordinates>();
	private int pointFeatures = 0;
	/*
	 * Capas de puntos
	 */
	private String pointsLayerName = null; 
	
	private Integer vectorLayersLoaded = 0;
	/*
	 * Estado de destrucción para parar tareas asíncronas
	 */
	private boolean mDestroyed = false;
	List<AsyncTask> mPendingTasks;
	/**
	 * Marker positions used when the icon factory returns null.
	 */
	String mDefaultIconPosition = "TOP";
	String mDefaultSelectedIconPosition = "TOP";

	/*
	 * @param facade - Referencia a la facade real de la aplicación
	 * @param normalViewSelector - view selector de la vista normal
	 * @param googleViewSelector - view selector de la vista Google
	 */
	Facade(com.android.gsl_map_lib.Facade facade, ViewSelector normalViewSelector, ViewSelector googleViewSelector) {
		initFacade(facade, normalViewSelector, googleViewSelector, null);
	}

	/*
	 * @param facade - Referencia a la facade real de la aplicación
	 * @param normalViewSelector - view selector de la vista normal
	 * @param googleViewSelector - view selector de la vista Google
	 * @param vectorStrategyClass - Estrategia sobre capas vectoriales
	 */
	Facade(com.android.gsl_map_lib.Facade facade, ViewSelector normalViewSelector, ViewSelector googleViewSelector, StrategyClass vectorStrategyClass) {
		initFacade(facade, normalViewSelector, googleViewSelector, vectorStrategyClass);
	}
	
	/*
	 * Destruye tareas cargando
	 */
	private void destroyPendingTasks(){
		if(mPendingTasks != null){
			for(AsyncTask task : mPendingTasks){
				// Running tasks are interrupted. Afterwards the list is null, so no further tasks
				// are tracked.
				task.cancel(true);
			}
		}
		mPendingTasks = null;
	}

	/*
	 * Inicializar la clase.
	 */
	private void initFacade(com.android.gsl_map_lib.Facade facade, ViewSelector normalViewSelector, ViewSelector googleViewSelector, StrategyClass vectorStrategyClass) {
		mPendingTasks = new ArrayList<AsyncTask>();
		this.facade = facade;
		this.normalViewSelector = normalViewSelector;
		this.googleViewSelector = googleViewSelector;
		totalVectorDataExtent = null;
		vectorDataExtent = new HashMap<String,Extent>();
		vectorLayersLoaded = 0;
		avaliableVectorLayers = new ArrayList<String>();
		pointsLayer = null;
		
		// With no strategy class, features are selected with SelectFeatures.
		if (vectorStrategyClass == null) {
			mVectorStrategy = new SelectFeatures(true);
		}
		else {
			switch (vectorStrategyClass) {
				case SelectExcludingFeatures:
					mVectorStrategy = new SelectExcludingFeatures(true, true, true);
					break;
				default:
					mVectorStrategy = new SelectFeatures(true);
			}
		}

		// Every time a layer is added, the user location layer is moved back to the top.
		if(facade.getMap() != null){
			ActionListener listener = new ActionListener(){
				@Override
				public boolean actionPerformed(com.android.gsl_map_lib.Event ev) {
					if (ev.getType().compareTo("addlayer") == 0) {
						bringUserLocationToTop();
					}
					return false;
				}
			};
			facade.getMap().getEvents().register(listener, "addlayer");
		}		
	}
	
	/**
	 * Devuelve la estrategia dentro de esta capa
	 * 
	 * @return Estrategia
	 */
	public Strategy getVectorStrategy() {
		return mVectorStrategy;
	}

	/**
	 * @param appInterface the appInterface to set
	 */
	public void setAppInterface(AppInterface appInterface) {
		this.appInterface = appInterface;
	}
	
	/**
	 * @return the appInterface
	 */
	public AppInterface getAppInterface() {
		return appInterface;
	}

	/**
	 * Añade los botones de la aplicación sobre el componente Map
	 */
	public void addAppButtons() {
		ArrayList<ImageView> buttons = appInterface.getAppMapButtons();
		ArrayList<NameValueList> appButtonsProperties = appInterface.getAppMapButtonsProperties();
		
		if(buttons != null) {
			int len;
			int count;
			// Properties apply only when there is exactly one per button, matched by index.
			// Otherwise the buttons are only raised.
			boolean useProperties = appButtonsProperties != null && appButtonsProperties.size() == buttons.size();
			for (len = buttons.size(), count = 0; count < len; count++) {
				if (useProperties) {
					buttons.get(count).setLayoutParams(calculatePosition(appButtonsProperties.get(count)));
				}
				buttons.get(count).bringToFront();
			}
		}
		
		// Cada vez que se redimensiona la vista del mapa el Zoom y los botones extra se colocan los ultimos
		// posicionando sobre la vista de la aplicación
		if(facade.getMap() != null){
			ActionListener listener = new ActionListener(){
				@Override
				public boolean actionPerformed(com.android.gsl_map_lib.Event ev) {
					if(ev.getType().compareTo("mapviewresized") == 0 ||
							ev.getType().compareTo("addoverlayedelement") == 0 || 
							ev.getType().compareTo("viewchanged") == 0	) {
						// The button list is read again on each event, so every button current at
						// that moment is raised above the map.
						ArrayList<ImageView> buttons = appInterface.getAppMapButtons();
						int len;
						int count;
						for (len = buttons != null ? buttons.size() : 0, count = 0; count < len; count++) {
							buttons.get(count).bringToFront();
						}
					}
					return false;
				}
			};
			facade.getMap().getEvents().register(listener, "mapviewresized");
			facade.getMap().getEvents().register(listener, "addoverlayedelement");
			facade.getMap().getEvents().register(listener, "viewchanged");
		}
	}
	
	/**
	 * Centrar mapa en la localización.
	 * 
	 * @param coordinates
	 *            - coordenadas donde centrar el mapa.
	 */
	public void centerMap(Location coordinates) {
		// Nothing happens while the map is null or being destroyed.
		if (facade.getMap() != null && !facade.getMap().isDestroyingMap()) {
			centerMap(coordinates, -1);
		}
	}
	
	/**
	 * Centrar el mapa en la posición con un determinado nivel de zoom.
	 * 
	 * @param longitude
	 *            - Longitud.
	 * @param latitude
	 *            - Latitud.
	 * @param projection
	 *            - Projection de las coordenadas.
	 * @param zoom
	 *            - Nivel de zoom.
	 */
	public void centerMap(double longitude, double latitude, String projection, int zoom) {
		// A negative zoom keeps the current zoom level and only moves the center.
		if (zoom > -1) {
			facade.getMap().moveTo(new Coordinates(longitude, latitude, projection), zoom);
		} else {
			facade.getMap().moveTo(new Coordinates(longitude, latitude, projection));
		}
	}

	/**
	 * Centrar y actualizar el mapa en la posición del laocation que le llega
	 * 
	 * @param location
	 *            - Objeto Location con las coordenadas donde actualizar el mapa.
	 * @param zoom
	 *            - zoom.
	 */
	public void centerMap(Location location, int zoom) {
		// Establecer EPSG 4326
		centerMap(location.getLongitude(), location.getLatitude(), "EPSG:4326", zoom);
	}
	
	
	/**
	 * Activación/Desactivación por programación del BaseLayer.
	 * 
	 * @param baseLayer
	 *            - Definición del BaseLayer.
	 */
	public void selectBaseLayer(BaseLayer baseLayer) {
		switch (baseLayer) {
			case NORMAL:
				normalViewSelector.activate();
				break;
			case GOOGLE:
				// The hybrid flag is set before activation, and only when the Google layer already
				// exists.
				if (googleViewSelector.getMap().getGoogleView() != null && googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null) {
					googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(false);
				}
				googleViewSelector.activate();
				break;
			case GOOGLE_HYBRID:
				if (googleViewSelector.getMap().getGoogleView() != null && googleViewSelector.getMap().getGoogleView().getGoogleLayer() != null) {
					googleViewSelector.getMap().getGoogleView().getGoogleLayer().setHybridView(true);
				}
				googleViewSelector.activate();
				break;
		}
	}

	/**
	 * Devuelve la referencia al gestor de capas
	 * 
	 * @return Referencia al gestor de capas
	 */
	public com.android.gsl_map_lib.Facade getMapFacade() {
		return facade;
	}

	/**
	 * Activa el modo navegador sobre el mapa
	 * @param activate - Indicador de activación
	 */
	public void navigatorMode(boolean activate) {
		Context context = facade.getMap().getContext();
		if (activate) {
			// Indicar modo navegación 
			if (!isNavigatorModeActive()) {
				navigationModeActive = true;
				// Registrar siempre que se produzca un movimiento
				facade.getMap().getEvents().register(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapDragging));
				facade.getMap().getEvents().register(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapGestureZooming));
				facade.getMap().getEvents().register(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapGestureDragging));
			}
		} else {
			if (isNavigatorModeActive()) {
				navigationModeActive = false;
				// Desregistrar siempre que se produzca un movimiento
				facade.getMap().getEvents().unregister(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapDragging));
				facade.getMap().getEvents().unregister(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapGestureZooming));
				facade.getMap().getEvents().unregister(moveMapListener, context.getString(R.string.constant_wmsclient_eventMapGestureDragging));
			}
		}
	}

	/**
	 * Indica si el modo navegación está activo
	 * 
	 * @return Si el modo navegación está activo
	 */
	public boolean isNavigatorModeActive() {
		return navigationModeActive;
	}

	/**
	 * Indicar sí la ubicación esta dentro del área parametrizada en la configuración del banco de datos
	 * 
	 * @param x
	 *            - Longitud
	 * @param y
	 *            - Latitud
	 * @return - si esta contenida en los límites
	 */
	public boolean isLocationInMaxExtent(double x, double y) {
		return facade.isLocationInExtent(new Coordinates(x, y), facade.getMap().getMaxExtent());
	}

	/**
	 * Indicar sí la ubicación esta dentro del área parametrizada en la configuración del banco de datos
	 * 
	 * @param coordinates
	 *            - coordenada
	 * @return - si esta contenida en los límites
	 */
	public boolean isLocationInMaxExtent(Location coordinates) {
		return isLocationInMaxExtent(coordinates.getLongitude(), coordinates.getLatitude());
	}


	/**
	 * Dibujar la posición del usuario en el mapa.
	 * 
	 * @param location
	 *            - Ubicación del usuario
	 * @param locationMarker
	 *            - Icono a dibujar
	 */
	public void drawUser(BaseMapActivity main, Location location, int locationMarker, boolean autoRefresh) {
		drawUser(main, location.getLongitude(), location.getLatitude(), locationMarker, autoRefresh);
	}
	
	/**
	 * Obtener el estado del icono de usuario si esta visible o no.
	 * @return- si o no
	 */
	public boolean isUserLocationDrawn() {
		return userLocation != null && userLocation.isEnabled();
	}
	
	/**
	 * Devolver la ubicación del punto actual del usuario, si no se usa devuelve null
	 * 
	 * @return punto con la ubicación en coordenadas del mapa
	 */
	public Point getUserLocation() {
		return isUserLocationDrawn() ? userLocation.getLocation() : null;
	}

	/**
	 * Establecer visibilidades de capa sobre el mapa
	 * @param String[] - nombres de las capas
	 * @param boolean[] - Visibilidades de las capas
	 */
	public void setMapLayersVisibilities(String[] names, boolean[] visibilities) {
		// Names and visibilities are parallel arrays. With a null array, an empty array or
		// different lengths, nothing changes and the map is not refreshed.
		if(names != null && names.length > 0 && visibilities != null && visibilities.length == names.length) {
			String[] filtersToApply = getAppInterface().getFiltersToApply();
			for (int counti = 0, leni = names.length; counti < leni; counti++) {
				String name = names[counti];
				Boolean visibility = visibilities[counti];
				if(name != null && !name.isEmpty()) {
					Layer layer = getMapFacade().getMap().getLayerByName(name);
					if(layer != null) {
						boolean featureVisibility;
						// Filters run only when a layer is being shown. Each filter must accept
						// the feature, and checking stops at the first rejection.
						if(visibility) {
							((Vector)layer).clearFeatureBounds();
							for (int countj = 0, lenj = ((Vector)layer).getNumFeatures(); countj < lenj; countj++) {
								Feature feature = ((Vector)layer).getFeature(countj);
								featureVisibility = true;
								if(filtersToApply != null && filtersToApply.length > 0){
									for(String filterName : filtersToApply){
										featureVisibility = getAppInterface().filterFeature(filterName, feature);
										if(!featureVisibility) {
											break;
										}
									}
								}
								
								// A feature hidden while its maptip is open is unselected, and the
								// application is told that no POI is selected.
								if(!featureVisibility && feature.getMapTip() != null && feature.getMapTip().isShown()){
									feature.unselect();
									getAppInterface().unselectPOI();
								}
								feature.setVisibility(featureVisibility);
							}
						}
						layer.setVisibility(visibility != null ? visibility.booleanValue() : false, false);
					}					
				}
				
			}
			// The map is refreshed once, after all layers have been updated.
			getMapFacade().getMap().refreshMap();
		}
	}

	/**
	 * Obtener visibilidades de capa de un mapa
	 * @param String[] - nombres de las capas
	 * @return boolean[] - Visibilidades de las capas unas veces false;
	 */
	public boolean[] getMapLayersVisibilities(String[] names){
		// Returns null for a null or empty array. Missing or unnamed layers report false.
		boolean [] visibilities = null;
		if(names != null && names.length > 0) {
			Boolean visibility;
			visibilities = new boolean[names.length];
			for (int counti = 0, leni = names.length; counti < leni; counti++) {
				String name = names[counti];
				visibility = false;
				if(name != null && !name.isEmpty()) {
					Layer layer = getMapFacade().getMap().getLayerByName(name);
					if(layer != null) {
						visibility = layer.getVisibility();
					}
				}
				visibilities[counti] = visibility;
			}
		}
		return visibilities;
	}
	// *****************************************************************************************************************************************
	// PRIVATE METHODS
	// *****************************************************************************************************************************************
	
	private void bringUserLocationToTop() {
		Vector vectorLayer = null;
		if(userLocation != null) {
			vectorLayer = userLocation.getLayer();
		}
		if(vectorLayer != null) {
			// Position numLayers - 1 is the topmost layer.
			facade.getMap().changeLayerPosition(vectorLayer, facade.getMap().getNumLayers() - 1);
		}
	}
	
	/**
	 * Calcular la posición de un botón respecto a una base de definición de aparición parametrizada.
	 * 
	 * @param appMapButton
	 *            - boton que se esta definiendo
	 * @return layoutParameters
	 */
	private RelativeLayout.LayoutParams calculatePosition(NameValueList appMapButton){
		int x = 0; 
		int y = 0;
		// Offsets must be Integer values. align takes precedence over the alignXto keys, and only
		// one of those keys is used.
		if (appMapButton.getValue("offsetx") != null) {
			x = (Integer) appMapButton.getValue("offsetx");
		}
		if (appMapButton.getValue("offsety") != null) {
			y = (Integer) appMapButton.getValue("offsety");
		}
		if (appMapButton.getValue("align") != null) {
			String align = (String) appMapButton.getValue("align");
			if (align.compareTo("top") == 0 || align.compareTo("topleft") == 0 || align.compareTo("left") == 0) {
				// Las posiciones por defecto están en la 0,0
			} else if (align.compareTo("bottom") == 0 || align.compareTo("bottomleft") == 0) {
				// Bottom and right alignments add the map size, so offsets are normally negative.
				// For example, bottomright on a 480x800 map with offsets -60,-60 gives left 420
				// and top 740.
				y += facade.getMap().getHeight();
			} else if (align.compareTo("right") == 0 || align.compareTo("topright") == 0) {
				x += facade.getMap().getWidth();
			} else if (align.compareTo("bottomright") == 0) {
				x += facade.getMap().getWidth();
				y += facade.getMap().getHeight();
			}
		} else if (appMapButton.getValue("alignleftto") != null) {
			// The target's margins are added, so the offsets are relative to the target's top-left
			// corner.
			try {
				ImageView alignTo = (ImageView) appMapButton.getValue("alignleftto");
				x += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).leftMargin;
				y += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).topMargin;
			} catch (Exception e) {
				Log.e("AGridTracer.Facade", "CalculatePosition: Error al leer el objeto de alineacion del boton");
			}
		} else if (appMapButton.getValue("alignrightto") != null) {
			try  {
				ImageView alignTo = (ImageView) appMapButton.getValue("alignrightto");
				// Adding the target's width starts the button at the target's right edge.
				x += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).leftMargin + alignTo.getWidth();
				y += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).topMargin;
			} catch (Exception e) {
				Log.e("AGridTracer.Facade", "CalculatePosition: Error al leer el objeto de alineacion del boton");
			}
		} else if (appMapButton.getValue("aligntopto") != null) {
			try {
				ImageView alignTo = (ImageView) appMapButton.getValue("aligntopto");
				y += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).topMargin;
			} catch (Exception e) {
				Log.e("AGridTracer.Facade", "CalculatePosition: Error al leer el objeto de alineacion del boton");
			}
		} else if (appMapButton.getValue("alignbottomto") != null) {
			try {
				ImageView alignTo = (ImageView) appMapButton.getValue("alignbottomto");
				y += ((RelativeLayout.LayoutParams)alignTo.getLayoutParams()).topMargin + alignTo.getHeight();
			} catch (Exception e) {
				Log.e("AGridTracer.Facade", "CalculatePosition: Error al leer el objeto de alineacion del boton");
			}
		} 
		
		
		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
		
		layoutParameters.topMargin = y; 
		layoutParameters.leftMargin = x;

		return layoutParameters;
	}
	
	/**
	 * Simplifica una geometria MultiLineString en LineString
	 * 
	 * @param geometry Geometria MultiLineString
	 * @return Geometria simplificada
	 */
	private LineString simplifyMultiLineString(MultiLineString geometry) {
		// All points of all parts are joined in order into one line, so the end of one part
		// connects to the start of the next.
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		for(int counti = 0, leni = geometry.getNumComponents(); counti < leni; counti++){
			LineString component = (LineString)geometry.getComponent(counti);
			for(int countj = 0, lenj = component.getNumComponents(); countj < lenj; countj++){
				points.add(((Point)component.getComponent(countj)).clone());
			}
		}

		// A null result makes feature creation in drawPOIs throw at getBounds, and that POI is
		// skipped by its per-POI catch.
		return points.isEmpty() ? null : new LineString(points, geometry.getProjection());
	}
	
	/**
	 * Devolver la geometria de la feature tras los ajustes de compatibilidad.
	 * 
	 * @param geometry Geometria original del Feature
	 */
	private Geometry simplifyGeometry(Geometry geometry) {
		Geometry geometryAux = geometry;
		if(geometry.getType().compareTo("MultiLineString") == 0) {
			geometryAux = simplifyMultiLineString((MultiLineString)geometry);
		}
		else if(geometry.getType().compareTo("MultiPolygon") == 0) {
			// Only a MultiPolygon with exactly one polygon is unwrapped. Two or more parts stay as
			// a MultiPolygon.
			if(((MultiPolygon)geometry).getNumComponents() == 1) {
				geometryAux = ((MultiPolygon)geometry).getComponent(0);
			}
		}
		return geometryAux;
	}
	
	/**
	 * Muestra la lista de POIs existente como features
	 * @param pointsList Lista de POIs
	 * @param showMaptip Mostrar el maptip de los POIs
	 * @param layerName Nombre de la capa
	 */
	public void drawPOIs(List<POI> pointsList, boolean showMaptip, String layerName) {
		// A null or empty list leaves any existing layer and its features as they are.
		if (pointsList != null && !pointsList.isEmpty()) {
			try {
				ArrayList<Feature> featureList = new ArrayList<Feature>();
				Context context = facade.getMap().getContext();
				
				String titleProperty = context.getString(R.string.constant_json_title_attribute_name);
				String descriptionProperty = context.getString(R.string.constant_json_description_attribute_name);
				boolean showPOIDescriptionOnMaptip = context.getResources().getBoolean(R.bool.config_show_poi_description_on_maptip);
				String uriProperty = context.getString(R.string.constant_json_element_id_attribute_name);
				String iconURLProperty = context.getString(R.string.constant_json_icon_url_attribute_name);
				String filterCategoryProperty = context.getString(R.string.constant_json_filter_category_attribute_name);
				
				
				String selectableName = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
				String isNavigableName = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
				String touchableName = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
				
				String typeName = context.getString(R.string.constant_wmsclient_geoJSONStringType);
				String poiTypeName = context.getString(R.string.constant_wmsclient_geoJSONStringPoiType);
				
				WKT wktToGeometry = new WKT();
				// Parsed coordinates are truncated to 4 decimals, and the WKT is read as
				// EPSG:25830 coordinates.
				wktToGeometry.setTruncateDecimals(4);
				
				Geometry geometry;
				String geom, type, textValue;
				POI poi;
				for (Iterator<POI> it = pointsList.iterator(); it.hasNext();) {
					poi = it.next();
					try {
						geom = poi.getGeometry().getWKTGeometry();
						if (geom != null) {
							NameValueList attributes = new NameValueList();
							geometry = wktToGeometry.parseGeometry(geom, "EPSG:25830");
							// Every POI gets an empty POI type and the type "point". This type
							// attribute is the one later passed to the icon factory as typeName.
							attributes.addValue(poiTypeName, type = "");
							attributes.addValue(typeName, "point");
							
							// Simplificar la geometria
							geometry = simplifyGeometry(geometry);
							
							attributes.addValue(uriProperty, poi.getId());
							attributes.addValue(iconURLProperty, poi.getIconUrl());
							attributes.addValue(filterCategoryProperty, poi.getCategory());

							if (showMaptip) {
								textValue = poi.getName();
								if(textValue != null && !textValue.isEmpty()){
									attributes.addValue(titleProperty, textValue);
								}
								textValue = poi.getDescription();
								if(showPOIDescriptionOnMaptip && textValue != null && !textValue.isEmpty()){
									attributes.addValue(descriptionProperty, textValue);
								}
								
							}
							
							// POIs are never selectable or navigable. They respond to touch only
							// when maptips are shown.
							attributes.addValue(selectableName, false);
							attributes.addValue(isNavigableName, false);
							attributes.addValue(touchableName, showMaptip);
							Feature feature = new Feature(geometry, attributes);
							feature.setBounds(geometry.getBounds());
							feature.setId(poi.getId());
							featureList.add(feature);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Si hay elementos se informa que
				// se ha cargado informacion sobre vectordata
				if(!featureList.isEmpty()) {
					addVectorDataInformation(layerName);
				}
				// Añadir el listado de features
				addVectorLayer(layerName, featureList, false, true);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Añadir a la lista la información de esta capa vector
	 * @param layerName
	 */
	private void addVectorDataInformation(String layerName){
		// Names are kept unique, so the list size is the number of distinct layers with data.
		if(!avaliableVectorLayers.contains(layerName)){
			avaliableVectorLayers.add(layerName);
		}
	}

	/**
	 * Comprobar que todos los datos vectores se han cargado.
	 * En el caso de estarlo genera el evento asociado
	 * @param vectorLayerName - Nombre de la capa vector cargada.
	 */
	private void vectorDataInformationLoaded(String vectorLayerName){
		// The loaded-data event fires only when the counter equals the number of layers registered
		// with data, so calls past that count do not fire it again.
		synchronized (this) {
			vectorLayersLoaded++;
			// Si todos los vectores están cargados
			if(vectorLayersLoaded == avaliableVectorLayers.size()){
				getMapFacade().getMap().getEvents().trigger(new com.android.gsl_map_lib.Event(getMapFacade().getMap().getContext().getString(R.string.constant_wmsclient_eventVectorDataLoaded), vectorDataExtent));
			}
		}
	}
	
	/**
	 * Obtener el numero de Vectores que se usan como datos en el mapa
	 * @return numero de capas vectoriales con datos
	 */
	public int getNumVectorDataLayers(){
		return avaliableVectorLayers.size();
	}
	
	/**
	 * Obtener la capa de puntos
	 * @return la capa vectorial de puntos o null si no se ha definido
	 */
	public Vector getPointsLayer(){
		if(pointsLayer == null) {
			// Looked up lazily by the fixed name "points_layer" and cached after the first
			// non-null result.
			pointsLayer = (SortableVector) getMapFacade().getMap().getLayerByName("points_layer");
		}
		return pointsLayer;
	}
	
	/**
	 * Indicar si para esa capa hay información válida que mostrar
	 * @param String layerName - Nombre de la capa vector
	 * @return Si esta disponible
	 */
	public boolean isDataAvailable(String layerName){
		boolean isAvaliable;
		// The points layer has data when it has features. Other layers have data once they are
		// registered in avaliableVectorLayers.
		if(layerName.compareTo("points_layer") == 0){
			Vector vectorLayer = getPointsLayer();
			isAvaliable = vectorLayer != null && vectorLayer.getNumFeatures() > 0;
		}
		else{
			isAvaliable = avaliableVectorLayers.contains(layerName);
		}
		
		return isAvaliable;
	}
	
	/**
	 * Actualizar la extensión de los datos vectoriales de la capa
	 * @param layerName - Nombre de la capa
	 * @param extent - Extensión de los datos de la capa
	 */
	private void updateVectorDataInformation(String layerName, Extent extent) {
		// The first extent is cloned, so the total is a separate object from that layer's extent.
		// Per-layer extents are stored as given.
		if(totalVectorDataExtent == null) {
			totalVectorDataExtent = extent.clone();
		}
		else {
			totalVectorDataExtent = MapUtils.extendExtent(totalVectorDataExtent, extent);
		}
		vectorDataExtent.put(layerName, extent);
	}
	
	/**
	 * Crear una capa vector con el nombre especificado
	 * @param layerName - Nombre de la capa
	 * @return Capa vectorial creada y añadida al mapa
	 */
	public Vector createVectorLayer(String layerName){
		return createVectorLayer(layerName, getAppInterface().getVisibleOnDataLoaded(layerName), false);
	}
	
	/**
	 * Crear una capa vector con el nombre especificado
	 * @param layerName - Nombre de la capa
	 * @param unselectFeaturesOnMapClick - Indica si se deseleccionan todos los Features seleccionados al pulsar sobre una zona vacía
	 * @return Capa vectorial creada y añadida al mapa
	 */
	public Vector createVectorLayer(String layerName, boolean setVisibleOndataLoaded, boolean unselectFeaturesOnMapClick){

		Vector vectorLayer = null;
		
		if(layerName != null){
			
			try {
				// Filters are reapplied whenever the feature list is assigned to a live map. A
				// feature is visible only if every filter accepts it.
				vectorLayer = new Vector(){
					@Override
					protected void assignFeatureListToMap(Map map){
						if (map != null && !map.isDestroyingMap()) {
							// Obtenemos los criterios de filtro establecidos
							String[] filtersToApply = getAppInterface().getFiltersToApply();
							Feature feature;
							boolean featureVisibility;
							for (int i = 0, length = _featureList.size(); i < length; i++) {
								feature = _featureList.get(i);
								feature.assignToMap(map);
								featureVisibility = true;
								for(String filterName : filtersToApply != null ? filtersToApply : new String[0]){
									featureVisibility = getAppInterface().filterFeature(filterName, feature);
									if(!featureVisibility) {
										break;
									}
								}
								feature.setVisibility(featureVisibility);
							}
						}
					}
				};
				
				vectorLayer.setUnselectFeaturesOnMapClick(unselectFeaturesOnMapClick);
				// No reciclar los bitmaps del PIN para que se vea el motivo de la seleccion
				vectorLayer.setRecicleMarkerBitmapsOnDelete(false);
				// Nombre de la capa vector
				vectorLayer.setName(layerName);
				// Visibilidad falsa mientras se cargan los puntos
				vectorLayer.setVisibility(false, false);
				// Añadir la capa vectorial al mapa
				facade.getMap().addLayer(vectorLayer, false);
				// Establecer el gestor de estilos
				vectorLayer.setStyleHandler(mStyleHandler);
				
				/* EVENTOS */
				// Evento capa cargada
				final String dataLoadedEvent = facade.getMap().getContext().getString(R.string.constant_wmsclient_eventDataLoaded);
				// Registro de eventos sobre el layer de puntos(Para saber cuando se han cargado los puntos y añadir la ruta)
				final Vector vectorLayerFinal = vectorLayer;
				ActionListener dataLoadedListenerAreas = new ActionListener(){
					@Override
					public boolean actionPerformed(Event ev) {
						if (ev.getType().compareTo(dataLoadedEvent) == 0) {
							// Si es visible cuando se ha cargado todos los datos visibles
							if(setVisibleOndataLoaded) {
								vectorLayerFinal.setVisibility(true);
							}
							// Ocultar el panel de carga
							getAppInterface().hideLoadingDialog();
							// Each data-loaded event counts this layer once towards the total of
							// loaded vector layers.
							vectorDataInformationLoaded(vectorLayerFinal.getName());
						}
						return false;
					}
				};
				vectorLayer.getEvents().register(dataLoadedListenerAreas, dataLoadedEvent);
				
			} catch (Exception e) {
				e.printStackTrace();
				vectorLayer = null;
			}

		}
		
		return vectorLayer;
	}
	
	/**
	 * Añadir lista de features a la Capa vector especificada por nombre si no existe la capa será creada.
	 * @param layerName - Nombre de la capa.
	 * @param featureList - Lista de puntos a adicionar.
	 * @param autoCenter - Indica si mover el centro del mapa al punto central
	 * @param clearFeatures - Indica si borrar el contenido de la capa vectorial previamente
	 */
	public void addVectorLayer(String layerName, ArrayList<Feature> featureList, boolean autoCenter, boolean clearFeatures){
		// The whole call does nothing while the map is null or being destroyed. Any exception is
		// logged and not rethrown.
		if (getMapFacade().getMap() != null && !getMapFacade().getMap().isDestroyingMap()) {
			try {
				
				Vector vector;
				Layer layer = getMapFacade().getMap().getLayerByName(layerName);
				// Si no existe creamos la capa
				if (layer == null) {
					vector = createVectorLayer(layerName);
				}
				else {
					// An existing layer with this name is reused and must be a Vector.
					vector = (Vector)getMapFacade().getMap().getLayerByName(layerName);
				}
				
				// Controlar la capa de puntos
				if(layerName.compareTo("points_layer") == 0) {
					pointsLayer = vector;
				}
				
				if (featureList != null) {
					// Añadir los features a la capa
					boolean hasFeaturesToDraw = true;
					// The custom facade path is used only when appending to existing features. The
					// base call, which takes no clear flag, is used when clearing.
					if (!clearFeatures && facade instanceof CustomMapFacade){
						hasFeaturesToDraw = ((CustomMapFacade)facade).addFeatureList(featureList, layerName, autoCenter, clearFeatures);
					} else {
						hasFeaturesToDraw = facade.addFeatureList(featureList, layerName, autoCenter);
					}

					// Feature flags and extents are applied only once the layer is attached to a
					// map. The strategy is added again on every call.
					if (vector.getMap() != null) {
						// Añadir la estrategia usada sobre el vector
						vector.addStrategy(mVectorStrategy);
						
						pointFeatures = vector.getNumFeatures();
						if(vector.getNumFeatures() > 0) {
							
							Context context = facade.getMap().getContext();
							
							String selectableName = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
							String isNavigableName = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
							String touchableName = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
							
							Extent vectorLayerExtent = null;
							
							// Null attribute values leave the library's default flags untouched.
							// The layer extent is the union of all feature bounds.
							for (int count = 0, len = vector.getNumFeatures(); count < len; count++) {
								
								Feature feature = vector.getFeature(count);
								
								Boolean isSelectable = (Boolean) feature.getAttributeValue(selectableName);
								if(isSelectable != null) {
									feature.setSelectable(isSelectable);
								}
								Boolean isNavigable = (Boolean) feature.getAttributeValue(isNavigableName);
								if(isNavigable != null) {
									feature.setNavigable(isNavigable);
								}
								Boolean isTouchable = (Boolean) feature.getAttributeValue(touchableName);
								if(isTouchable != null) {
									feature.setTouchable(isTouchable);
								}
								if(vectorLayerExtent == null) {
									vectorLayerExtent = feature.getGeometry().getBounds().clone();
								}
								else {
									vectorLayerExtent = MapUtils.extendExtent(vectorLayerExtent, feature.getGeometry().getBounds());
								}
							}
							updateVectorDataInformation(vector.getName(), vectorLayerExtent);
						}
					}
					
					// When the library reports nothing to draw, the layer is counted as loaded
					// here. This lets the total still reach the number of registered layers.
					if(!hasFeaturesToDraw) {
						// Si no hay puntos disparamos el evento de carga para que 
						// se redibujen las capas vectoriales despues de añadir todas 
						vectorDataInformationLoaded(vector.getName());
					}
					
				}
			} catch (Exception e) {
				Log.e("AGridTracer.Facade", e.getMessage(), e);
			}
		}
	}

	// *****************************************************************************************************************************************

	/**
	 * Pintar marcador de usuario
	 * @param x Longitud
	 * @param y Latitud
	 * @param locationMarker
	 * @param autoRefresh
	 */
	private void drawUser(BaseMapActivity main, double x, double y, int locationMarker, boolean autoRefresh) {
		drawUser(main, x, y, locationMarker);
	}
	
	/**
	 * Pintar marcador de usuario
	 * @param x Longitud
	 * @param y Latitud
	 * @param locationMarker
	 */
	private void drawUser(BaseMapActivity main, double x, double y, int locationMarker) {
		// Sobre la capa de la ubicación
		if (userLocation == null) {
			// The first call creates the marker. Later calls reuse it, change its icon and enable
			// it again.
			userLocation = new UserLocation(main, this, locationMarker, mStyleHandler);
		}
		else {
			userLocation.setResourceId(locationMarker);
			if (!userLocation.isEnabled()) {userLocation.setEnabled(true);}
		}
		userLocation.onLocationChanged(x, y);
	}

	/**
	 * Obtener la resolución actual equivalente en Google
	 * @return resolución
	 */
	private double getCurrentGoogleResolution(){
		double resolution;
		if(currentResolutionsToGoogleResolutionsMap != null && currentResolutionsToGoogleResolutionsMap.size() > 0) {
			int zoom = facade.getMap().getZoomLvl();
			// Zoom levels beyond the table reuse its last entry. For example, with a table of 5
			// entries, zoom 7 reads index 4.
			if(zoom >= currentResolutionsToGoogleResolutionsMap.size()) {
				zoom = currentResolutionsToGoogleResolutionsMap.size() - 1;
			}
			resolution = currentResolutionsToGoogleResolutionsMap.get(zoom);
		}
		else {
			resolution = facade.getMap().getResolution();
		}
		return resolution;
	}
	
	/**
	 * Obtener el Indice de la actualización entre la última actualización realizada para el array de resoluciones
	 * @return int indice actual
	 */
	private int getResolutionChangeIndex(String [] resolutionStyleUpdateList) {
		// Finds the index in a resolution list ordered from largest to smallest. -2 means no entry
		// was greater than or equal to the current resolution. A null list returns -2 as well, and
		// callers treat any negative result as "no change". Example with the list "100","50","25":
		// a current resolution of 60 gives 0, 50 gives 1, 10 gives -2 and then 2, and 200 gives -1
		// and then 0. Each entry must parse as a double, or NumberFormatException is thrown.
		int getResolutionListIndex = -2;
		double currentResolution = -1;
		// Estamos en el mapa normal?
		if (getAppInterface().getBaseLayer().equals(BaseLayer.NORMAL)) {
			currentResolution = getCurrentGoogleResolution();
		} else {
			// estamos en Google
			if (facade.getMap().getProjection().equals("EPSG:900913")) {
				currentResolution = facade.getMap().getResolution();
			} else {
				currentResolution = getCurrentGoogleResolution();
			}
		}
		
		// Indicar el nivel de zoom para el tamaño de los POI's
		if(resolutionStyleUpdateList!= null) {
			for (int counti = 0, leni = resolutionStyleUpdateList.length; counti < leni; counti++) {
				double configResolution = Double.parseDouble(resolutionStyleUpdateList[counti]);
				if(currentResolution > configResolution) {
					getResolutionListIndex = counti - 1;
					break;
				}
				else if(currentResolution == configResolution) {
					getResolutionListIndex = counti;
					break;
				}
			}
			// Se es mas pequeña o igual a la primera resolución se usa el tamaño de la primera
			if(getResolutionListIndex == -1) {
				getResolutionListIndex = 0;
			}
			// En el caso -2 se usa el último valor
			else if(getResolutionListIndex == -2) {
				getResolutionListIndex = resolutionStyleUpdateList.length - 1;
			}
		}
		
		return getResolutionListIndex;
	}
	
	/**
	 * Devuelve el id del Array de resoluciones 
	 * @param String layerName - nombre de la capa
	 * @return resId- el id del array de resoluciones
	 */
	private int getPointResolutionListResId(String layerName) {
		// The resolution list depends on the base layer, because Google scales differ from the
		// normal map's scales.
		int resId = R.array.map_point_resize_resolution_list;
		// Modos disponible (google+openstreet y mapa propio) definimos donde cargar el estilo 
		if(getAppInterface().getBaseLayer().equals(BaseLayer.NORMAL)) {
			resId = R.array.map_point_resize_resolution_list;
		}
		else {
			resId = R.array.map_point_resize_resolution_google_list;
		}
		return resId;
	}
	
	/**
	 * Devuelve el id del Array de tamaños según la resolucion existente 
	 * @param String layerName - nombre de la capa
	 * @return resId- el id del array de tamaño
	 */
	private int getPointResizeListResId(String layerName) {
		int resId = R.array.map_point_resize_size_list;
		// The user location layer has its own width list. Every other layer uses the point size
		// list.
		if (layerName != null && layerName.equals("userLocation")) {
			// Si somos la capa de localizacion
			resId = R.array.map_user_location_resize_width_list;
		}
		return resId;
	}
	
	/**
	 * Devuelve el id del Array de resoluciones 
	 * @param String layerName - nombre de la capa
	 * @return resId- el id del array de resoluciones
	 */
	private int getLineResolutionListResId(String layerName) {
		int resId = R.array.map_line_resize_resolution_list;
		// Modos disponible (google+openstreet y mapa propio) definimos donde cargar el estilo 
		if(getAppInterface().getBaseLayer().equals(BaseLayer.NORMAL)) {
			resId = R.array.map_line_resize_resolution_list;
		}
		else {
			resId = R.array.map_line_resize_resolution_google_list;
		}
		return resId;
	}
	
	/**
	 * Devuelve el id del Array de tamaños según la resolucion existente 
	 * @param String layerName - nombre de la capa
	 * @return resId- el id del array de tamaño
	 */
	private int getLineResizeListResId(String layerName) {
		return R.array.map_line_resize_size_list;
	}
	
	/**
	 * Devuelve el id del Array de tolerancia al click 
	 * @param String layerName - nombre de la capa
	 * @return resId- el id del array de tolerancia al click
	 */
	private int getTouchToleranceListResId(String layerName) {
		// -1 tells the style handler to skip touch tolerance for the user location layer.
		return (layerName != null && layerName.equals("userLocation")) ? 
			-1:
			R.array.map_point_touch_tolerance_list;
	}
	
	/**
	 * Devuel la factoría de iconos actualmente vigente
	 * @param String layerName
	 */
	private IconFactory getIconFactory(String layerName) {
		IconFactory iconFactory = null;
		if (layerName != null && layerName.equals("userLocation")) {
			// For the user location layer this requires that drawUser has already created
			// userLocation.
			iconFactory = userLocation.getIconFactory();
		}
		else {
			iconFactory = getAppInterface().getPoiIconFactory();
		}
		return iconFactory;
	}
	
	/**
	 * Devuelve el id de la propiedad de los features para obtener el tipo de feature
	 * @param String layerName
	 */
	private int getFeatureTypeNameProp(String layerName) {
		return R.string.constant_wmsclient_geoJSONStringType;
	}
	
	/**
	 * Devuelve si se debe actualizar las propiedades de seleccion (Bitmap) de los features
	 * @param String layerName
	 */
	private boolean getUpdateSelected(String layerName) {
		boolean updateSelected = true;
		
		return updateSelected;
	}
	
	/**
	 * Obtener los Tamaños de bitmap para un cambio de resolución/zoom 
	 * @param layer Capa vector
	 * @param index Indice donde actualizar la resolución
	 * @return [Width.Icono, Width.Icono_Secundario]
	 */
	private int [] getPointBitmapsWitdhForResolutionChange(Vector layer, int index) {
		int [] bitmapWidths = null;
		
		Context context = layer.getMap().getContext();
		
		if(index >= 0) {
			int [] widthList = MapUtils.dpi2pixel(context.getResources().getIntArray(getPointResizeListResId(layer.getName())), context);
			int [] secondaryWidthList = MapUtils.dpi2pixel(context.getResources().getIntArray(R.array.map_secondary_point_resize_size_list),context);
			// The secondary size array is expected to have an entry at every index that is valid
			// for the primary array.
			if(index < widthList.length) {
				bitmapWidths = new int[] {widthList[index],secondaryWidthList[index]};
			}
		}
		
		return bitmapWidths;
	}
	
	/**
	 * Actualizar el grosor de la linea del feature
	 * @param feature
	 * @param int index - Indice donde actualizar el tamaño
	 * @param int [] thicknessList - Lista de tamaños
	 * @param int [] selectedthicknessList - Lista de tamaños del estilo seleccionado
	 */
	private void updateFeatureSizeLine(Feature feature, int index, int [] thicknessList,int [] selectedthicknessList) {
		// An index outside the list leaves the styles unchanged. The selected-style list is
		// optional.
		if(thicknessList != null && index < thicknessList.length) {
			int len;
			int count;
			// Grosor de los estilos normales
			for (len = feature.getNumStyles(), count = 0; count < len; count++) {
				feature.getStyle(count).setStrokeWidth(thicknessList[index]);
			}
			
			// Grosor del estilo seleccionado
			if(selectedthicknessList != null && index < selectedthicknessList.length) {
				feature.getSelectedStyle().setStrokeWidth(selectedthicknessList[index]);
			}

		}
	}
	
	/**
	 * Actualizar la tolerancia al click
	 * @param feature
	 * @param int index - Indice donde actualizar el tamaño
	 * @param int [] touchToleranceList - Lista de tamaños
	 */
	public void updateTouchTolerancePoint(Feature feature, int index, int[] touchToleranceList) {
		// Callers pass a non-negative index. One past the end leaves the tolerance unchanged.
		if(touchToleranceList != null && index < touchToleranceList.length) {
			feature.setTouchingTolerance(touchToleranceList[index]);
		}
	}
	
	public boolean isDrawPointActivated() {
		return drawPointsControl != null ? drawPointsControl.isActivated() : false;
	}

	public Feature getDrawnFeature() {
		Feature feature = null;
		if(isDrawPointActivated() ) {
			// Only the first feature of the drawing layer is returned.
			Vector layer = drawPointsControl.getLayer();
			if(layer != null && layer.getNumFeatures() > 0) {
				feature = layer.getFeature(0);
			}
		}
		return feature;
	}

	// *****************************************************************************************************************************************
	// LISTENERS
	// *****************************************************************************************************************************************
	private ActionListener moveMapListener = new ActionListener() {
		@Override
		public boolean actionPerformed(Event ev) {
			Context context = facade.getMap().getContext();
			if (ev.getType().compareTo(context.getString(R.string.constant_wmsclient_eventMapDragging)) != 0	&&
				ev.getType().compareTo(context.getString(R.string.constant_wmsclient_eventMapGestureDragging)) != 0 &&
				ev.getType().compareTo(context.getString(R.string.constant_wmsclient_eventMapGestureZooming)) == 0) {
				// Sin acción asociada al movimiento del mapa
			}
			return false;
		}
	};
	
	Vector.StyleHandler mStyleHandler = new Vector.StyleHandler() {

		@Override
		public int checkPointStyleChangeForNewResolution(Vector layer) {
			int index = -1;
			
			if(layer != null) {
				Context context = layer.getMap().getContext();
				if(context != null) {
					String [] resolutionsList = context.getResources().getStringArray(getPointResolutionListResId(layer.getName()));
					index = getResolutionChangeIndex(resolutionsList);
					
					if(index >= 0) {
						int [] widthsList = MapUtils.dpi2pixel(context.getResources().getIntArray(getPointResizeListResId(layer.getName())), context);
						if(index < widthsList.length) {
							int sizeBackground = widthsList[index];
							Feature feature = null;
							for(int count = 0, len = layer.getNumFeatures(); count < len; count++) {
								if(layer.getFeature(count).getGeometry() != null && !layer.getFeature(count).getGeometry().isLineType()) {
									feature = layer.getFeature(count);
									break;
								}
							}
							// Si el primer punto ya tiene el tamaño deseado no hay cambio
							if(feature != null && feature.getUnselectedMarker() !=  null  && 
									feature.getUnselectedMarker().getGraphic() != null && 
									sizeBackground == feature.getUnselectedMarker().getGraphic().getWidth()) {
								
								index = -1;
							}
						}
						else {
							index = -1;
						}
					}
					else {
						index = -1;
					}
				}
			}
			
			return index;
		}

		@Override
		public int checkLineStyleChangeForNewResolution(Vector layer) {
			int index = -1;
			
			Context context = layer.getMap().getContext();
			if(context != null) {
				String layerName = layer.getName();
				// Obtener indice
				String [] resolutionsList = context.getResources().getStringArray(getLineResolutionListResId(layerName));
				index = getResolutionChangeIndex(resolutionsList);
	
				if(index >= 0) {
					int [] widthsList = MapUtils.dpi2pixel(context.getResources().getIntArray(getLineResizeListResId(layerName)),context.getApplicationContext());
					if(index < widthsList.length) {
						int sizeBackground = widthsList[index];
						float strokeWidth = 0f;
						
						Feature featureTest = null;
						int count,len;
						for (len = layer.getNumFeatures(), count = 0; count < len; count++) {
							if(layer.getFeature(count).getGeometry() != null && 
							  (layer.getFeature(count).getGeometry().isLineType() || layer.getFeature(count).getGeometry().getType().compareTo("Polygon") == 0)) {
								featureTest = layer.getFeature(count);
								strokeWidth = featureTest.getSelectedStyle().getStrokeWidth();
								break;
							}
						}
						
						// Only the first line or polygon feature is sampled, and its
						// selected-style stroke width is compared with the target width.
						if(featureTest != null && sizeBackground == strokeWidth) {
							index = -1;
						}
					}
					else {
						index = -1;
					}
				}
				else {
					index = -1;
				}
			}
			
			return index;
		}

		@Override
		public void changeStyleForNewResolution(Vector layer, int pointStyleIndex,	int lineStyleIndex) {
			// Nothing happens unless at least one of the two indices is non-negative. Both check
			// methods return -1 when no change is needed.
			if (layer != null && (pointStyleIndex >= 0 || lineStyleIndex >= 0)) {
				int [] pointResizeSize = getPointBitmapsWitdhForResolutionChange(layer, pointStyleIndex);
				// Actualizar los puntos
				boolean  updatePoints = pointResizeSize != null && pointResizeSize.length >= 2;
				// Actualizar las lineas
				boolean updateLines = lineStyleIndex >= 0;
				
				if (updatePoints || updateLines) {
					HashMap<Integer, Marker> repositoryMarkers = new HashMap<Integer, Marker>();
					Context context = layer.getMap().getContext();
					
					String getFeatureTypeNameString = null;
					int getFeatureTypePropResourceId = getFeatureTypeNameProp(layer.getName());	
					if(getFeatureTypePropResourceId != -1) {
						getFeatureTypeNameString = context.getString(getFeatureTypePropResourceId);	
					}
					
					String layerName = layer.getName();
					boolean updateSelected = getUpdateSelected(layerName);
					
					
					Integer pointSizeBackground = null;
					Integer pointSizeSecondaryBackground = null;
					if(updatePoints){
						pointSizeBackground = pointResizeSize[0];
						pointSizeSecondaryBackground = pointResizeSize[1];
					}
					
					IconFactory iconFactory = getIconFactory(layerName);
					String iconImageUrlProp = context.getResources().getString(R.string.constant_json_icon_url_attribute_name);

					// Lista de Bitmaps para reciclar
					List<Bitmap> bitmaps2recycle = new ArrayList<Bitmap>();
					
					// ACtualizar todos los features
					for(int count = 0, len = layer.getNumFeatures(); count < len; count++) {
						try {
							final Feature feature = layer.getFeature(count);
							// Gestión Linea.
							if(feature.getGeometry() != null && 
								  (feature.getGeometry().isLineType() || feature.getGeometry().getType().compareTo("Polygon") == 0)) {
								if(updateLines) {
									// Normal and selected styles both take their width from the
									// same size list.
									updateFeatureSizeLine(feature,
											lineStyleIndex, 
											MapUtils.dpi2pixel(context.getResources().getIntArray(getLineResizeListResId(layerName)),context.getApplicationContext()), 
											MapUtils.dpi2pixel(context.getResources().getIntArray(getLineResizeListResId(layerName)),context.getApplicationContext()));
								}
								continue;
							}
							
							// Gestion Punto
							if(updatePoints && iconFactory != null) {
								int iconUnselected = -1;
								Marker iconUnselectedBitmap = null;

								String type = null;
								String test = null;
								// Si esta configurado el tipo de feature se usa, si no cogerá el Icono por defecto
								if(getFeatureTypeNameString != null) {
									Object typeAux = feature.getAttributeValue(getFeatureTypeNameString);
									if (typeAux != null) {
										type = typeAux.toString();
									}
								}
								
								Integer sizeBackground = pointSizeBackground;

								// Punto secundario.
								test = facade.getMap().getContext().getString(R.string.constant_secondary_point_feature_type);
								// Features of the secondary point type use the secondary width
								// instead of the main one.
								if(type != null && type.compareTo(test) == 0) {
									sizeBackground = pointSizeSecondaryBackground;
								}
								
								// Indicar el tamaño final deseado
								final Integer finalSize = sizeBackground;
								
								iconUnselected = iconFactory.getIcon(type, false);
								// Obtener el bitmap almacenado
								if (repositoryMarkers.containsKey(iconUnselected)) {
									iconUnselectedBitmap = repositoryMarkers.get(iconUnselected);
								}
								// No existe entonces lo creamos
								else{
									// Obtenemos el marcador desde el cache de la aplicación
									Bitmap unselectedBitmap = getAppInterface().getBitmap(iconUnselected);
									// La imagen del cache está autoreciclada o no existe
									if(unselectedBitmap != null && unselectedBitmap.isRecycled() ||
									   unselectedBitmap == null){
										
										String unselectedIconUrl = (String)feature.getAttributeValue(iconImageUrlProp);
										// Obtener bitmap de la URL remota
										if(unselectedIconUrl != null){
											unselectedBitmap = ImageLoader.getInstance().loadImageSync(unselectedIconUrl);
										}
										// Bitmap de recursos
										else {
											unselectedBitmap = BitmapFactory.decodeResource(context.getResources(), iconUnselected);
											// Almacenar el marcador
											getAppInterface().storeBitmap(iconUnselected, unselectedBitmap);
										}
									}

									// The feature is skipped and keeps whatever icon it had
									// before.
									if(unselectedBitmap == null || unselectedBitmap.isRecycled()){continue;	}
									iconUnselectedBitmap = new Marker(unselectedBitmap);
									
									// Actualizar el tamaño si es diferente de null.
									boolean resizeImage = false;
									int width = iconUnselectedBitmap.getGraphic().getWidth();
									// A difference of up to 1 pixel is tolerated so rounding from
									// dpi2pixel does not rescale every pass. For example, a width
									// of 48 against a target of 49 is kept, while 50 is rescaled.
									if (Math.abs(finalSize - width) > 1) {
										resizeImage = true;
									}
									
									// Si hay cambio de tamaño entonces hacerlo
									if(resizeImage) {
										try {
											Bitmap tmpBitmap = null;
											int height = iconUnselectedBitmap.getGraphic().getHeight();
											// Square icons take the target size on both sides.
											// Other icons keep their aspect ratio: width 40,
											// height 60 and target 20 give alpha 0.5 and height
											// 30.
											if (height == width) {
												height = finalSize;
											} else {
												float alpha = (float) finalSize / width;
												height = (int) (height * (alpha));
											}
											// Crear el bitmap escalado
											tmpBitmap = Bitmap.createScaledBitmap(iconUnselectedBitmap.getGraphic(), finalSize, height, true);
											if(tmpBitmap == null){continue;}
											if(tmpBitmap.isRecycled()){continue;}
											// If scaling returns the source bitmap itself, the
											// feature is skipped. This keeps that bitmap out of
											// the recycle list.
											if(tmpBitmap.equals(iconUnselectedBitmap.getGraphic())) {continue;}
											// Cacheamos el binario para borrarlo despues
											Bitmap bitmapToRecycle = iconUnselectedBitmap.getGraphic();
											if(!bitmaps2recycle.contains(bitmapToRecycle)) {
												bitmaps2recycle.add(bitmapToRecycle);
											}
											iconUnselectedBitmap.setBitmap(tmpBitmap, false);
										} catch (Exception ex) {
											ex.printStackTrace();
											continue;
										}
									}
									
									// Obtener la posicion del marker (si viene configurado por feature)
									String markerPosition = iconFactory.getIconPosition(type, false);
									if(markerPosition == null) {
										markerPosition = mDefaultIconPosition;
									}
									iconUnselectedBitmap.setMarkerPosition(markerPosition);
									
									// Hemos añadido un icono nuevo, lo guardamos para reutilizarlo
									repositoryMarkers.put(iconUnselected, iconUnselectedBitmap);
								}

								// Asignar los marcadores al feature
								// Icono sin selección
								feature.setIconImage(iconUnselectedBitmap);
								
								// Solo si hay que actualizar la seleccion
								if(updateSelected) {

									// Icono seleccionado
									iconUnselected = iconFactory.getIcon(type, true);
									
									// Obtenemos el marcador desde el cache de la aplicación
									Bitmap unselectedBitmap = getAppInterface().getBitmap(iconUnselected);
									// La imagen del cache está autoreciclada o no existe
									if(unselectedBitmap != null && unselectedBitmap.isRecycled() ||
									   unselectedBitmap == null){
										// Bitmap de recursos
										unselectedBitmap = BitmapFactory.decodeResource(context.getResources(), iconUnselected);
										// Almacenar el marcador
										getAppInterface().storeBitmap(iconUnselected, unselectedBitmap);
									}
									
									if(unselectedBitmap == null || unselectedBitmap.isRecycled()){continue;	}
									iconUnselectedBitmap = new Marker(unselectedBitmap);
									
									// Actualizar el tamaño si es diferente de null.
									boolean resizeSelectedImage = false;
									int width = iconUnselectedBitmap.getGraphic().getWidth();
									if (Math.abs(finalSize - width) > 1) {
										resizeSelectedImage = true;
									}
									
									// Si hay cambio de tamaño entonces hacerlo
									if(resizeSelectedImage) {
										try {
											Bitmap tmpBitmap = null;
											int height = iconUnselectedBitmap.getGraphic().getHeight();
											if (height == width) {
												height = finalSize;
											} else {
												float alpha = (float) finalSize / width;
												height = (int) (height * (alpha));
											}
											
											// Crear el bitmap escalado
											tmpBitmap = Bitmap.createScaledBitmap(iconUnselectedBitmap.getGraphic(), finalSize, height, true);
											if(tmpBitmap == null){continue;}
											if(tmpBitmap.isRecycled()){continue;}
											if(tmpBitmap.equals(iconUnselectedBitmap.getGraphic())) {continue;}
											// Cacheamos el binario para borrarlo despues
											Bitmap bitmapToRecycle = iconUnselectedBitmap.getGraphic();
											if(!bitmaps2recycle.contains(bitmapToRecycle)) {
												bitmaps2recycle.add(bitmapToRecycle);
											}
											// Asignar el nuevo bitmap
											iconUnselectedBitmap.setBitmap(tmpBitmap, false);
										} catch (Exception ex) {
											ex.printStackTrace();
											continue;
										}
									}
									
									// Obtener la posicion del marker (si viene configurado por feature)
									String selectedMarkerPosition = iconFactory.getIconPosition(type, true);
									if(selectedMarkerPosition == null) {
										selectedMarkerPosition = mDefaultSelectedIconPosition;
									}
									iconUnselectedBitmap.setMarkerPosition(selectedMarkerPosition);
									
									// Icono seleccionado
									feature.setSelectedIconImage(iconUnselectedBitmap);
								}
							}
							else {
								continue;
							}
							
							// The user location layer gets -1 from getTouchToleranceListResId, so
							// its touch tolerance is never changed here.
							if(getTouchToleranceListResId(layerName) > -1) {
								updateTouchTolerancePoint(feature, 
										pointStyleIndex, 
										MapUtils.dpi2pixel(context.getResources().getIntArray(getTouchToleranceListResId(layerName)), context));
							}
								
							if(feature.isSelected() && feature.getMapTip() != null) {
								feature.updateMaptip();
							}
		
							// The activity is told about every feature whose point style was
							// updated. Line and polygon features never get here because of the
							// earlier continue.
							getAppInterface().getMapActivityReference().onFeatureResized(feature);
							
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							System.gc();
						}				
					}
					
					// Reciclar los Bitmaps recursos
					if(!bitmaps2recycle.isEmpty()) {
						for(Bitmap bitmap : bitmaps2recycle) {
							bitmap.recycle();
						}
						bitmaps2recycle.clear();
					}
				}
			}
			
		}
	};
	
	/**
	 * After this call the instance must not be used again, because facade, appInterface and the
	 * collections are null.
	 */
	public void destroy() {
		
		// Destruir tareas pendientes
		destroyPendingTasks();
		
		mDestroyed = true;
		facade = null;
		appInterface = null;
		
		if(userLocation != null) {
			userLocation.destroy();
		}
		userLocation = null;
		normalViewSelector = null;
		googleViewSelector = null;
		pointsLayerName = null;
				
		if(currentResolutionsToGoogleResolutionsMap != null) {
			currentResolutionsToGoogleResolutionsMap.clear();
		}
		currentResolutionsToGoogleResolutionsMap = null;
		
		if(pointEditedRegistry != null) {
			pointEditedRegistry.clear();
		}
		pointEditedRegistry = null;
		pointsLayer = null;
		totalVectorDataExtent = null;
		
		if(vectorDataExtent != null) {
			vectorDataExtent.clear();
		}
		vectorDataExtent = null;
		vectorLayersLoaded = null;
		
		if(avaliableVectorLayers != null) {
			avaliableVectorLayers.clear();
		}
		avaliableVectorLayers = null;
		drawPointsControl = null;
		mVectorStrategy = null;
		moveMapListener = null;
		mDefaultIconPosition = null;
		mDefaultSelectedIconPosition = null;
	}
}
