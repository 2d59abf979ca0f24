/*
 * Lays out WMS-C tiles on disk as path/layer/zoom/x folders/y folders.extension. Each coordinate
 * is split into three zero-padded groups of three digits.
 */
package iaaa.TileCache.tileServer.cache.SDCard;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;

public class SDCardTileStoreWMSC extends SDCardTileStore{
	public SDCardTileStoreWMSC(String identifier, TileMatrixSetInfo tileMatrixSetInfo, boolean replacement, long maxSize, String path, String extension){
		super(identifier, tileMatrixSetInfo, replacement, maxSize, path, extension);
		this.path += "/"+this.tileMatrixSetInfo.getLayer();
	}
	
	@Override
	protected String getTilePath(TileInfo tileInfo) {
		int zoomLevel = tileInfo.getZoomLevel();
		long x = tileInfo.getX();
		long y = tileInfo.getY();
		// Example: zoom 7, x 1234567, y 42 and extension png give
		// .../07/001/234/567/000/000/042.png.
		String tilePath = path +
				"/" + toString(zoomLevel, 2) +
				"/" + toString((int)(x / 1000000), 3) +
				"/" + toString((int)(x / 1000) % 1000, 3) +
				"/" + toString(((int)x) % 1000, 3) +
				"/" + toString((int)(y / 1000000), 3) +
				"/" + toString((int)(y / 1000) % 1000, 3) +
				"/" + toString(((int)y) % 1000, 3) +
				"." + extension;
		return tilePath;
	}
	
	/**
	 * Left-pads number with zeros up to length characters; longer values come back unchanged, so
	 * (5,3) gives 005 and (1234,3) gives 1234.
	 */
	private static String toString(int number, int length){
		String s = String.valueOf(number);
		if (s.length() < length){
			for (int i=0; i<length-String.valueOf(number).length(); i++){
				s = 0 + s;
			}
			return s;
		}else{
			return s;
		}
	}
}
