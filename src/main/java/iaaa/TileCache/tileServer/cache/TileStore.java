/*
 * Caches tiles in a map of TileHandlers keyed "zoom#x#y", creating a handler on first use. After
 * each release, the subclass decides whether to remove it. Each get or add follows the same path:
 * acquire the handler, run the locked handler operation, then release it. The public wrappers add
 * timing logs. A maxSize of -1 turns off size accounting; otherwise bytes are reserved before a
 * write and adjusted by the growth the handler reports.
 */
package iaaa.TileCache.tileServer.cache;

import android.util.Log;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;

import java.util.HashMap;

public abstract class TileStore {

	/**
	 * Guarded by its own monitor, which is separate from the store's monitor that guards the size
	 * fields and writePermission.
	 */
	protected HashMap<String, TileHandler> tileHandlersMap;
	protected String identifier;
	protected long maxSize;
	protected long currentSize;
	protected boolean replacement;
	protected boolean writePermission;
	protected TileMatrixSetInfo tileMatrixSetInfo;
	
	public TileStore(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize) {
		this.identifier = identifier;
		this.tileMatrixSetInfo = tileMatrixSetInfo;
		this.replacement = replacement;
		this.maxSize = maxSize;
		this.currentSize = 0;
		this.writePermission = true;
		this.tileHandlersMap = new HashMap<String, TileHandler>();
	}
	
	public TileMatrixSetInfo getTileMatrixSetInfo() {
		return this.tileMatrixSetInfo;
	}

	public synchronized long getMaxSize() {
		return this.maxSize;
	}
	
	public synchronized long getSize() {
		return this.currentSize;
	}
	
	protected synchronized boolean incrementSize(long size) {
		boolean exit;
		// Reserves only if the remaining room covers the request; for example, max 1000, current
		// 900 and size 150 returns false and leaves current at 900.
		if((this.maxSize-this.currentSize >= size)) {
			this.currentSize += size;
			exit = true;
		}
		else {
			exit = false;
		}
		
		return exit;
	}
	
	protected synchronized void decrementSize(long size) {
		this.currentSize -= size;
	}
	
	public synchronized boolean getWritePermission() {
		return this.writePermission;
	}
	
	public abstract String toString();
	
	public byte[] getTile(TileInfo tileInfo) {
		long t1 = System.nanoTime();
		byte[] tile;	
			tile = this._getTile(tileInfo);
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"GET_TILE"+"("+tileInfo.getZoomLevel()+", "+tileInfo.getX()+", "+tileInfo.getY()+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		message += "Tama\ufffdo del almacen: "+this.getSize();
		Log.d(this.getClass().getName(), message);
		
		return tile;
	}
	/**
	 * A handler is created even for a tile that is absent, then released so the subclass can drop
	 * it.
	 */
	public byte[] _getTile(TileInfo tileInfo) {
		TileHandler tileHandler = this.acquireTileHandler(tileInfo);
		byte[] tile = tileHandler.getTileData();
		this.releaseTileHandler(tileInfo);
		return tile;
	}
	
	public boolean addTile(TileInfo tileInfo, byte[] tile) {
		long t1 = System.nanoTime();
		boolean exit = this._addTile(tileInfo, tile);
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"ADD_TILE"+"("+tileInfo.getZoomLevel()+", "+tileInfo.getX()+", "+tileInfo.getY()+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		message += "Tama\ufffdo del almacen: "+this.getSize();
		Log.d(this.getClass().getName(), message);
		return exit;
	}
	protected boolean _addTile(TileInfo tileInfo, byte[] tile) {
		boolean exit;
		// Unbounded store: success depends only on the handler accepting the write.
		if(this.maxSize == -1) {	
			TileHandler tileHandler = this.acquireTileHandler(tileInfo);
			int growth = tileHandler.addTileData(tile);
			this.releaseTileHandler(tileInfo);
			if(growth != -1) {
				exit = true;
			}
			else {
				exit = false;
			}
		}
		else {
			// Reserves the full tile length first. If the handler returns -1, the reservation is
			// given back. If it returns a positive growth, that many bytes are given back. For
			// example, a 500-byte tile with growth 200 raises currentSize by 500 − 200 = 300.
			exit = this.incrementSize(tile.length);
			if(exit == true) {
				TileHandler tileHandler = this.acquireTileHandler(tileInfo);
				int growth = tileHandler.addTileData(tile);
				if(growth == -1) {
					this.decrementSize(tile.length);
					exit = false;
				}
				else if(growth == 0) {
					exit = true;
				}
				else if(growth > 0) {
					this.decrementSize(growth);
					exit = true;
				}
				this.releaseTileHandler(tileInfo);
			}
		}
		return exit;
	}
	
	protected TileHandler acquireTileHandler(TileInfo tileInfo) {
		long t1 = System.nanoTime();
		TileHandler tileHandler = this._acquireTileHandler(tileInfo);
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"ACQUIRE_TILE_HANDLER"+"("+tileInfo.getZoomLevel()+", "+tileInfo.getX()+", "+tileInfo.getY()+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		Log.d(this.getClass().getName(), message);
		
		return tileHandler;
	}
	protected TileHandler _acquireTileHandler(TileInfo tileInfo) {
		String tileHandlerId = TileHandler.getIdentifier(tileInfo);
		TileHandler tileHandler;
		// Lookup, creation, insertion and the reference increment happen under one map lock, so
		// concurrent callers for one tile share a single handler and a release cannot remove it
		// between lookup and increment.
		synchronized(this.tileHandlersMap) {
			tileHandler = this.tileHandlersMap.get(tileHandlerId);
			if(tileHandler == null) {
				tileHandler = this.createTileHandler(tileInfo);
				// Reads writePermission under the store's monitor, the same lock
				// getWritePermission uses.
				synchronized(this) {
					tileHandler.setWritePermission(this.writePermission);
				}
				this.tileHandlersMap.put(tileHandlerId, tileHandler);
			}
			tileHandler.incrementNumReferences();
		}
		
		return tileHandler;
	}
	
	protected void releaseTileHandler(TileInfo tileInfo) {
		long t1 = System.nanoTime();
		this._releaseTileHandler(tileInfo);
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"RELEASE_TILE_HANDLER"+"("+tileInfo.getZoomLevel()+", "+tileInfo.getX()+", "+tileInfo.getY()+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		Log.d(this.getClass().getName(), message);
	}
	protected void _releaseTileHandler(TileInfo tileInfo) {
		String tileHandlerId = TileHandler.getIdentifier(tileInfo);
		synchronized(this.tileHandlersMap) {
			TileHandler tileHandler = this.tileHandlersMap.get(tileHandlerId);
			// Releasing a tile that has no handler does nothing.
			if(tileHandler != null) {
				tileHandler.decrementNumReferences();
				if(this.canRemoveTileHandler(tileHandler) == true) {
					this.tileHandlersMap.remove(tileHandlerId);
				}
			}
		}
	}
	
	protected abstract boolean canRemoveTileHandler(TileHandler tileHandler);
	
	protected abstract TileHandler createTileHandler(TileInfo tileInfo);
}
