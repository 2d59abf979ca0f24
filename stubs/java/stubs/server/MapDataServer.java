/*
 * Stand-in for the app's JSON data server (POI categories, POIs, equipment categories, equipment,
 * equipment detail, web pages and images), which can't be had here. Serves the made-up data set in
 * stubs/data/server (data.json and img/) over HTTP on localhost; "{base}" in data.json becomes
 * http://localhost:PORT. Run: java stubs.server.MapDataServer [port] [data dir] (default 18081).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapDataServer {

	public static final int DEFAULT_PORT = 18081;

	static final Pattern LIST = Pattern.compile("/api/(poi|equipment)/categories\\.json");
	static final Pattern POIS = Pattern.compile("/api/poi/category/([\\w-]+)/pois\\.geojson");
	static final Pattern EQUIPMENTS = Pattern.compile("/api/equipment/category/([\\w-]+)");
	static final Pattern DETAIL = Pattern.compile("/api/equipment/([\\w-]+)\\.json");
	static final Pattern PAGE = Pattern.compile("/(equipamiento|poi|actividad|video)/([\\w-]+)");
	static final Pattern IMAGE = Pattern.compile("/img/([\\w-]+\\.png)");

	final ObjectMapper mMapper = new ObjectMapper();
	final JsonNode mData;
	final File mImages;
	final String mBase;

	MapDataServer(File dataDir, String base) throws IOException {
		String text = new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8);
		mData = mMapper.readTree(text.replace("{base}", base));
		mImages = new File(dataDir, "img");
		mBase = base;
	}

	/** Starts the server on localhost:port with the data in stubs/data/server; stop() it when done. */
	public static HttpServer start(int port) throws IOException {
		return start(port, new File("stubs/data/server"));
	}

	public static HttpServer start(int port, File dataDir) throws IOException {
		final MapDataServer data = new MapDataServer(dataDir, "http://localhost:" + port);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				data.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port, new File(args.length > 1 ? args[1] : "stubs/data/server"));
		System.out.println("Map data server on http://localhost:" + port + "/");
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "Method not allowed");
			return;
		}
		Matcher m;
		if ((m = LIST.matcher(path)).matches()) {
			sendJson(exchange, "application/json", categoryList(m.group(1)));
		} else if ((m = POIS.matcher(path)).matches()) {
			sendJson(exchange, "application/geo+json", features(find(mData.path("poiCategories"), m.group(1))));
		} else if ((m = EQUIPMENTS.matcher(path)).matches()) {
			sendJson(exchange, "application/geo+json", features(find(mData.path("equipmentCategories"), m.group(1))));
		} else if ((m = DETAIL.matcher(path)).matches()) {
			sendJson(exchange, "application/json", mData.path("equipment").get(m.group(1)));
		} else if ((m = PAGE.matcher(path)).matches()) {
			String title = pageTitle(m.group(1), m.group(2));
			if (title == null) {
				send(exchange, 404, "text/plain", "Not found");
			} else {
				send(exchange, 200, "text/html; charset=utf-8",
						"<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
			}
		} else if ((m = IMAGE.matcher(path)).matches() && new File(mImages, m.group(1)).isFile()) {
			byte[] png = Files.readAllBytes(new File(mImages, m.group(1)).toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** {"result": [{"@id", "title", "icon"}]} for the POI or the equipment categories. */
	ObjectNode categoryList(String kind) {
		ObjectNode list = mMapper.createObjectNode();
		ArrayNode result = list.putArray("result");
		for (JsonNode category : mData.path(kind + "Categories")) {
			result.addObject()
					.put("@id", mBase + "/api/" + kind + "/category/" + category.path("id").asText())
					.put("title", category.path("title").asText())
					.put("icon", mBase + "/img/" + category.path("icon").asText());
		}
		return list;
	}

	static JsonNode find(JsonNode categories, String id) {
		for (JsonNode category : categories) {
			if (id.equals(category.path("id").asText())) {
				return category;
			}
		}
		return null;
	}

	ObjectNode features(JsonNode category) {
		if (category == null) {
			return null;
		}
		ObjectNode collection = mMapper.createObjectNode().put("type", "FeatureCollection");
		collection.set("features", category.path("features"));
		return collection;
	}

	/** Title of a place (equipamiento, poi), an event (actividad) or a video; null if unknown. */
	String pageTitle(String kind, String id) {
		if ("video".equals(kind)) {
			return mData.path("videos").path(id).textValue();
		}
		if ("actividad".equals(kind)) {
			for (JsonNode equipment : mData.path("equipment")) {
				for (JsonNode event : equipment.path("events").path("result")) {
					if (id.equals(event.path("id").asText())) {
						return event.path("title").asText();
					}
				}
			}
			return null;
		}
		for (JsonNode category : mData.path("equipamiento".equals(kind) ? "equipmentCategories" : "poiCategories")) {
			for (JsonNode feature : category.path("features")) {
				if (id.equals(feature.path("properties").path("id").asText())) {
					return feature.path("properties").path("title").asText();
				}
			}
		}
		return null;
	}

	void sendJson(HttpExchange exchange, String type, JsonNode body) throws IOException {
		if (body == null) {
			send(exchange, 404, "application/json", "{\"errorcode\":-1,\"msg\":\"Not found\"}");
		} else {
			send(exchange, 200, type + "; charset=utf-8", mMapper.writeValueAsString(body));
		}
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}
}
