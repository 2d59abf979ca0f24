/*
 * Maps WMTS tiles to asset paths with the same layout as SDCardTileStoreWMTS. The constructor
 * builds a fixed prefix from layer, style, dimension values, format and tile matrix set
 * identifier. Each tile then adds the zoom level's tile matrix identifier, y and x.
 */
package iaaa.TileCache.tileServer.cache.assets;

import android.content.res.AssetManager;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;

public class AssetsTileStoreWMTS extends AssetsTileStore{
	public AssetsTileStoreWMTS(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize, String path, String extension, AssetManager assetManager){
		super(identifier, tileMatrixSetInfo, replacement, maxSize, path, extension, assetManager);
		this.path += "/"+this.tileMatrixSetInfo.getLayer()+"/"+this.tileMatrixSetInfo.getStyle();
		for(int i = 0;i < tileMatrixSetInfo.getDimensions().length; i++){
			this.path += "/"+tileMatrixSetInfo.getDimensions()[i][1];
		}
		// Replacing '/' keeps a format such as image/png as one folder, image_png.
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
