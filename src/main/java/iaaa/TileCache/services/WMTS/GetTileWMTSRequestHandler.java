/*
 * Wraps an array of tile fetchers for GetTile requests and hands the same array back through its
 * getter.
 */
package iaaa.TileCache.services.WMTS;

import iaaa.TileCache.tileServer.TileFetcher;

public class GetTileWMTSRequestHandler {
	
	private TileFetcher[] tileFetchers;
	
	public GetTileWMTSRequestHandler(TileFetcher[] tileFetchers) {
		this.tileFetchers = tileFetchers;
	}
	
	public TileFetcher[] getTileFetchers() {return this.tileFetchers;}
}
