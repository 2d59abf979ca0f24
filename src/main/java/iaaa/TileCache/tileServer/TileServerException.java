package iaaa.TileCache.tileServer;

/**
 * Error raised by the tile service. It carries an OGC exception code (such as
 * "MissingParameterValue" or "LayerNotDefined", empty when there is none), the name of the
 * offending parameter when known, and a message.
 */
public class TileServerException extends Exception {
	private String code;
	private String locator;
	
	public TileServerException(String code, String locator, String message) {
		super(message);
		this.code = code;
		this.locator = locator;
	}
	
	public TileServerException(String code, String message) {
		this(code, null, message);
	}
	
	public TileServerException(String message) {
		this("", null, message);
	}
	
	public String getCode() {return this.code;}
	public String getLocator() {return this.locator;}
}
