/*
 * Tests CacheTileFetcher with three TileStores. Two SD-card stores, with WMTS and WMS-C layouts,
 * sit in a temporary folder and are chained in front of the stub WMS server; an assets store reads
 * from an apk built by the test. Each test checks that the fetched tile is written to, or read
 * from, the path its layout gives the tile of WMServiceCTest. The grid and GetMap helpers come
 * from WMServiceCTest.
 */
package iaaa.TileCache.tileServer.cache;

import static iaaa.TileCache.services.WMSC.WMServiceCTest.TILE;
import static iaaa.TileCache.services.WMSC.WMServiceCTest.colourOf;
import static iaaa.TileCache.services.WMSC.WMServiceCTest.getMap;
import static iaaa.TileCache.services.WMSC.WMServiceCTest.tileMatrixSet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;

import iaaa.TileCache.services.TileService;
import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.WMS.WMSTileFetcher;
import iaaa.TileCache.tileServer.cache.SDCard.SDCardTileStoreWMSC;
import iaaa.TileCache.tileServer.cache.SDCard.SDCardTileStoreWMTS;
import iaaa.TileCache.tileServer.cache.assets.AssetsTileStoreWMTS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.wms.WmsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheTileFetcherTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** SD-card cache in front of the WMS server, as the map's WMS-C layer chains them. */
	private void cacheInFrontOfServer(TileStore store, HttpServer server) {
		TileMatrixSetInfo set = store.getTileMatrixSetInfo();
		// TileService gets only the cache, so every request goes to the store first and reaches
		// the WMS fetcher (id "0", no extra parameters) only through setNextTileFetcher.
		CacheTileFetcher cache = new CacheTileFetcher("1", set, store);
		cache.setNextTileFetcher(new WMSTileFetcher("0", set,
				"http://localhost:" + server.getAddress().getPort() + "/wms", null));
		TileService.init(new TileFetcher[] {cache});
	}

	@Test
	public void sdCardCacheStoresTheTileThenServesIt() throws Exception {
		TileMatrixSetInfo set = tileMatrixSet();
		String root = folder.getRoot().getPath();
		HttpServer server = WmsServer.start(0);
		cacheInFrontOfServer(new SDCardTileStoreWMTS("1", set, false, -1L, root, "png"), server);
		byte[] tile = getMap("base", TILE, 256);
		// The server is stopped here, so the second getMap below can only be answered from the
		// stored file.
		server.stop(0);

		assertEquals(WmsServer.colour(TILE), colourOf(tile));
		// WMTS layout: layer/style/format/matrix set/matrix/row/column, rows from the top.
		File file = new File(root, "base/default/image_png/set/1/1/2.png");
		// TILE is column 2, top-left row 1 of matrix 1, which gives matrix/row/column 1/1/2 in the
		// path.
		assertArrayEquals(tile, Files.readAllBytes(file.toPath()));
		assertArrayEquals(tile, getMap("base", TILE, 256));
	}

	@Test
	public void wmscStoreCountsRowsFromTheBottom() throws Exception {
		String root = folder.getRoot().getPath();
		HttpServer server = WmsServer.start(0);
		try {
			cacheInFrontOfServer(new SDCardTileStoreWMSC("1", tileMatrixSet(), false, -1L, root, "png"), server);
			byte[] tile = getMap("base", TILE, 256);
			// The next fetcher gets the bottom-left index too and must still ask for the same box.
			assertEquals(WmsServer.colour(TILE), colourOf(tile));
			// Top-left row 1 of 2 is bottom-left row 0.
			File file = new File(root, "base/01/000/000/002/000/000/000.png");
			// Zoom is written as 01 and column 2 as 000/000/002. The row counts from the bottom: 2
			// rows - 1 - top row 1 = 0, written as 000/000/000.
			assertArrayEquals(tile, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void assetsStoreServesTheTile() throws Exception {
		// These bytes are not an image, so the result is compared byte for byte instead of by
		// colour.
		byte[] tile = "a tile".getBytes("UTF-8");
		// An apk holding one stored (uncompressed) asset, as the build packs image assets.
		File apk = folder.newFile("tiles.apk");
		ZipEntry entry = new ZipEntry("assets/tiles/base/default/image_png/set/1/1/2.png");
		CRC32 crc = new CRC32();
		crc.update(tile);
		// A STORED entry needs its size and CRC set before putNextEntry, otherwise ZipOutputStream
		// throws.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(tile.length);
		entry.setCrc(crc.getValue());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(entry);
			zip.write(tile);
		}
		AssetManager assets = new AssetManager();
		// addAssetPath returns a cookie, with 0 meaning the apk could not be added.
		assertTrue(assets.addAssetPath(apk.getPath()) != 0);

		TileMatrixSetInfo set = tileMatrixSet();
		// The "tiles" folder matches the entry's assets/tiles prefix, and the layout below it is
		// the same WMTS one as the SD-card test. There is no next fetcher, so the tile must come
		// from the apk.
		TileStore store = new AssetsTileStoreWMTS("0", set, false, -1L, "tiles", "png", assets);
		TileService.init(new TileFetcher[] {new CacheTileFetcher("0", set, store)});
		assertArrayEquals(tile, getMap("base", TILE, 256));
	}
}
