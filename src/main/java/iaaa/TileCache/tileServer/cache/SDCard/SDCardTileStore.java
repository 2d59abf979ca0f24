/*
 * Abstract tile store that keeps tiles as files under a root directory. Subclasses supply
 * getTilePath, and each created handler is an SDCardTileHandler bound to that computed file path.
 * The subclass constructors append layer-specific folders to path after this constructor has set
 * it.
 */
package iaaa.TileCache.tileServer.cache.SDCard;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.cache.TileHandler;
import iaaa.TileCache.tileServer.cache.TileStore;

public abstract class SDCardTileStore extends TileStore{
	protected String path;
	protected String extension;
	
	public SDCardTileStore(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize, String path, String extension){
		super(identifier, tileMatrixSetInfo, replacement, maxSize);
		this.path = path;
		this.extension = extension;
	}
	public String getPath(){
		return path;
	}
	@Override
	protected TileHandler createTileHandler(TileInfo tileInfo) {
		String tilePath = getTilePath(tileInfo);
		return new SDCardTileHandler(identifier, tileInfo, path, tilePath);
	}
	@Override
	protected boolean canRemoveTileHandler(TileHandler tileHandler) {
		// A handler may be dropped only when nothing holds a reference to it.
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
