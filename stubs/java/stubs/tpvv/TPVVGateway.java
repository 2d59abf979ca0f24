/*
 * Stand-in for the TPVV (Sermepa) card payment gateway, a bank's billing service that can't be had here.
 * A plain HTTP server on localhost (config_tpvv_sermepa_url points at it): POST /pay takes the form
 * TPVVSermepa builds (Ds_SignatureVersion, Ds_MerchantParameters, Ds_Signature) and always answers not paid,
 * with a page sending the browser on to the merchant's KO address (DS_MERCHANT_URLKO in the Base64
 * merchant parameters). /notify is the merchant notification address (config_tpvv_sermepa_url_callback)
 * and only answers OK. No key, no signature check: nothing lets a payment pass.
 */
package stubs.tpvv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TPVVGateway {

	private static final Pattern URL_KO = Pattern.compile("\"DS_MERCHANT_URLKO\"\\s*:\\s*\"([^\"]*)\"");

	private final HttpServer server;

	public TPVVGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pay", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				pay(exchange);
			}
		});
		server.createContext("/notify", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				readAll(exchange.getRequestBody());
				answer(exchange, 200, "text/plain", "OK");
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void pay(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		String parameters = form.get("Ds_MerchantParameters");
		if (!"POST".equals(exchange.getRequestMethod()) || form.get("Ds_SignatureVersion") == null
				|| form.get("Ds_Signature") == null || parameters == null) {
			answer(exchange, 400, "text/plain", "Missing Ds_SignatureVersion, Ds_MerchantParameters or Ds_Signature");
			return;
		}
		Matcher m;
		try {
			m = URL_KO.matcher(new String(Base64.getDecoder().decode(parameters), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			answer(exchange, 400, "text/plain", "Ds_MerchantParameters is not Base64");
			return;
		}
		if (!m.find()) {
			answer(exchange, 400, "text/plain", "No DS_MERCHANT_URLKO");
			return;
		}
		String ko = m.group(1).replace("&", "&amp;").replace("'", "&#39;");
		answer(exchange, 200, "text/html; charset=utf-8", "<html><head>"
				+ "<meta http-equiv='refresh' content='0;url=" + ko + "'/></head>"
				+ "<body><p>Operación denegada: pago no realizado.</p>"
				+ "<a href='" + ko + "'>Continuar</a></body></html>");
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int read;
		while ((read = in.read(data)) != -1) {
			buf.write(data, 0, read);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
