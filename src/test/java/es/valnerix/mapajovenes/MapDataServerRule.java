package es.valnerix.mapajovenes;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.server.Service;
import es.valnerix.mapajovenes.server.operation.GetCategories;
import es.valnerix.mapajovenes.server.operation.GetCategoryPOIs;
import es.valnerix.mapajovenes.server.operation.GetEquipmentCategories;
import es.valnerix.mapajovenes.server.operation.GetEquipments;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.server.MapDataServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the data server stand-in on the port the config strings name, and waits for the app's requests. */
public class MapDataServerRule extends ExternalResource {

	public static final int PORT = MapDataServer.DEFAULT_PORT;
	HttpServer mServer;

	@Override
	public void before() throws IOException {
		// the port is fixed by the config strings: wait while another test run on this machine holds it
		for (int i = 0; mServer == null; i++) {
			try {
				mServer = MapDataServer.start(PORT);
			} catch (java.net.BindException e) {
				if (i == 600) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	@Override
	public void after() {
		mServer.stop(0);
		mServer = null;
	}

	/** Idles the main looper until the condition holds (background requests post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Handler that records the outcome of one operation. */
	public static class Result implements Service.RequestHandler {
		public Object response;
		public Integer code;
		public String message;
		public Throwable error;
		public boolean done;

		public void onSuccess(Object operationResult) {
			response = operationResult;
			done = true;
		}

		public void onFailure(Object operationResult, int statusCode, String responseBody, Throwable error) {
			response = operationResult;
			code = statusCode;
			message = responseBody;
			this.error = error;
			done = true;
		}

		public void onCancelled() {
			done = true;
		}
	}

	/** Starts an operation with a fresh handler and waits for its outcome. */
	public static Result call(Function<Result, ?> start) throws InterruptedException {
		final Result result = new Result();
		start.apply(result);
		waitFor(() -> result.done);
		return result;
	}

	/** Loads the categories, POIs, equipment categories and equipment as the splash screen does. */
	public static List<Category> loadCategories(Application app) throws InterruptedException {
		final Service s = app.getService();
		List<Category> categories = new ArrayList<>(((GetCategories.Response) call(h -> s.getCategories(null, h, -1,
				new GetCategories.Request())).response).categories);
		for (final Category c : categories) {
			c.setPois(((GetCategoryPOIs.Response) call(h -> s.getCategoryPOIs(null, h, -1,
					new GetCategoryPOIs.Request(), c.getUrl())).response).pois);
		}
		List<Category> equipment = ((GetEquipmentCategories.Response) call(h -> s.getEquipmentCategories(null, h, -1,
				new GetEquipmentCategories.Request())).response).categories;
		for (final Category c : equipment) {
			c.setPois(((GetEquipments.Response) call(h -> s.getEquipments(null, h, -1,
					new GetEquipments.Request(), c.getUrl())).response).equipments, Application.UNDERAGE_CATEGORY);
		}
		categories.addAll(equipment);
		app.setCategories(categories);
		return categories;
	}
}
