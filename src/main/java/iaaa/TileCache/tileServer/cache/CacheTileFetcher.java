/*
 * Serves tiles from a TileStore and, on a miss, asks an optional next TileFetcher, storing
 * whatever it returns, so fetchers can be chained as a cache in front of a source. Before any
 * lookup, tile coordinates are converted to a bottom-left origin for the two WMSC store types and
 * to a top-left origin for all others.
 */
package iaaa.TileCache.tileServer.cache;

import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.TileServerException;
import iaaa.TileCache.tileServer.cache.SDCard.SDCardTileStoreWMSC;
import iaaa.TileCache.tileServer.cache.assets.AssetsTileStoreWMSC;

public class CacheTileFetcher extends TileFetcher {
	private TileStore tileStore;
	/**
	 * When null, a store miss simply returns null.
	 */
	private TileFetcher nextTileFetcher;
	
	public CacheTileFetcher(String identifier, TileMatrixSetInfo tileMatrixSetInfo, TileStore tileStore) {
		super(identifier, tileMatrixSetInfo);
		this.tileStore = tileStore;
	}
	
	public void setNextTileFetcher(TileFetcher nextTileFetcher) {
		this.nextTileFetcher = nextTileFetcher;
	}
	
	public TileFetcher getNextTileFetcher() {
		return this.nextTileFetcher;
	}
	
	protected byte[] _getTile(TileInfo tileInfo) throws TileServerException {
		byte[] tile = null;
		TileInfo tileInfoAux;
		
		// The converted TileInfo is used for the store lookup, the next fetcher and addTile alike,
		// so the next fetcher sees the converted coordinates.
		if(this.tileStore instanceof AssetsTileStoreWMSC || this.tileStore instanceof SDCardTileStoreWMSC) {
			tileInfoAux = this.tileMatrixSetInfo.transform(tileInfo, TileInfo.ORIGIN_BOTTOM_LEFT_CORNER);
		}
		else {
			tileInfoAux = this.tileMatrixSetInfo.transform(tileInfo, TileInfo.ORIGIN_TOP_LEFT_CORNER);
		}
		tile = this.tileStore.getTile(tileInfoAux);
		if(tile == null && this.nextTileFetcher != null) {
			tile = this.nextTileFetcher.getTile(tileInfoAux);
			if(tile != null) {
				// The result of addTile is ignored; the fetched tile is returned even if the store
				// refuses it.
				this.tileStore.addTile(tileInfoAux, tile);
			}
		}
		
		return tile;
	}
	
	public String toString() {
		String str = this.getClass().getSimpleName()+":\n";
		str += " - identificador: "+this.identifier+"\n";
		str += this.tileStore.toString();
		return str;
	}
}
