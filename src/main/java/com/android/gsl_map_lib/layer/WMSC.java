package com.android.gsl_map_lib.layer;

import android.os.Environment;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;

import iaaa.TileCache.services.TileService;
import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileMatrixInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.WMS.WMSTileFetcher;
import iaaa.TileCache.tileServer.cache.CacheTileFetcher;
import iaaa.TileCache.tileServer.cache.SDCard.SDCardTileStoreWMTS;
import iaaa.TileCache.tileServer.cache.TileStore;
import iaaa.TileCache.tileServer.cache.assets.AssetsTileStoreWMTS;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class representing a tiled image layer which uses configured TileSets to set
 * its associated options, like extent, projection, resolutions and image format.
 * @api
 * @see WMS
 */
public class WMSC extends WMS{

	/**
	 * Tile sets in insertion order; _selectedTileSet is an index into this list.
	 */
	private ArrayList<TileSet> _tileSetList = new ArrayList<TileSet>();
	/**
	 * -1 means no tile set is selected, so getSelectedTileSet returns null and
	 * applySelectedTileSet does nothing.
	 */
	private int _selectedTileSet = -1;
	/**
	 * Requester type: 0 = no offline provider, 1 = offline WMTS from assets,
	 * 2 = offline WMTS from sdcard, 3 = online WMS, 4 = sdcard first, then online WMS.
	 */
	protected int _requesterType = 0;

	/**
	 * Tile map matrix information
	 */
	private String _tileMatrixSetInfoIdentifier = null;
	private String _tileMatrixSetInfoTitle = null;
	private String _tileMatrixSetInfoStyle = "default";
	private String _tileMatrixSetInfoCRS = "EPSG:4326";

	/**
	 *  Path to the root of the offline tiles (inside assets or sdcard).
	 */
	public String _path = "tiles";

	/**
	 * Constructor
	 * @param name	Name for the layer
	 * @param url	Service URL
	 */
	public WMSC(String name, String url) {
		super(name, url);
		init();
	}

	/**
	 * Constructor
	 * @param name			Name for the layer
	 * @param url			Service URL
	 * @param requesterType	Requester type
	 */
	public WMSC(String name, String url, int requesterType){
		super(name,url);
		// Stored before init(). The provider for this type is only started later, when the layer
		// is given a map.
		_requesterType = requesterType;
		init();
	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param reqParamNameList	String ArrayList with parameter names
	 * @param reqParamNameValue	String ArrayList with parameter values
	 */
	public WMSC(String name, String url, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValue) {
		super(name, url, reqParamNameList, reqParamNameValue);
		init();
	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param reqParamNameList	String ArrayList with parameter names
	 * @param reqParamNameValue	String ArrayList with parameter values
	 * @param requesterType		Requester Type
	 */
	public WMSC(String name, String url, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValue, int requesterType) {
		super(name, url, reqParamNameList, reqParamNameValue);
		_requesterType = requesterType;
		init();
	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param isSingleTile		Use Single Tile
	 */
	public WMSC(String name, String url, boolean isSingleTile) {
		super(name, url, isSingleTile);
		init();

	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param isSingleTile		Use Single Tile
	 * @param requesterType		Requester Type
	 */
	public WMSC(String name, String url, boolean isSingleTile, int requesterType) {
		super(name, url, isSingleTile);
		_requesterType = requesterType;
		init();
	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param isSingleTile		Use Single Tile
	 * @param reqParamNameList	String ArrayList with parameter names
	 * @param reqParamNameValue	String ArrayList with parameter values
	 */
	public WMSC(String name, String url, boolean isSingleTile, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValue) {
		super(name, url, isSingleTile, reqParamNameList, reqParamNameValue);
		init();
	}

	/**
	 * Constructor
	 * @param name				Name for the layer
	 * @param url				Service URL
	 * @param isSingleTile		Use Single Tile
	 * @param reqParamNameList	String ArrayList with parameter names
	 * @param reqParamNameValue	String ArrayList with parameter values
	 * @param requesterType		Requester Type
	 */
	public WMSC(String name, String url, boolean isSingleTile, ArrayList<String> reqParamNameList, ArrayList<String> reqParamNameValue, int requesterType) {
		super(name, url, isSingleTile, reqParamNameList, reqParamNameValue);
		_requesterType = requesterType;
		init();
	}

	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.layer.WMS#init()
	 */
	@Override
	public void init(){
		// The type must be set first, because the identifier built below reads it back. This gives
		// "WMSC_" + name + "_tileSetInfoID".
		super.setType("WMSC");
		super.setIsBaseLayer(true);
		_tileMatrixSetInfoIdentifier = this.getType() + "_" + this.getName() + "_tileSetInfoID";
	}

	/**
	 * Method that obtains the requester type
	 * @api
	 * @return requester type
	 */
	public int getRequesterType(){
		return this._requesterType;
	}

	/**
	 * Method that initializes the requester type.
	 * @param type requester type to initialize
	 */
	protected void _initRequesterType(int type){
		// Only 1, 2 and 4 start a tile provider. Any other value is stored as 0.
		switch(type){
		case 0:
			this._requesterType = type;
			break;
		case 1:
		case 2:
		case 4:
			this._requesterType = type;
			// Initializations related to the tile provider
			this._initTileProvider();
			// The loading icon control is turned off when a tile provider is used
			this.setActiveLoadingIconControl(false);
			break;
		default:
			this._requesterType = 0;
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.layer.WMS#setMap(com.android.gsl_map_lib.Map)
	 */
	@Override
	public void setMap(Map map){
		// Order matters. The map must be attached before the tile set can push its resolutions to
		// it. The provider built by _initRequesterType reads the map's zoom levels and the
		// selected tile set's resolutions.
		super.setMap(map);
		// Applying configured information to the map
		this.applySelectedTileSet();
		this._initRequesterType(this._requesterType);
	}

	/**
	 * Gets number of configured TileSet objects for the layer.
	 * @api
	 * @return	Number of TileSet objects
	 */
	public int getNumTileSets(){
		return this._tileSetList.size();
	}

	/**
	 * Gets the configured path for the layer.
	 * @api
	 * @return	Path value
	 */
	public String getPath(){
		return this._path;
	}

	/**
	 * Sets the path for the layer.
	 * @api
	 * @param	value Path value
	 */
	public void setPath(String value){
		this._path = value;
	}

	/**
	 * Adds a new TileSet to the layer
	 * @api
	 * @param tileset TileSet to add
	 */
	public void addTileSet(TileSet tileset){
		// Only the first tile set added is selected automatically; later ones leave the selection
		// unchanged.
		this._tileSetList.add(tileset);
		if (this._tileSetList.size() == 1){
			this.setSelectedTileSet(0);
		}
	}

	/**
	 * Gets actual TileSet selected.
	 * @api
	 * @return Selected TileSet
	 */
	public TileSet getSelectedTileSet(){
		return ((this._selectedTileSet >= 0 && this._selectedTileSet < this._tileSetList.size())?
				this._tileSetList.get(this._selectedTileSet): null);
	}

	/**
	 * Sets the index of the TileSet to use for the layer.
	 * @api
	 * @param i Index of the TileSet
	 */
	public void setSelectedTileSet(int i){
		// An out-of-range index is ignored and the previous selection is kept.
		if (i >= 0 && i < this._tileSetList.size()){
			this._selectedTileSet = i;
			this.applySelectedTileSet();
		}
	}

	/**
	 * Applies actually configured TileSet information to the assigned layer.
	 * @api
	 */
	public void applySelectedTileSet() {
		// Without a map, only layer-side settings (extent, projection, FORMAT, tile size) are
		// applied. The resolutions reach the map when setMap calls this again.
		Map map = this.getMap();
		TileSet tileSet = this.getSelectedTileSet();
		if (tileSet == null) {
			return;
		}

		this.setMaxExtent(tileSet.getMaxExtent());
		this.changeProjection(tileSet.getProjection());
		this._tileMatrixSetInfoCRS = tileSet.getProjection();
		this.setRequestParam("FORMAT", tileSet.getFormat());

		this._tileWidth = tileSet.getTileWidth();
		this._tileHeight = tileSet.getTileHeight();
		if(map != null && tileSet != null){
			map.setResolutions(tileSet.getResolutionList());
			// Apply the scales limitations to the map
			if(map.getExtent() != null){
				map.setExtent(map.getExtent());
			}
		}
	}

	/**
	 * Starts the tile provider related with the tile requester type
	 * @api
	 */
	protected void _initTileProvider(){
		// Requester type 0, or any other unmatched value, starts nothing.
		if(this._requesterType == 1) {
			this._initTileProvider_OfflineAssets_WMTS();
		}
		else if(this._requesterType == 2) {
			this._initTileProvider_OfflineSD_WMTS();
		}
		else if(this._requesterType == 3) {
			this._initTileProvider_OnlineWMS();
		}
		else if(this._requesterType == 4) {
			this._initTileProvider_SDAndWMS();
		}
	}

	/**
	 * Gets the tile map matrix set identifier.
	 * @api
	 * @return Matrix set identifier value
	 */
	public String getTileMatrixSetInfoIdentifier(){
		return this._tileMatrixSetInfoIdentifier;
	}

	/**
	 * Gets the tile map matrix set coordinate reference system.
	 * @api
	 * @return Matrix set coordinate reference system value
	 */
	public String getTileMatrixSetInfoCRS(){
		return this._tileMatrixSetInfoCRS;
	}

	/**
	 * Gets the tile map matrix set title.
	 * @api
	 * @return Matrix set title value
	 */
	public String getTileMatrixSetInfoTitle(){
		return this._tileMatrixSetInfoTitle;
	}

	/**
	 * Gets the tile map matrix set style.
	 * @api
	 * @return Matrix set style value
	 */
	public String getTileMatrixSetInfoStyle(){
		return this._tileMatrixSetInfoStyle;
	}

	/**
	 * Create the TileMatrixSetInfo related with the layer.
	 * @return TileMatrixSetInfo created
	 */
	protected TileMatrixSetInfo _createTileMatrixSetInfo(){
		// Preconditions: the map and max extent are set and a tile set is selected. Its resolution
		// list must hold at least getNumZoomLevels() entries, or get(i) throws.
		TileMatrixInfo[] tileMatrixSetInfoList;
		int length = this._map.getNumZoomLevels();
		tileMatrixSetInfoList = new TileMatrixInfo[length];

		double maxExtentWidth = this._maxExtent.getMaxX() - this._maxExtent.getMinX();
		double maxExtentHeight = this._maxExtent.getMaxY() - this._maxExtent.getMinY();
		double resolution;
		long matrixWidth;
		long matrixHeight;
		for(int i = 0; i < length ; i++){
			resolution = this.getSelectedTileSet().getResolutionList().get(i);
			// Matrix size is the extent span divided by the tile span, truncated. A 360-wide
			// extent with 256 px tiles at 0.703125 per px gives 360 / 180 = 2 columns. A partial
			// tile is dropped, so 1.9 becomes 1.
			matrixWidth = (long)(maxExtentWidth / ((double)this._tileWidth * resolution));
			matrixHeight = (long)(maxExtentHeight / ((double)this._tileHeight * resolution));
			// The identifier is the zoom index as text, and the origin is the top-left corner
			// (minX, maxY). The scale comes from the map's resolution at the same index.
			tileMatrixSetInfoList[i] = new TileMatrixInfo("" + i, i, this._map.getActualScaleFromResolution(this._map.getResolutions().get(i)), resolution, 
					new double[]{this._maxExtent.getMinX(), this._maxExtent.getMaxY()}, this._tileWidth, this._tileHeight, 
					matrixWidth, matrixHeight, (long[][])null);
		}

		String format = null;
		String formatImage = this.getSelectedTileSet().getFormat();
		// Matched case-insensitively, with jpeg/jpg checked before png. Any other format is
		// passed on as given.
		if (formatImage.toLowerCase().contains("jpeg") || formatImage.toLowerCase().contains("jpg")) {
			format = "image/jpeg";
		} else if (formatImage.toLowerCase().contains("png")) {
			format = "image/png";
		} else {
			format = formatImage;
		}

		// Only the assets store gets the underscored form; the other providers receive the MIME
		// type.
		if(this._requesterType == 1){
			String[] formatAuxList = format.split("/");
			// Only a value with exactly one slash is rewritten.
			if(formatAuxList.length == 2){
				format = formatAuxList[0] + "_" + formatAuxList[1];// ex. image/png --> image_png (cache format)
			}
		}

		return new TileMatrixSetInfo(this.getTileMatrixSetInfoIdentifier(), this.getTileMatrixSetInfoTitle(), 
				this.getLayersNames(), this.getTileMatrixSetInfoStyle(), format, (String[][])null, 
				this.getTileMatrixSetInfoCRS(), 
				new double[]{this._maxExtent.getMinX(),this._maxExtent.getMinY(), this._maxExtent.getMaxX(), this._maxExtent.getMaxY()}, null,
				tileMatrixSetInfoList);
	}

	/**
	 * Create a TileService related to the layer from assets using a WMTS standard.
	 */
	protected void _initTileProvider_OfflineAssets_WMTS(){
		TileMatrixSetInfo tileMatrixSetInfo = this._createTileMatrixSetInfo();

		// Create the AssetsTileStoreWMTS (cache reader)
		TileStore tileStore = new AssetsTileStoreWMTS("0", tileMatrixSetInfo, false, -1L, this._path, this.getSelectedTileSet().getFormat(), this._map.getContext().getAssets());
		// Create the TileFetcher(WMTS) (tiles obtainer from the cache)
		TileFetcher tileFetcher = new CacheTileFetcher("0", tileMatrixSetInfo, tileStore); 
		// Tile Service
		TileService.init(new TileFetcher[]{tileFetcher});
	}

	/**
	 * Create a TileService related to the layer from sdcard using a WMTS standard.
	 */
	protected void _initTileProvider_OfflineSD_WMTS(){
		TileMatrixSetInfo tileMatrixSetInfo = this._createTileMatrixSetInfo();

		// Create the SDCardTileStoreWMTS (cache reader)
		TileStore tileStore = new SDCardTileStoreWMTS("0", tileMatrixSetInfo, false, -1L, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this._path, this.getSelectedTileSet().getFormat());
		// Create the TileFetcher(WMTS) (tiles obtainer from the cache)
		TileFetcher tileFetcher = new CacheTileFetcher("0", tileMatrixSetInfo, tileStore); 
		// Tile Service
		TileService.init(new TileFetcher[]{tileFetcher});
	}

	/**
	 * Create a TileService related to the layer from a remote server using a WMS standard.
	 */
	protected void _initTileProvider_OnlineWMS(){
		TileMatrixSetInfo tileMatrixSetInfo = this._createTileMatrixSetInfo();

		// Create the TileFetcher(WMS) (tiles obtainer from a WMS service)
		HashMap<String, String> requestParameters = new HashMap<String,String>();
		// The fetcher's own request map carries only LAYERS.
		requestParameters.put("LAYERS", this.getLayersNames());
		TileFetcher tileFetcher = new WMSTileFetcher("0", tileMatrixSetInfo, this._url, requestParameters);
		// Tile Service
		TileService.init(new TileFetcher[]{tileFetcher});
	}

	/**
	 * Create a TileService related to the layer that first will try to get 
	 * the tiles from the sdcard and then from a remote server using a WMS standard.
	 */	
	protected void _initTileProvider_SDAndWMS(){
		TileMatrixSetInfo tileMatrixSetInfo = this._createTileMatrixSetInfo();

		// Create the TileFetcher(WMS) (tiles obtainer from a WMS service)
		HashMap<String, String> requestParameters = new HashMap<String,String>();
		requestParameters.put("LAYERS", this.getLayersNames());
		// This fetcher is reached only through the cache fetcher's next link; it is not passed to
		// TileService directly.
		WMSTileFetcher wmsTileFetcher = new WMSTileFetcher("0", tileMatrixSetInfo, this._url, requestParameters);
		// Create the SDCardTileStoreWMTS (cache reader)
		TileStore tileStore = new SDCardTileStoreWMTS("1", tileMatrixSetInfo, false, -1L, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this._path, this.getSelectedTileSet().getFormat());
		// Create the TileFetcher(WMTS) (tiles obtainer from the cache)
		CacheTileFetcher cacheTileFetcher = new CacheTileFetcher("1", tileMatrixSetInfo, tileStore); 
		// The sdcard cache fetcher is tried first, and the WMS fetcher is next in the chain.
		cacheTileFetcher.setNextTileFetcher(wmsTileFetcher);
		// Tile Service
		TileService.init(new TileFetcher[]{cacheTileFetcher});
	}

}
