package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Style;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.WMSLayer;
import com.android.gsl_map_lib.tile.ResizeTransitionWMSTile;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;

/**
 * WMS GetMap layer over a grid of tiles. Request parameters live in two parallel lists where name
 * i pairs with value i, and the layer listens to every tile it creates for tileloaded.
 */
public class WMS extends Grid implements ActionListener
{
	/** Nombre por defecto */
	protected String _name = "OGC:WMS";
	/** Versi\uffdcn por defecto del wms 1.1.0 */
	private String _version = "1.1.0";
	/** AR de parametros request */
	private ArrayList<String> _requestParamNames = new ArrayList<String>();
	/** AR de valores de parametros request */
	private ArrayList<String> _requestParamValues = new ArrayList<String>();
	/** AR de capas que contiene el wms */
	private ArrayList<WMSLayer> _layers = new ArrayList<WMSLayer>();
	/** Establece si se permite refrescar la capa */
	private boolean _letRefreshing = true;
	/** Imagen por defecto usada como tile */
	protected Bitmap _defaultTileImage = null;
	/** Esta cargando tiles */
	private boolean _loadingTiles = false;
	
	/**
	 * True removes the map's pending layer requests at the first loaded tile; false waits until
	 * all tiles have loaded.
	 */
	private boolean _removeRequestOnFirstTile = true;
	
	/** Url del wms */
	protected String _url;
	
	/** Constructor
	 * Obtiene la petici\uffdcn de la capa
	 * @param url 
	 */
	public WMS(String name, String url)
	{
		super(name);
		
		_url = url;			
		
		_initDefaultRequestParams();
		
		init();
	}
	
	/** Constructor
	 * Obtiene la petici\uffdcn de la capa
	 * @param url 
	 * @param reqParamNameList Otros posibles par\uffdcmetros de la petici\uffdcn
	 * @param reqParamNameValueList Valores de los posibles par\uffdcmetros de la petici\uffdcn
	 */
	public WMS(String name, String url, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValueList)
	{
		super(name);
		
		_url = url;
		
		String reqParamValue;
		// The value list must be at least as long as the name list; null values are skipped. These
		// constructors set no defaults, so VERSION must be supplied or set through setVersion
		// before compareVersion reads it.
		for(int i=0;i < reqParamNameList.size();i++)
		{
			reqParamValue = reqParamNameValueList.get(i);
			if(reqParamValue != null)
			{
				setRequestParam(reqParamNameList.get(i), reqParamValue);
			}
		}
		
		init();
	}
	
	/** Constructor
	 * Obtiene la petici\uffdcn de la capa
	 * @param url 
	 * @param isSingleTile True - es la imagen completa
	 * 					   False - usar\uffdca tiles 
	 */
	public WMS(String name, String url, boolean isSingleTile)
	{
		super(name, isSingleTile);
		
		_url = url;
		
		_initDefaultRequestParams();
		
		init();
	}
	
	/** Constructor
	 * Obtiene la petici\uffdcn de la capa
	 * @param url 
	 * @param isSingleTile True - es la imagen completa
	 * 					   False - usar\uffdca tiles 
	 */
	public WMS(String name, String url, boolean isSingleTile, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValueList)
	{
		super(name, isSingleTile);
		
		_url = url;
		
		String reqParamValue;
		for(int i=0;i < reqParamNameList.size();i++)
		{
			reqParamValue = reqParamNameValueList.get(i);
			if(reqParamValue != null)
			{
				setRequestParam(reqParamNameList.get(i), reqParamValue);
			}
		}
		
		init();
	}
	
	/** Inicializar **/
	public void init()
	{
		setType("WMS");
	}
	
	/** Refrescar **/
	@Override
	public void refresh()
	{
		if(_letRefreshing)
		{
			// Rebuilt on every refresh so the request follows layers added or removed since.
			setRequestParam("LAYERS", getLayersNames());		
			setRequestParam("STYLES", getLayersStyles());
			
			super.refresh();
		}
	}
	
	/** Establece el parametro indicado **/
	public void setRequestParam(String name, String value)
	{
		// An existing name keeps its position and only its value changes; new names append, and
		// list order is the order in the URL.
		int index = _requestParamNames.indexOf(name);
		if(index >= 0)
		{
			_requestParamValues.set(index, value);
		}
		else
		{
			_requestParamNames.add(name);
			_requestParamValues.add(value);
		}
	}
	
	/** Obtiene el nombre de los parametros indicado por el index **/
	public String getRequestParamName(int index)
	{
		return _requestParamNames.get(index);
	}
	
	/** Obtiene el valor de los parametros indicado por el name **/
	public String getRequestParamValue(String name)
	{
		int index = _requestParamNames.indexOf(name);
		
		return (index >= 0 ? _requestParamValues.get(index) : null);
	}
	
	private void _initDefaultRequestParams()
	{
		setRequestParam("TRANSPARENT", "true");
		
		setRequestParam("VERSION", _version);
		
		setRequestParam("BGCOLOR", "0xFFFFFF");
		
		setRequestParam("SERVICE", "WMS");
		
		setRequestParam("REQUEST", "GetMap");
		
		// Values are stored already percent-encoded because getRequest joins them into the URL as
		// they are.
		setRequestParam("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
		
		setRequestParam("FORMAT", "image%2Fpng");
	}
	
	/** Obtiene la petici\uffdcn **/
	public String getRequest(int width, int height, Extent extent)
	{
		// Appends with & when the URL already carries a query.
		String request = _url + (_url.contains("?") ? "&" : "?");
		
		String paramName;
		String paramValue;
		for(int i=0;i < _requestParamNames.size();i++)
		{
			paramName = getRequestParamName(i);
			paramValue = getRequestParamValue(paramName);
			
			// Parameters with an empty name are left out.
			if(paramName != null && paramName.compareTo("") != 0)
			{
				// Se ponen los equivalentes a los paramName y paramValue
				request += paramName + "=" + paramValue + "&";				
			}
		}
		
		// Se calcula la proyecci\uffdcn
		if(this.getProjection().compareTo(extent.getProjection()) != 0)
		{
			// Converts the caller's Extent in place.
			extent.changeProjection(this.getProjection());
		}
		
		// Se calcula el extent de la petici\uffdcn
		if(isLatLon())
		{
			// WMS 1.3.0 with a geographic CRS uses latitude-first axis order, so the box reads
			// minY, minX, maxY, maxX.
			request += "BBOX=" + extent.getMinY() + "," + extent.getMinX() + "," + extent.getMaxY() + "," + extent.getMaxX() + "&";
		}
		else
		{
			request += "BBOX=" + extent.getMinX() + "," + extent.getMinY() + "," + extent.getMaxX() + "," + extent.getMaxY() + "&";
		}
		
		// 0 or -1 means this layer's version is 1.3.0 or newer, which names the CRS; older
		// versions use SRS. Example: 1.1.0 gives 1, so SRS.
		if (compareVersion("1.3.0") <= 0)
		{			
			request += "CRS=" + getProjection() + "&";
		}
		else
		{
			request += "SRS=" + getProjection() + "&";
		}
		
		// Resto de par\uffdcmetros
		request += "WIDTH=" + width + "&";
		
		request += "HEIGHT=" + height;
					
		return request;
	}
	
	/** Obtiene la url **/
	public String getUrl()
	{
		return _url;
	}
	
	/** Obtiene la versi\uffdcn **/
	public String getVersion()
	{
		return _version;
	}
	
	/** Establece la versi\uffdcn **/
	public void setVersion(String value)
	{
		_version = value;
		
		setRequestParam("VERSION", _version);
	}
	
	/** Devuelve un nuevo tile **/
	public WMSTile createTile(int width, int height, Pixel pixel)
	{
		WMSTile tile;
		
		if (_transitionEffect != null && _transitionEffect.compareTo("resize") == 0) 
		{
			tile = new ResizeTransitionWMSTile(width, height, pixel, this);
		}
		else 
		{
			tile = new WMSTile(width, height, pixel, this);
		}
		
		// Registering on every tile is what delivers tileloaded to actionPerformed.
		tile.getEvents().register(this, "tileloaded");
		
		return tile;
	}
	
	/**  Devuelve true si es una proyecci\uffdcn geogr\uffdcfica **/
	public boolean isGeographicalProjection()
	{
		return (this.getProjection().compareTo("EPSG:4258") == 0 || this.getProjection().compareTo("EPSG:4326") == 0 || this.getProjection().compareTo("EPSG:4230") == 0);
	}
	
	/** Compara la version indicada con la de la capa
	 * @return -1 si la version de la capa es superior a la indicada
	 * 			0 si es la misma
	 * 			1 si la version de la capa es inferior a la indicada
	 **/
	public int compareVersion(String version)
	{
		// Both versions need three dot-separated integers; "1.3" throws
		// ArrayIndexOutOfBoundsException, non-digits NumberFormatException. The sign runs opposite
		// to compareTo: -1 when the layer's version is higher.
		int result = -1;
		
		//Obtener los numeros de la versi\uffdcn propia
		String[] numbersA = getRequestParamValue("VERSION").split("\\.");
		int fstNumberA = Integer.parseInt(numbersA[0]);
		int sndNumberA = Integer.parseInt(numbersA[1]);
		int trdNumberA = Integer.parseInt(numbersA[2]);
		
		//Obtener los numeros de la otra versi\uffdcn
		String[] numbersB = version.split("\\.");
		int fstNumberB = Integer.parseInt(numbersB[0]);
		int sndNumberB = Integer.parseInt(numbersB[1]);
		int trdNumberB = Integer.parseInt(numbersB[2]);
		
		// Comparar la primera cifra de la version
		if (fstNumberA > fstNumberB)
		{
			result = -1;
		}
		else if (fstNumberA < fstNumberB)
		{
			result = 1;
		}
		else
		{
			//- Comparar la segunda cifra de la version
			if (sndNumberA > sndNumberB)
			{
				result = -1;
			}
			else if (sndNumberA < sndNumberB)
			{
				result = 1;
			}
			else
			{
				//- Comparar la tercera cifra de la version
				if (trdNumberA > trdNumberB)
				{
					result = -1;
				}
				else if (trdNumberA < trdNumberB)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			}
		}
		
		return result;
	}
	
	/**  Devuelve true si las coordenadas van con Lat/Lon **/
	public boolean isLatLon()
	{
		return (compareVersion("1.3.0") > 0 ? false : isGeographicalProjection());
	}
	
	public void changeProjection(String value)
	{		
		super.changeProjection(value);
	}
	
	/** Obtiene el numero de capas **/
	public int getNumLayers()
	{
		return _layers.size();
	}
	
	/** Obtiene la capa indicada por el index **/
	public WMSLayer getLayer(int index)
	{
		return _layers.get(index);
	}
	
	/** A\uffdcade la capa especificada **/
	public int addLayer(WMSLayer layer)
	{
		return addLayer(layer, true);
	}
	
	/** A\uffdcade la capa especificada **/
	public int addLayer(WMSLayer layer, boolean updateView)
	{
		_layers.add(layer);
		
		layer.setService(this);
		
		refresh();
		
		if(updateView)
		{
			if(_map != null)
			{
				_map.refreshMap();
			}
		}
		
		return _layers.size()-1;
	}
	
	/** Elimina la capa indicada **/
	public boolean removeLayer(WMSLayer layer)
	{
		boolean result;
		
		int index = _layers.indexOf(layer);
		if(index >= 0)
		{
			_layers.remove(index);
			
			if(_map != null)
			{
				_map.refreshMap();
			}
			
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/** Obtiene los nombres de las capas **/
	public String getLayersNames()
	{
		String names = "";
		
		String namesAux;
		for(int i=0;i < _layers.size();i++)
		{
			namesAux = _layers.get(i).getNamesString();
			
			if(namesAux != null)
			{
				if(names.compareTo("") != 0)
				{
					names += ",";
				}
					
				names += namesAux;
			}
		}
		
		return names;
	}
	
	/** Obtiene los estilos de las capas **/
	public String getLayersStyles()
	{
		String styles = "";
		
		String stylesAux;
		for(int i=0;i < _layers.size();i++)
		{
			stylesAux = _layers.get(i).getStylesString();
			
			if(stylesAux != null)
			{
				if(styles.compareTo("") != 0)
				{
					styles += ",";
				}
					
				styles += stylesAux;
			}
		}
		
		return styles;
	}
	
	/** Establece las capas indicadas **/
	public void setLayers(String layerNames, String layerStyles)
	{
		// Each removal refreshes the map.
		while(getNumLayers() > 0)
		{
			removeLayer(getLayer(0));
		}
		
		String[] names = layerNames.split(",");
		String[] styles = null;
		
		ArrayList<Style> styleList = new ArrayList<Style>();
		
		if(layerStyles != null)
		{
			styles = layerStyles.split(",");
		}
		
		// Styles pair with names by index; names past the last style get a layer without one.
		for(int i=0;i < names.length;i++)
		{
			if(styles != null && i < styles.length)
			{
				// Each layer keeps its own list.
				styleList = new ArrayList<Style>();
				styleList.add(new Style(styles[i]));
				
				addLayer(new WMSLayer(names[i], names[i], styleList));
			}
			else
			{
				addLayer(new WMSLayer(names[i]));
			}
		}
	}
	
	/** Detiene las peticiones pendientes **/
	public void stopRequests()
	{
		// Every tile in the matrix must be a WMSTile for this cast.
		int l = _tileMatrix.size();
		for (int i=0; i < l; i++) 
		{
			ArrayList<Tile> column = _tileMatrix.get(i);
			int m = column.size();
			for (int j=0; j < m; j++) 
			{
				((WMSTile)column.get(j)).stopRequest();
			}
		}
	}
	
	/** Carga matriz de tiles **/
	public void initTileMatrix()
	{
		//Establecer el extent
		setExtent(getMap().getExtent());		
				
		_events.trigger(new Event("beforetilematrixload"));
		
		// work out mininum number of rows and columns; this is the number of
		// tiles up to and including the one originTile, plus the buffer

		int margin = (_buffer + 1) * 2;
		
		// Obtener el numero de tiles que hagan falta
		int minRows = (int)Math.ceil(getMap().getHeight() / _tileHeight) + margin;
		// Columns and rows are at least the view size in tiles plus (buffer + 1) * 2 spare.
		int minCols = (int)Math.ceil(getMap().getWidth() / _tileWidth) + margin;
		
		//Obtener el extent maximo
		Extent extent = _maxExtent;		
		Extent bounds = getExtent();
		
		double resolution = getMap().getResolution();
		double tilelon = resolution * _tileWidth;
		double tilelat = resolution * _tileHeight;
		
		//Obtener el offset de la X
		double offsetlon = bounds.getMinX() - extent.getMinX();
		
		//Obtener la columna de tile (pensar que puede ser un valor decimal)
		double tilecol = Math.floor(offsetlon / tilelon) - _buffer;
		// Indica que porcentaje de la columna es visible
		double tilecolremain = (offsetlon / tilelon) - tilecol;
		// Example: offset 1000 with tiles 256 wide at resolution 1 and buffer 1 gives tilecol 3 -
		// 1 = 2 and remainder 1.906, so the first column starts 488 pixels left of the view.
		double tileoffsetx = -tilecolremain * _tileWidth;
		double tileoffsetlon = extent.getMinX() + tilecol * tilelon;
		
		//Obtener el offset de la Y
		double offsetlat = bounds.getMaxY() - (extent.getMinY() + tilelat);
		
		//Obtener la fila de tile (pensar que puede ser un valor decimal)
		double tilerow = Math.ceil(offsetlat / tilelat) + _buffer;
		// Indica que porcentaje de la fila es visible
		double tilerowremain = tilerow - offsetlat / tilelat;
		double tileoffsety = -tilerowremain * _tileHeight;
		// Lower edge of the top row; tileBounds spans up from it by tilelat, so that row's top
		// lies at least buffer rows above the view.
		double tileoffsetlat = extent.getMinY() + tilerow * tilelat;

		
		int startY = (int)tileoffsety;
		double startLat = tileoffsetlat;

		int colidx = 0;
		int rowidx;
		
		do
		{
			ArrayList<Tile> col;
			if (colidx < _tileMatrix.size())
			{
				// An existing column is taken out and put back at the same index, so it is reused,
				// and a null slot gets a new list.
				col = _tileMatrix.remove(colidx);
				
				if (col == null) {
					col = new ArrayList<Tile>();
				}
			}
			else {
				col = new ArrayList<Tile>();
			}
			_tileMatrix.add(colidx, col);

			rowidx = 0;

			tileoffsetlat = startLat;
			tileoffsety = startY;			
			
			do
			{				
				Extent tileBounds = new Extent(new Double(tileoffsetlon).doubleValue(),
																new Double(tileoffsetlat).doubleValue(),
																new Double(tileoffsetlon + tilelon).doubleValue(),
																new Double(tileoffsetlat + tilelat).doubleValue(),
																this.getProjection());			
				Pixel px = new Pixel((int)(tileoffsetx), (int)tileoffsety);
				
				// Missing tiles are added; existing ones are reused and only moved.
				if (rowidx >= col.size() || col.get(rowidx) == null)
				{
					addTile(colidx, rowidx);
				}
				
				Tile tile = getTile(colidx, rowidx);
				tile.setColIndex(colidx);
				tile.setRowIndex(rowidx);

				// Solo se borran los tiles cuando no se haga la transicion de resize
				if ((_transitionEffect == null || _transitionEffect.compareTo("resize") != 0) && getClearOnRefresh())
				{
					tile.clear();
				}
				
				tile.moveTo(tileBounds, px);

				tileoffsetlat -= tilelat;
				tileoffsety += _tileHeight;

				rowidx++;
			}
			while ((tileoffsetlat + tilelat >= bounds.getMinY() - _buffer * tilelat) || rowidx < minRows);

			tileoffsetlon += tilelon;
			tileoffsetx += _tileWidth;

			colidx++;
		}
		while ((tileoffsetlon <= bounds.getMaxX() + _buffer * tilelon) || colidx < minCols);

		// rowidx holds that shared row count, so the trim is the same for every column.
		removeExcessTiles(colidx, rowidx);		
		
		spiralTileLoad();
	}
	
	/** Obtiene la imagen por defecto de los tiles **/
	public Bitmap getDefaultTileImage()
	{
		return _defaultTileImage;
	}
	
	/** Establece la imagen por defecto de los tiles **/
	public void setDefaultTileImage(Bitmap image)
	{
		_defaultTileImage = image;
	}
	
	/** Evento
	 * Gestiona la carga de los tiles de la capa
	 */
	@Override
	public boolean actionPerformed(Event e)
	{
		if (e.getType().compareTo("tileloaded") == 0)
		{
			// layerloaded fires for each loaded tile; alltilesloaded only once isLoaded reports
			// every tile done.
			_events.trigger(new Event("layerloaded", this));
			
			if(_removeRequestOnFirstTile && getMap() != null)
			{
				getMap().removePendingLayerRequests();
			}
			
			if (isLoaded()) 
			{
				if(!_removeRequestOnFirstTile && getMap() != null)
				{
					getMap().removePendingLayerRequests();
				}
				
				_events.trigger(new Event("alltilesloaded", this));
				
				if(getMap() != null)
				{
					getMap().getEvents().trigger(new Event("alltilesloaded"));
				}
				
				setLoadingTiles(false);
			}
		}
		
		return false;
	}
	

	/**
	 * Devuelve true si la capa esta cargando tiles
	 * */
	public boolean isLoadingTiles()
	{
		return _loadingTiles;
	}
	
	/**
	 * Establecer el estado de carga de tiles
	 * */
	public void setLoadingTiles(boolean on)
	{
		_loadingTiles = on;
	}
}
