/*
 * Holds the path of a WMTS capabilities XML file, given once at construction.
 */
package iaaa.TileCache.services.WMTS;

public class GetCapabilitiesWMTSRequestHandler {
	
	private String capabilitiesFilePath;
	
	public GetCapabilitiesWMTSRequestHandler(String capabilitiesFilePath) {
		this.capabilitiesFilePath = capabilitiesFilePath;
	}
	
}
