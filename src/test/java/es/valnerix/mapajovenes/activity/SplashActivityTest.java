/*
 * Robolectric tests of SplashActivity's map button. With the rule's server the button loads
 * categories, then each category's POIs, into the Application and starts MainActivity. Several
 * tests stop the rule's server with after() and put another HttpServer on the same port, then call
 * before() in finally. The replacement serves empty data, holds the category POI requests, or
 * fails every request. Together these check empty lists, leaving during a load, the no-connection
 * dialog and the error alert.
 */
package es.valnerix.mapajovenes.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.MapDataServerRule;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.model.POI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MapDataServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static es.valnerix.mapajovenes.MapDataServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public MapDataServerRule server = new MapDataServerRule();

	SplashActivity splash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	static String message(Dialog d) {
		// A missing dialog or message view gives null instead of throwing, so waitFor can poll
		// before any dialog exists.
		TextView tv = d == null ? null : (TextView) d.findViewById(android.R.id.message);
		return tv == null ? null : tv.getText().toString();
	}

	@Test
	public void mapButtonLoadsCategoriesAndEquipmentThenStartsMap() throws Exception {
		final SplashActivity a = splash();
		a.findViewById(R.id.btn_goto_map).performClick();
		// Loading finishes off the main thread, so waitFor polls. peekNextStartedActivity leaves
		// the intent queued for getNextStartedActivity to read on the next line.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		List<Category> categories = ((Application) a.getApplication()).getCategories();
		// There are five categories. The first three hold plain POIs and the last two hold
		// equipment (i >= 3), and every POI carries its category's icon URL.
		assertEquals(5, categories.size());
		int[] sizes = {2, 2, 1, 2, 1};
		for (int i = 0; i < sizes.length; i++) {
			Category c = categories.get(i);
			assertEquals(c.getName(), sizes[i], c.getPois().size());
			for (POI poi : c.getPois()) {
				assertEquals(c.getIconUrl(), poi.getIconUrl());
				assertEquals(c.getName(), i >= 3, poi.isEquipment());
			}
		}
		assertEquals("Centros de juventud", categories.get(3).getName());
		POI bar = categories.get(0).getPois().get(0);
		assertEquals("Conciertos de grupos locales los viernes. ", bar.getDescription());
		assertEquals(675210.0, bar.getCoordinates()[0], 0);
		POI centre = categories.get(3).getPois().get(0);
		assertEquals("menores", Application.UNDERAGE_CATEGORY);
		// Equipment from "Centros de juventud" is placed under the underage category, not under
		// the name of the category it came from.
		assertEquals(Application.UNDERAGE_CATEGORY, centre.getCategory());
		assertEquals("Calle Delicias 12", centre.getDescription());
	}

	@Test
	public void emptyCategoryListsStillStartTheMap() throws Exception {
		// Stopping the rule's server frees its port for the replacement.
		server.after();
		File dir = Files.createTempDirectory("empty").toFile();
		Files.write(new File(dir, "data.json").toPath(), "{}".getBytes());
		// The replacement server is given a directory whose data.json holds only an empty object,
		// and the map must still start.
		HttpServer empty = MapDataServer.start(MapDataServerRule.PORT, dir);
		try {
			final SplashActivity a = splash();
			a.findViewById(R.id.btn_goto_map).performClick();
			waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		} finally {
			empty.stop(0);
			server.before();
		}
	}

	@Test
	public void leavingWhileCategoryPOIsLoadStartsNothingMore() throws Exception {
		server.after();
		HttpServer held = MapDataServer.start(MapDataServerRule.PORT);
		final CountDownLatch left = new CountDownLatch(1);
		// This handler blocks each category POI request until the latch opens, then answers 500.
		// That keeps the POI loads pending while the activity is torn down.
		held.createContext("/api/poi/category/", exchange -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		try {
			ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
			SplashActivity a = controller.get();
			a.findViewById(R.id.btn_goto_map).performClick();
			// Categories become non-null once the category list has loaded, and at that point the
			// POI requests are stuck on the latch.
			waitFor(() -> ((Application) a.getApplication()).getCategories() != null);
			// The activity is destroyed before the latch is released, so the 500 answers arrive
			// after it has gone.
			controller.pause().stop().destroy();
			left.countDown();
			// Idling the main looper 100 times with 10 ms sleeps gives the failed requests about a
			// second to post their results back before the checks.
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNull(shadowOf(a).peekNextStartedActivity());
			assertNull(((Application) a.getApplication()).getCategories());
		} finally {
			held.stop(0);
			server.before();
		}
	}

	@Test
	public void withoutConnectionShowsTheNoConnectionDialog() {
		SplashActivity a = splash();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the dialog is shown during the click itself, so no waitFor is
		// needed, and categories stay null because nothing was loaded.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_goto_map).performClick();
		assertEquals("No hay conexión a Internet.", message(ShadowDialog.getLatestDialog()));
		assertNull(((Application) a.getApplication()).getCategories());
	}

	@Test
	public void serverErrorShowsTheErrorAlert() throws Exception {
		server.after();
		// The server binds the loopback address on the rule's port. Its "/" context catches every
		// path and answers 500 with no body (length -1).
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MapDataServerRule.PORT), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			final SplashActivity a = splash();
			a.findViewById(R.id.btn_goto_map).performClick();
			waitFor(() -> "No se han podido cargar los datos del mapa.".equals(message(ShadowDialog.getLatestDialog())));
			assertTrue(shadowOf(a).peekNextStartedActivity() == null);
		} finally {
			failing.stop(0);
			server.before();
		}
	}
}
