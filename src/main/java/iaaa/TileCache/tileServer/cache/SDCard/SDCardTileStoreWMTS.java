/*
 * Lays out WMTS tiles on disk. The constructor fixes the prefix path/layer/style/dimension
 * values/format/tile matrix set identifier. getTilePath then adds the tile matrix identifier for
 * the zoom level, followed by y and x in that order.
 */
package iaaa.TileCache.tileServer.cache.SDCard;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;

public class SDCardTileStoreWMTS extends SDCardTileStore{
	public SDCardTileStoreWMTS(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize, String path, String extension){
		super(identifier, tileMatrixSetInfo, replacement, maxSize, path, extension);
		this.path += "/"+this.tileMatrixSetInfo.getLayer()+"/"+this.tileMatrixSetInfo.getStyle();
		for(int i = 0;i < tileMatrixSetInfo.getDimensions().length; i++){
			// Only the second entry of each dimension row becomes a folder.
			this.path += "/"+tileMatrixSetInfo.getDimensions()[i][1];
		}
		// Slashes in the format become underscores, so a MIME type such as image/png turns into
		// the single folder image_png.
		this.path += "/"+this.tileMatrixSetInfo.getFormat().replace("/", "_")+"/"+this.tileMatrixSetInfo.getIdentifier();
	}
	
	@Override
	protected String getTilePath(TileInfo tileInfo) {
		int zoomLevel = tileInfo.getZoomLevel();
		long x = tileInfo.getX();
		long y = tileInfo.getY();
		String tilePath = path +
				"/" + tileMatrixSetInfo.getTileMatrixInfos()[zoomLevel].getIdentifier() +
				"/" + y + "/" + x + "." + extension;
		return tilePath;
	}
}
