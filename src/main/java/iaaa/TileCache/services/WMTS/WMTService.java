/*
 * Keeps one process-wide WMTS service object that owns a GetCapabilities handler and a GetTile
 * handler. createInstance builds the service from an array of tile fetchers and replaces any
 * earlier instance. getInstance returns null until createInstance has run. The public path leaves
 * the capabilities handler null; only the private config-path constructor builds one, from
 * configPath plus "/capabilities_wmts.xml".
 */
package iaaa.TileCache.services.WMTS;

import iaaa.TileCache.tileServer.TileFetcher;

public class WMTService {
	
	/**
	 * Shared instance, set only by createInstance; each call overwrites it.
	 */
	private static WMTService service = null;
	
	private GetCapabilitiesWMTSRequestHandler getCapabilitiesHandler;
	private GetTileWMTSRequestHandler getTileHandler;
	
	private WMTService(String configPath, TileFetcher[] tileFetchers) {
		this.getCapabilitiesHandler = new GetCapabilitiesWMTSRequestHandler(configPath + "/capabilities_wmts.xml");
		this.getTileHandler = new GetTileWMTSRequestHandler(tileFetchers);
	}
	
	/**
	 * Builds the service without a capabilities handler, so getCapabilitiesHandler stays null on
	 * this path.
	 */
	private WMTService(TileFetcher[] tileFetchers) {
		this.getCapabilitiesHandler = null;
		this.getTileHandler = new GetTileWMTSRequestHandler(tileFetchers);
	}
	
	/**
	 * Not synchronized, so concurrent callers each assign their own new instance and the last
	 * write wins.
	 */
	public static void createInstance(TileFetcher[] tileFetchers) {
		WMTService.service = new WMTService(tileFetchers);
	}
	
	public static WMTService getInstance() {return WMTService.service;}
}
