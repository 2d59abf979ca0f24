/*
 * Exercises Map under Robolectric on a 200 by 100 pixel view with four zoom levels, where each
 * test starts centred on (10, 20) at level 2. The tests check conversions between pixels and
 * coordinates, zoom and pan limits, the two scale values, scale-limit events fired by moves, the
 * stopping of animations on destroy, and how EventsManager dispatches to its listeners.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapTest {
	private Map map;

	@Before
	public void setUp() {
		// 200 x 100 px; levels 0..3 at 2, 1, 0.5 and 0.25 degrees per pixel
		map = new Map(Robolectric.buildActivity(Activity.class).setup().get(), 200, 100,
				new ArrayList<Double>(Arrays.asList(2.0, 1.0, 0.5, 0.25)));
		// Level 2 is 0.5 degrees per pixel, so the view spans 100 by 50 degrees: x from -40 to 60
		// and y from -5 to 45.
		map.moveTo(10, 20, "EPSG:4326", 2);
	}

	private static void assertExtent(Extent e, double minX, double minY, double maxX, double maxY) {
		assertEquals(minX, e.getMinX(), 1e-9);
		assertEquals(minY, e.getMinY(), 1e-9);
		assertEquals(maxX, e.getMaxX(), 1e-9);
		assertEquals(maxY, e.getMaxY(), 1e-9);
	}

	@Test
	public void pixelsAndCoordinatesAtExtentAndResolution() {
		assertEquals(0.5, map.getResolution(), 0);
		assertExtent(map.getExtent(), -40, -5, 60, 45);
		Pixel centre = map.getPixelFromCoord(new Coordinates(10, 20, "EPSG:4326"));
		assertEquals(100, centre.getX());
		assertEquals(50, centre.getY());
		assertArrayEquals(new int[] { 0, 0 }, map.getPixelFromCoordArray(-40, 45, "EPSG:4326"));
		// Pixel (50, 100) gives x = -40 + 50 * 0.5 = -15 and y = 45 - 100 * 0.5 = -5, since y
		// grows downward from the top edge.
		Coordinates c = map.getCoordFromPixel(new Pixel(50, 100), false);
		assertEquals(-15, c.getX(), 1e-9);
		assertEquals(-5, c.getY(), 1e-9);
		// A resolution of 0.3 lies between level 2 (0.5) and level 3 (0.25), and the expected
		// answer is level 3.
		assertEquals(3, map.getZoomForResolution(0.3));
		// Fitting 160 by 60 degrees into 200 by 100 px needs at least 0.8 degrees per pixel, so
		// level 1 at 1.0 is expected.
		assertEquals(1, map.getZoomForExtent(new Extent(0, 0, 160, 60, "EPSG:4326")));
	}

	@Test
	public void zoomingAndPanningMoveTheExtent() {
		map.zoomTo(3);
		// At 0.25 degrees per pixel the view is 50 by 25 degrees around (10, 20).
		assertExtent(map.getExtent(), -15, 7.5, 35, 32.5);
		map.zoomTo(7); // beyond the last level: stays at 3
		assertEquals(3, map.getZoomLvl());
		map.moveTo(100, -30);
		assertExtent(map.getExtent(), 75, -42.5, 125, -17.5);
		// a view crossing the maximum extent (-180..180, -90..90) is shifted back inside
		map.zoomTo(1);
		map.moveTo(170, 80);
		// At level 1 the view is 200 by 100 degrees; centred on (170, 80) it would reach 270 and
		// 130, so it is pushed back to end at 180 and 90.
		assertExtent(map.getExtent(), -20, -10, 180, 90);
	}

	@Test
	public void scalesMeasureTheTopEdgeAtTheScreenDensity() {
		// the top edge runs from (-40, 45) to (60, 45); 200 px show it
		double centimetersPerPixel = map.getCoordDistanceInMeters(new Coordinates(-40, 45, "EPSG:4326"),
				new Coordinates(60, 45, "EPSG:4326")) / 200 * 100;
		// The map scale is expected to equal centimetres per pixel divided by 5/1024, while the
		// actual scale uses the physical pixel width of 2.54/xdpi cm.
		assertEquals(centimetersPerPixel / (5.0 / 1024), map.getMapScale(), 1e-6);
		float xdpi = map.getContext().getResources().getDisplayMetrics().xdpi;
		assertEquals(1, map.getActualScale() / (centimetersPerPixel / (2.54 / xdpi)), 1e-6);
	}

	@Test
	public void zoomingMovesCheckScaleLimitsOnTheNewExtent() {
		final ArrayList<String> got = new ArrayList<String>();
		ActionListener listener = e -> got.add(e.getType());
		map.getEvents().register(listener, "scalelimithidelayer");
		map.getEvents().register(listener, "scalelimitshowlayer");
		// The limit lies halfway between the scale at level 2 and at resolution 0.25, so going to
		// level 3 crosses it and fires the show event, and going back to level 2 crosses it again
		// and fires the hide event.
		map.addScaleLimit((map.getActualScale() + map.getActualScaleFromResolution(0.25)) / 2, "limited");
		map.moveTo(10, 20, "EPSG:4326", 3);
		assertEquals(Arrays.asList("scalelimitshowlayer"), got);
		map.moveTo(new Coordinates(10, 20, "EPSG:4326"), 2);
		assertEquals(Arrays.asList("scalelimitshowlayer", "scalelimithidelayer"), got);
	}

	@Test
	public void destroyingTheMapStopsAnAnimation() throws Exception {
		AnimatedGraphicObject loading = new AnimatedGraphicObject(new ArrayList<Bitmap>(Arrays.asList(
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))));
		map.addGraphicObject(loading);
		map.destroy();
		Field thread = AnimatedGraphicObject.class.getDeclaredField("_animThread");
		thread.setAccessible(true);
		((Thread) thread.get(loading)).join(2000);
		assertFalse(((Thread) thread.get(loading)).isAlive());
	}

	@Test
	public void eventsReachRegisteredListeners() {
		final ArrayList<String> got = new ArrayList<String>();
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event e) {
				got.add(e.getType() + (e.getObject() instanceof Extent ? " " + ((Extent) e.getObject()).getMinX() : ""));
				return false;
			}
		};
		map.getEvents().register(listener, "zoomchangedin");
		map.getEvents().register(listener, "extentchanged");
		map.zoomTo(3);
		map.moveTo(0, 0);
		map.getEvents().unregister(listener, "extentchanged");
		map.moveTo(1, 1);
		// Only one extentchanged is expected: the one from moveTo(0, 0) at level 3, where the view
		// spans x -25 to 25. The last move comes after unregistering, so it adds nothing.
		assertEquals(Arrays.asList("zoomchangedin", "extentchanged -25.0"), got);
	}

	@Test
	public void firstConsumerStopsTheRestAndAFailingListenerDoesNot() {
		EventsManager events = new EventsManager();
		final StringBuilder calls = new StringBuilder();
		events.register(e -> { calls.append('a'); throw new IllegalStateException("boom"); }, "tap");
		events.register(e -> { calls.append('b'); return false; }, "other");
		events.register(e -> { calls.append('c'); return true; }, "tap");
		events.register(e -> { calls.append('d'); return false; }, "tap");
		// The tap listeners run in registration order: 'a' throws and is passed over, 'c' consumes
		// the event so 'd' never runs, and 'b' listens for another type. trigger returns true when
		// a listener consumed the event and false when none did, as with "none".
		assertTrue(events.trigger(new Event("tap")));
		assertEquals("ac", calls.toString());
		assertFalse(events.trigger(new Event("none")));
	}
}
