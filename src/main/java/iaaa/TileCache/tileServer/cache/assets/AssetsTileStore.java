/*
 * Abstract tile store that reads tiles from the application assets. Subclasses provide getTilePath
 * relative to the asset root. Each created handler is an AssetsTileHandler that shares this
 * store's AssetManager. Subclass constructors extend path with layer folders after this
 * constructor has set it.
 */
package iaaa.TileCache.tileServer.cache.assets;

import android.content.res.AssetManager;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.cache.TileHandler;
import iaaa.TileCache.tileServer.cache.TileStore;

public abstract class AssetsTileStore extends TileStore{
	protected String path;
	protected String extension;
	/**
	 * Passed unchanged to every handler this store creates.
	 */
	private AssetManager assetManager;
	public AssetsTileStore(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize, String path, String extension, AssetManager assetManager){
		super(identifier, tileMatrixSetInfo, replacement, maxSize);
		this.path = path;
		this.extension = extension;
		this.assetManager = assetManager;
	}
	public String getPath(){
		return path;
	}
	@Override
	protected TileHandler createTileHandler(TileInfo tileInfo) {
		String tilePath = getTilePath(tileInfo);

		return new AssetsTileHandler(identifier, tileInfo, path, tilePath, assetManager);
	}
	@Override
	protected boolean canRemoveTileHandler(TileHandler tileHandler) {
		// Same rule as the SD card store: only handlers with no outstanding references can be
		// removed.
		return (tileHandler.getNumReferences() == 0);
	}
	@Override
	public String toString(){
		String text = getClass().getSimpleName()+":\n";
		text+=" - path: "+path+"\n";
		text+=" - tama\ufffdo: "+(double) maxSize+" bytes";
		
		return text;
	}	
	
	protected abstract String getTilePath(TileInfo tileInfo);
}
