/*
 * Keeps one tile as a file on external storage. The size and bytes are read straight from the file
 * at tilePath. Adding data creates any missing parent directories and then overwrites the file.
 * Each operation swallows its exceptions and signals failure through its return value: 0 for size,
 * null for data, -1 for a write.
 */
package iaaa.TileCache.tileServer.cache.SDCard;

import com.sylerio.android.file.FileUtils;

import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.cache.TileHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SDCardTileHandler extends TileHandler{
	private String tileStorePath;
	private String tilePath;
	public SDCardTileHandler(String tileMatrixID, TileInfo tileInfo, String tileStorePath, String tilePath) {
		super(tileMatrixID, tileInfo);
		this.tileStorePath = tileStorePath;
		this.tilePath = tilePath;
	}


	@Override
	protected int _getTileDataSize() {
		// File.length gives 0 for a missing file, and 0 is also returned if anything throws.
		int size = 0;
		try{
			File file = new File(tilePath);
			size = (int) file.length();
		}catch(Exception ex){			
		}
		return size;
	}

	@Override
	protected byte[] _getTileData() {
		byte[] data = null;
		try{
			data = FileUtils.getBytes(tilePath);
		}catch(Exception ex){			
		}
		return data;
	}

	@Override
	protected int _addTileData(byte[] data) {
		// Stays -1 unless both the write and the close finish; the finally block checks this to
		// close the stream and delete a partly written file.
		int written = -1;
		try{
			File file = new File(tilePath);
			int size = (int) file.length();
			if (!file.exists()){
				// The parent is everything before the last '/'; a path with no '/' makes substring
				// throw, and the method returns -1.
				File parentDir = new File(tilePath.substring(0, tilePath.lastIndexOf("/")));
				if (!parentDir.exists()){
					if (!parentDir.mkdirs()){
						return written;
					}
				}
			}
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tilePath));
			try{
				out.write(data, 0, data.length);
				out.close();
				written = size;
			}finally{
				if (written < 0){
					try{
						out.close();
					}catch(Exception closeEx){
					}
					file.delete();
				}
			}
		}catch(Exception ex){			
		}
		return written;
	}
}
