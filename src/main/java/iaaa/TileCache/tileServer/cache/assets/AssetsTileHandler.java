/*
 * Serves one tile read-only from the app's bundled assets through an AssetManager. The size comes
 * from the asset's file descriptor, and the bytes are read from an asset stream into an array of
 * that size. Adding data always fails.
 */
package iaaa.TileCache.tileServer.cache.assets;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.cache.TileHandler;

import java.io.BufferedInputStream;

public class AssetsTileHandler extends TileHandler{
	private String tilePath;
	private AssetManager assetManager;
	public AssetsTileHandler(String tileMatrixID, TileInfo tileInfo, String tileStorePath, String tilePath, AssetManager assetManager) {
		super(tileMatrixID, tileInfo);
		this.tilePath = tilePath;
		this.assetManager = assetManager;
	}
	

	@Override
	protected int _getTileDataSize() {
		// Stays 0 if openFd or getLength throws.
		int size = 0;
		try{
			AssetFileDescriptor fd = assetManager.openFd(tilePath);
			size = (int) fd.getLength();
			fd.close();
		}catch(Exception ex){			
		}
		return size;
	}

	@Override
	protected byte[] _getTileData() {
		byte[] data;
		BufferedInputStream in = null;
		try{
			in = new BufferedInputStream(assetManager.open(tilePath));
			// The buffer length comes from _getTileDataSize, so a size of 0 yields an empty array
			// rather than null.
			data = new byte[_getTileDataSize()];
			in.read(data, 0, data.length);
			in.close();
		}catch(Exception ex){
			data = null;
			if(in != null) try{ in.close(); }catch(Exception e){}
		}
		return data;
	}

	@Override
	protected int _addTileData(byte[] data) {
		// Always -1, the same value SDCardTileHandler returns for a failed write.
		return -1;
	}
}
