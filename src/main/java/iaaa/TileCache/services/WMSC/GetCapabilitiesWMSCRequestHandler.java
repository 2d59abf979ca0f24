/*
 * Holds the capabilities file path passed to its constructor in a private field.
 */
package iaaa.TileCache.services.WMSC;

public class GetCapabilitiesWMSCRequestHandler{
	
	private String capabilitiesFilePath;
	
	public GetCapabilitiesWMSCRequestHandler(String capabilitiesFilePath){
		this.capabilitiesFilePath=capabilitiesFilePath;
	}
}
