/*
 * Tests the Google layer and its GSLMapView inside a Robolectric activity. It checks how the layer
 * maps between zoom levels and resolutions, and how the Map swaps its own resolution list for the
 * layer's while the Google view is visible. It also checks how the view turns zoom, zoom about a
 * point and scrolling into Web Mercator bounds. Tests that use the view idle the main looper
 * first, because the view reports ready only after the queued work has run.
 */
package com.android.gsl_map_lib.layer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleTest {

	/**
	 * Compares each corner component to within 1e-6 degrees, taking arguments in south, west,
	 * north, east order.
	 */
	private static void assertBounds(LatLngBounds b, double s, double w, double n, double e) {
		assertEquals(s, b.southwest.latitude, 1e-6);
		assertEquals(w, b.southwest.longitude, 1e-6);
		assertEquals(n, b.northeast.latitude, 1e-6);
		assertEquals(e, b.northeast.longitude, 1e-6);
	}

	@Test
	public void resolutionsDescendFromLevelZero() {
		Google google = new Google("google", "", true);
		// 0.5 lies between the resolutions of levels 1 and 2 and the answer is 2, so the lookup
		// settles on the finer level.
		assertEquals(2, google.getZoomForResolution(0.5));     // between levels 1 and 2
		// Zoom 0 is the Web Mercator level-0 resolution: the equator's 40075016.686 m over 256 px
		// gives about 156543.03 m per pixel.
		assertEquals(156543.03, google.getMercatorResolution(0), 0.01);
	}

	@Test
	public void leavingGoogleRestoresTheMapResolutionsInTheSameProjection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = new Map(activity, 256, 256, new ArrayList<Double>(Arrays.asList(2.0, 1.0, 0.5, 0.25)));
		map.moveTo(10, 20, "EPSG:4326", 1);
		Google google = new Google("google", "", 0, 21, true);
		map.addLayer(google);
		// The looper must run so the Google map is ready before its view is toggled.
		shadowOf(Looper.getMainLooper()).idle();
		map.getGoogleView().setVisibility(View.VISIBLE);
		// While the Google view is visible, the map takes the layer's resolution list, so their
		// first entries match.
		assertEquals(google.getResolutions().get(0), map.getResolutions().get(0));
		map.getGoogleView().setVisibility(View.INVISIBLE);
		assertEquals(Arrays.asList(2.0, 1.0, 0.5, 0.25), map.getResolutions());
		// Google stays the base layer, there being no other, so a second visit saves no zoom
		map.getGoogleView().setVisibility(View.VISIBLE);
		map.getGoogleView().setVisibility(View.INVISIBLE);
	}

	@Test
	public void layerBecomesReadyAndTheViewMovesTheCameraByWebMercator() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = new Map(activity, 256, 256);
		Google google = new Google("google", "", true);
		map.addLayer(google);
		GSLMapView view = google.getGoogleMapObject();
		// Until the looper idles the map is not ready, so setCenter has no effect and there are no
		// bounds yet.
		assertFalse(view.isMapReady());
		view.setCenter(new LatLng(10, 10));   // ignored until the map is ready
		assertNull(view.getGoogleBounds());

		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isMapReady());
		// A 256 x 256 layout gives the view the pixel size from which the expected bounds are
		// worked out.
		view.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 256, 256);

		// zoom 2: the world is 1024 px wide, so 256 px span 90 degrees of longitude
		view.setCenter(new LatLng(0, 0));
		view.setZoom(2);
		assertEquals(2, google.getZoom());
		// 128 px is one eighth of the 1024 px world, so its Mercator y is pi/4, and
		// atan(sinh(pi/4)) gives a latitude of 40.98.
		assertBounds(view.getGoogleBounds(), -40.97989807, -45, 40.97989807, 45);

		// one level in about a point 64 px right of the centre: that point stays under it
		view.zoomBy(1, new Point(192, 128));
		assertEquals(3, view.getZoom());
		assertEquals(11.25, google.getCenter().longitude, 1e-9);
		assertBounds(view.getGoogleBounds(), -21.94304553, -11.25, 21.94304553, 33.75);

		// At zoom 3, 64 px east adds 11.25 degrees of longitude. A dy of -64 moves the centre
		// north by pi/16 in Mercator y, and atan(sinh(pi/16)) is about 11.18 degrees.
		view.scrollViewBy(64, -64);
		assertEquals(22.5, view.getMapCenter().longitude, 1e-9);
		assertEquals(11.17840187, view.getMapCenter().latitude, 1e-6);
		assertBounds(view.getGoogleBounds(), -11.17840187, 0, 31.95216224, 45);

		// A zoom past the range passed to the layer's constructor is clamped to 21.
		view.setZoom(30);
		assertEquals(21, view.getZoom());
		assertEquals(21, google.getMaxZoomLevelAvailable());
	}
}
