/*
 * Builds both the WMTS and WMS-C service instances from one shared array of tile fetchers, WMTS
 * first.
 */
package iaaa.TileCache.services;

import iaaa.TileCache.services.WMSC.WMServiceC;
import iaaa.TileCache.services.WMTS.WMTService;
import iaaa.TileCache.tileServer.TileFetcher;

public class TileService {
	
	public static void init(TileFetcher[] tileFetchers)
	{
		WMTService.createInstance(tileFetchers);
		WMServiceC.createInstance(tileFetchers);
	}
}
