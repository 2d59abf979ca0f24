/*
 * Guards the data of one tile inside a store with a readers-writer lock on the handler's own
 * monitor. Reads wait while any writer is active or waiting, and writes wait until no reader or
 * writer is active, so waiting writers take precedence over new readers. The public operations
 * wrap the subclass's underscore methods in that lock and log their timing. numReferences counts
 * current users, and TileStore reads it when deciding whether to drop the handler.
 */
package iaaa.TileCache.tileServer.cache;

import android.util.Log;

import iaaa.TileCache.tileServer.TileInfo;

public abstract class TileHandler {
	protected String identifier;
	protected TileInfo tileInfo;
	protected int numReferences;
	protected int readers;
	protected int writers;
	/**
	 * Counts writers blocked in startWrite; startRead waits while it is non-zero, so new readers
	 * cannot starve a waiting writer.
	 */
	protected int interestedWriters;
	/**
	 * addTileData calls _addTileData only when this is true.
	 */
	protected boolean writePermission;
	
	public TileHandler(String identifier, TileInfo tileInfo) {
		this.numReferences = 0;
		this.readers = 0;
		this.writers = 0;
		this.interestedWriters = 0;
		this.writePermission = false;
		this.identifier = identifier;
		this.tileInfo = tileInfo;
	}
	
	public TileInfo getTileInfo() {
		return this.tileInfo;
	}
	
	public synchronized int getNumReferences() {
		return this.numReferences;
	}
	
	public synchronized void incrementNumReferences() {
		this.numReferences++;
	}
	
	public synchronized void decrementNumReferences() {
		this.numReferences--;
	}
	
	private synchronized void startRead() {
		boolean interrupted = false;
		// An interrupt does not abort the wait; it is remembered and re-set on the thread once the
		// lock is taken, so the caller still sees it.
		while(this.interestedWriters > 0 || this.writers > 0) {
			try {
				wait();
			} catch (InterruptedException e) { interrupted = true; }
		}
		this.readers++;
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	private synchronized void endRead() {
		this.readers--;
		// Only the last reader to leave wakes waiters, because only writers wait for readers to
		// reach zero.
		if(this.readers == 0) {
			notifyAll();
		}
	}
	
	private synchronized void startWrite() {
		this.interestedWriters++;
		boolean interrupted = false;
		while(this.readers > 0 || this.writers > 0) {
			try {
				wait();
			} catch (InterruptedException e) { interrupted = true; }
		}
		this.interestedWriters--;
		this.writers++;
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	private synchronized void endWrite() {
		this.writers--;
		// Wakes both readers and writers, since either kind may be waiting on an active writer.
		notifyAll();
	}
	
	/**
	 * Takes the write lock so the flag cannot change during an addTileData call.
	 */
	public void setWritePermission(boolean writePermission) {
		this.startWrite();
			this.writePermission = writePermission;
		this.endWrite();
	}
	
	public int getTileDataSize() {
		long t1 = System.nanoTime();
		int size;	
		this.startRead();
			size = _getTileDataSize();
		this.endRead();
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"GET_TILE_DATA_SIZE"+"("+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		Log.d(this.getClass().getName(), message);
		
		return size;
	}
	
	public byte[] getTileData() {
		long t1 = System.nanoTime();
		byte[] tile;	
		this.startRead();
			tile = this._getTileData();
		this.endRead();
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"GET_TILE_DATA"+"("+")"+" / "+(t2-t1)/1000000f+" ms";
		if(tile != null) {
			message += " / "+"HIT";
		}
		else {
			message += " / "+"MISS";
		}
		Log.d(this.getClass().getName(), message);
		
		return tile;
	}
	
	/**
	 * Returns -1 when writing is not permitted; otherwise it returns the subclass result, which
	 * TileStore reads as -1 (failure), 0 or a positive amount.
	 */
	public int addTileData(byte[] tile) {
		long t1 = System.nanoTime();
		int growth = -1;
		this.startWrite();
			if(this.writePermission == true) {
				growth = this._addTileData(tile);
			}
		this.endWrite();
		long t2 = System.nanoTime();	
		String message = Thread.currentThread().getName()+" / "+this.identifier+" / "+"ADD_TILE_DATA"+"("+")"+" / "+(t2-t1)/1000000f+" ms"+" / ";
		Log.d(this.getClass().getName(), message);
		
		return growth;
	}
	
	protected abstract int _getTileDataSize();
	
	protected abstract byte[] _getTileData();
	
	protected abstract int _addTileData(byte[] tile);
	
	/**
	 * Keys tiles by zoom, x and y; for example, zoom 3, x 5, y 2 gives "3#5#2".
	 */
	public static String getIdentifier(TileInfo tileInfo) {
		String identifier = tileInfo.getZoomLevel()+"#"+tileInfo.getX()+"#"+tileInfo.getY();
		return identifier;
	}
}
