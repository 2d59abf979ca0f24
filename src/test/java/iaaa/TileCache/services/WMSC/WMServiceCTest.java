/*
 * Tests WMServiceC's GetMap path. TileService is initialised with one WMSTileFetcher that points
 * at a stub WMS server on a free port. A GetMap box is matched to a tile of the two-matrix set
 * below and fetched, and its centre colour must equal the colour the stub server paints for that
 * box. Bad layers, widths and boxes, a missing parameter and a WMS service exception must each end
 * in a TileServerException with the expected code. The static helpers are also used by
 * CacheTileFetcherTest.
 */
package iaaa.TileCache.services.WMSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import iaaa.TileCache.services.TileService;
import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileMatrixInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.TileServerException;
import iaaa.TileCache.tileServer.WMS.WMSTileFetcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.wms.WmsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WMServiceCTest {
	/** Tile (column 2, top-left row 1) of zoom 1 in the set below. */
	public static final double[] TILE = {0, -90, 90, 0};

	HttpServer server;
	String url;

	/** World in EPSG:4326, 256 px PNG tiles: zoom 0 is 2x1 tiles, zoom 1 is 4x2. */
	public static TileMatrixSetInfo tileMatrixSet() {
		// At zoom z a pixel covers 0.703125 / 2^z degrees, so a 256 px tile spans 180° at zoom 0
		// and 90° at zoom 1. That gives 360/180 = 2 by 1 tiles and then 4 by 2, matching 2<<z and
		// 1<<z. From the top-left origin (-180, 90), TILE (0, -90, 90, 0) at zoom 1 falls in
		// column (0+180)/90 = 2 and row (90-0)/90 = 1.
		TileMatrixInfo[] matrices = new TileMatrixInfo[2];
		for (int z = 0; z < 2; z++)
			matrices[z] = new TileMatrixInfo("" + z, z, 0, 0.703125 / (1 << z), new double[] {-180, 90},
					256, 256, 2 << z, 1 << z, null);
		return new TileMatrixSetInfo("set", "World", "base", "default", "image/png", null, "EPSG:4326",
				new double[] {-180, -90, 180, 90}, null, matrices);
	}

	/** A GetMap as the map's tile requester thread builds it. */
	public static byte[] getMap(String layer, double[] bbox, int width) throws TileServerException {
		// The request asks for version 1.1.1, one layer with style "default", EPSG:4326, PNG, not
		// transparent, the given width, a height of 256 and XML exceptions.
		return WMServiceC.getInstance().getMap(new GetMapWMSCRequestInfo("1.1.1", new String[] {layer},
				new String[] {"default"}, "EPSG:4326", bbox, "image/png", false, width, 256, "XML"));
	}

	public static int colourOf(byte[] png) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(256, image.getWidth());
		// The centre pixel is read and its alpha byte masked off, so only RGB is compared with the
		// server's colour.
		return image.getRGB(128, 128) & 0xFFFFFF;
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the URL is built from the port the server
		// actually bound.
		server = WmsServer.start(0);
		url = "http://localhost:" + server.getAddress().getPort() + "/wms";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void init(String layers) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("LAYERS", layers);
		// LAYERS is set on the fetcher apart from the layer named in GetMap. The empty-LAYERS test
		// relies on this, sending "" to the WMS while GetMap still names "base".
		TileService.init(new TileFetcher[] {new WMSTileFetcher("0", tileMatrixSet(), url, params)});
	}

	@Test
	public void getMapFetchesTheTileFromTheWmsServer() throws Exception {
		init("base");
		assertEquals(WmsServer.colour(TILE), colourOf(getMap("base", TILE, 256)));
	}

	@Test
	public void badRequestsEndInTileServerException() throws Exception {
		init("base");
		assertFails("LayerNotDefined", null, "other", TILE, 256);
		// A width of 512 does not match the 256 px tiles of the set.
		assertFails("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto", "base", TILE, 512);
		// Column 4 is past the 4 columns of zoom 1.
		assertFails("", "Tile fuera de los l\ufffdmites del mapa", "base", new double[] {180, -90, 270, 0}, 256);
		// A box off the tile grid is no tile index of any matrix.
		assertFails("", "El tile solicitado no se ajusta a ninguna de las matrices de tiles de la capa", "base",
				new double[] {10, -90, 100, 0}, 256);
		try {
			// An empty parameter map fails at once with MissingParameterValue, and the locator
			// names SERVICE.
			new GetMapWMSCRequestInfo(new HashMap<String, String>());
			fail();
		} catch (TileServerException e) {
			assertEquals("MissingParameterValue", e.getCode());
			assertEquals("SERVICE", e.getLocator());
		}
	}

	@Test
	public void wmsServiceExceptionEndsInTileServerException() throws Exception {
		// An empty LAYERS gets a service exception document instead of an image.
		init("");
		assertFails("", "Error al solicitar el tile al WMS.", "base", TILE, 256);
	}

	private static void assertFails(String code, String message, String layer, double[] bbox, int width) {
		try {
			getMap(layer, bbox, width);
			fail();
		} catch (TileServerException e) {
			assertEquals(code, e.getCode());
			// A null expected message checks only the code.
			if (message != null)
				assertEquals(message, e.getMessage());
		}
	}
}
