/*
 * Runs TPVVSermepaActivity against a TPVVGateway on local port 18082, started once for the class.
 * The first test reads the HTML form the activity loads into its WebView and checks its action and
 * signed fields, including the Base64 merchant parameters. It then posts the form itself as a
 * browser would, gives the reply to the JavaScript interface and follows the KO address, expecting
 * the activity to finish with result -2. The second test presses back before any answer and
 * expects result -1.
 */
package com.sylerio.android.tpvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.tpvv.TPVVGateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TPVVSermepaActivityTest {

	/**
	 * Both tests share this one gateway, started before the first and stopped after the last.
	 */
	private static TPVVGateway gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// the port of config_tpvv_sermepa_url
		gateway = new TPVVGateway(18082);
		gateway.start();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	private static TPVVSermepaActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TPVVSermepaActivity.class)
				.putExtra("amount", 19.99).putExtra("order", " 0001AB ")
				.putExtra("merchant_code", "999008881").putExtra("merchant_terminal", "1")
				.putExtra("currency", "978").putExtra("merchant_transaction_type", "0")
				.putExtra("signature_version", "HMAC_SHA256_V1").putExtra("signature", "c2lnbmF0dXJl");
		// setup takes the activity through create, start and resume, so the form page is already
		// loaded into the WebView.
		return Robolectric.buildActivity(TPVVSermepaActivity.class, intent).setup().get();
	}

	private static WebView webView(TPVVSermepaActivity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The WebView is expected as the first child of the first child of the content view.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Returns the first capture group, and fails with the regex as its message if there is no
	 * match.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	public void postsSignedFormToGatewayAndNotPaidAnswerFinishesWithError() throws Exception {
		TPVVSermepaActivity activity = start();
		WebView webView = webView(activity);
		// The WebView's first child is the loading view, which stays visible until the reply page
		// is checked.
		View loading = webView.getChildAt(0);
		assertEquals(View.VISIBLE, loading.getVisibility());

		String page = shadowOf(webView).getLastLoadData().data;
		String action = find("action='([^']*)'", page);
		assertEquals("http://localhost:18082/pay", action);
		Map<String, String> form = new LinkedHashMap<String, String>();
		// Collects every single-quoted name/value pair in page order, the order in which they are
		// posted.
		Matcher field = Pattern.compile("name='(\\w+)' value='([^']*)'").matcher(page);
		while (field.find()) {
			form.put(field.group(1), field.group(2));
		}
		assertEquals("HMAC_SHA256_V1", form.get("Ds_SignatureVersion"));
		assertEquals("c2lnbmF0dXJl", form.get("Ds_Signature"));
		// The decoded JSON is compared as an exact string, so key order and value formatting both
		// count.
		String parameters = new String(Base64.getDecoder().decode(form.get("Ds_MerchantParameters")), StandardCharsets.UTF_8);
		assertEquals("{\"DS_MERCHANT_MERCHANTCODE\":\"999008881\",\"DS_MERCHANT_TERMINAL\":\"1\""
				+ ",\"DS_MERCHANT_CURRENCY\":\"978\",\"DS_MERCHANT_URLKO\":\"https://example/URL_KO\""
				+ ",\"DS_MERCHANT_URLOK\":\"https://example/URL_OK\",\"DS_MERCHANT_AMOUNT\":\"1999\""
				+ ",\"DS_MERCHANT_ORDER\":\"0001AB\",\"DS_MERCHANT_TRANSACTIONTYPE\":\"0\""
				+ ",\"DS_MERCHANT_MERCHANTURL\":\"http://localhost:18082/notify\"}", parameters);

		// the browser's part: submit the form to the gateway
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			// Values are URL-encoded because Base64 text can contain '+', '/' and '=', which would
			// otherwise be misread in the body.
			body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(action).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until read returns -1, so the whole reply is collected.
		for (int n; (n = in.read(buf)) != -1;) {
			answer.write(buf, 0, n);
		}
		String html = answer.toString("UTF-8");

		// the page finished: its HTML goes to the JavaScript interface, which hides the loading view
		((TPVVSermepa.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsInterface"))
				.checkHTML("<head>" + html + "</head>");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, loading.getVisibility());

		// then the page sends the browser on to the KO address
		String ko = find("url=([^']*)'", html);
		// true means the client took over the load; reaching the KO address finishes the activity
		// with -2.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ko));
		assertTrue(activity.isFinishing());
		assertEquals(-2, shadowOf(activity).getResultCode());
	}

	@Test
	public void backBeforeAnyAnswerCancels() {
		TPVVSermepaActivity activity = start();
		// true means the activity consumed the key; leaving before any answer finishes with -1.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		assertEquals(-1, shadowOf(activity).getResultCode());
	}
}
