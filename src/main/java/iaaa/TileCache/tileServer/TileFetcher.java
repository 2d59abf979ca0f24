/*
 * Base class for tile sources, each tied to an identifier and a tile matrix set. Subclasses
 * implement _getTile, and callers go through getTile. getTile times the call and logs the thread
 * name, identifier, zoom/x/y and elapsed milliseconds to the Android log.
 */
package iaaa.TileCache.tileServer;

import android.util.Log;

public abstract class TileFetcher {
	protected String identifier;
	protected TileMatrixSetInfo tileMatrixSetInfo;
	
	public TileFetcher(String identifier, TileMatrixSetInfo tileMatrixSetInfo) {
		this.identifier = identifier;
		this.tileMatrixSetInfo = tileMatrixSetInfo;
	}
	
	public TileMatrixSetInfo getTileMatrixSetInfo() {return this.tileMatrixSetInfo;}
	
	protected abstract byte[] _getTile(TileInfo tileInfo) throws TileServerException;
	/**
	 * A TileServerException from _getTile propagates before anything is logged, so only successful
	 * fetches appear in the log.
	 */
	public byte[] getTile(TileInfo tileInfo) throws TileServerException {
		long t1 = System.nanoTime();
		byte[] tile = this._getTile(tileInfo);
		long t2 = System.nanoTime();
		// Elapsed nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000 ns is logged as
		// 2.5 ms.
		String message = Thread.currentThread().getName() + " / " + this.identifier + " / " +
				"GET_TILE" + "(" + tileInfo.getZoomLevel() + ", " + tileInfo.getX() + ", " +
				tileInfo.getY() + ")" + " / " + ((t2 - t1) / 1000000.0f) + " ms" + " / ";
		Log.i(this.getClass().getName(), message);
		return tile;
	}
}
