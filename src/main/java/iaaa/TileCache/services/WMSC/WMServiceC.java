/*
 * Keeps one shared service object that passes GetMap requests to a handler built over the given
 * tile fetchers. createInstance must run before getInstance, which returns null until then, and
 * each later call replaces the instance.
 */
package iaaa.TileCache.services.WMSC;

import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileServerException;

public class WMServiceC
{
	private GetCapabilitiesWMSCRequestHandler getCapabilitiesHandler;
	private GetMapWMSCRequestHandler getMapHandler;
	private static WMServiceC service = null;
	
	private WMServiceC(String configPath, TileFetcher[] tileFetchers)
	{
		getCapabilitiesHandler = new GetCapabilitiesWMSCRequestHandler(configPath+
																	"/capabilities_wmsc.xml");
		getMapHandler = new GetMapWMSCRequestHandler(tileFetchers);
	}
	
	private WMServiceC(TileFetcher[] tileFetchers)
	{
		// Instances made through createInstance get no capabilities handler, only the GetMap one.
		getCapabilitiesHandler = null;
		getMapHandler = new GetMapWMSCRequestHandler(tileFetchers);
	}
	
	public static void createInstance(TileFetcher[] tileFetchers)
	{
		service = new WMServiceC(tileFetchers);
	}
	
	public static WMServiceC getInstance()
	{
		return service;
	}
	
	public byte[] getMap(GetMapWMSCRequestInfo requestInfo) throws TileServerException
	{
		return getMapHandler.getMap(requestInfo);
	}
}
