/*
 * Stand-in for the remote WMS map server that the tile service (iaaa.TileCache WMSTileFetcher)
 * asks for tiles. It is a plain renderer: GetMap answers with an image of the requested WIDTH,
 * HEIGHT and FORMAT (image/png or image/jpeg) in one colour derived from the BBOX, so that
 * neighbouring tiles differ; a missing or bad parameter gets a WMS 1.1.1 service exception.
 * Start: java -cp target/classes stubs.wms.WmsServer [port]   (default 8090, localhost)
 */
package stubs.wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class WmsServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = start(port);
		System.out.println("WMS stand-in on http://localhost:" + server.getAddress().getPort() + "/wms");
	}

	/** Starts the server on localhost; port 0 takes a free port (see getAddress().getPort()). */
	public static HttpServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WmsServer::handle);
		server.start();
		return server;
	}

	/** The fill colour (0xRRGGBB) of the tile with this BBOX: from its column, row and size. */
	public static int colour(double[] bbox) {
		double w = bbox[2] - bbox[0], h = bbox[3] - bbox[1];
		long col = Math.round(bbox[0] / w), row = Math.round(bbox[1] / h);
		long size = Math.round(Math.log(w) / Math.log(2));
		return (int) (((col * 97) & 0xFF) << 16 | ((row * 89) & 0xFF) << 8 | ((size * 61 + 128) & 0xFF));
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(kv.substring(0, i).toUpperCase(), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		try {
			if (!"GetMap".equalsIgnoreCase(require(p, "REQUEST")))
				throw new WmsError("OperationNotSupported", "REQUEST");
			require(p, "LAYERS");
			require(p, "SRS");
			String format = require(p, "FORMAT");
			String type = format.equals("image/png") ? "png" : format.equals("image/jpeg") ? "jpeg" : null;
			if (type == null)
				throw new WmsError("InvalidFormat", "FORMAT");
			int width = positive(p, "WIDTH"), height = positive(p, "HEIGHT");
			String[] b = require(p, "BBOX").split(",");
			double[] bbox = new double[4];
			try {
				for (int i = 0; i < 4; i++)
					bbox[i] = Double.parseDouble(b[i]);
			} catch (RuntimeException e) {
				throw new WmsError("InvalidParameterValue", "BBOX");
			}
			if (b.length != 4 || bbox[0] >= bbox[2] || bbox[1] >= bbox[3])
				throw new WmsError("InvalidParameterValue", "BBOX");

			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int rgb = colour(bbox);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, type, out);
			send(ex, format, out.toByteArray());
		} catch (WmsError e) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">"
					+ "<ServiceException code=\"" + e.code + "\" locator=\"" + e.getMessage() + "\">"
					+ "Missing or bad parameter " + e.getMessage() + "</ServiceException></ServiceExceptionReport>\n";
			send(ex, "application/vnd.ogc.se_xml", xml.getBytes("UTF-8"));
		}
	}

	private static String require(Map<String, String> p, String name) throws WmsError {
		String v = p.get(name);
		if (v == null || v.isEmpty())
			throw new WmsError("MissingParameterValue", name);
		return v;
	}

	private static int positive(Map<String, String> p, String name) throws WmsError {
		try {
			int v = Integer.parseInt(require(p, name));
			if (v > 0 && v <= 4096)
				return v;
		} catch (NumberFormatException e) {
		}
		throw new WmsError("InvalidParameterValue", name);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static class WmsError extends Exception {
		final String code;

		WmsError(String code, String locator) {
			super(locator);
			this.code = code;
		}
	}
}
