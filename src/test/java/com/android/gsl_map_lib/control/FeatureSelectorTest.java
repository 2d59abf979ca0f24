/*
 * Checks that a FeatureSelector added to a map selects the feature under a tap on the map panel,
 * moves the selection from one feature to another, and clears it when a tap hits nothing within
 * the tolerance. Each tap is a down event and an up event 50 ms apart, followed by draining the
 * main looper so any posted work runs before the assertions.
 */
package com.android.gsl_map_lib.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.format.WKT;
import com.android.gsl_map_lib.layer.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeatureSelectorTest {

	private static void tap(Map map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the tasks queued on the main looper, so work posted by the touch handling is done
		// before the selection is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapSelectsTheFeatureUnderItWithinToleranceAndNoneOutside() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 200 x 100 px at 0.5 degrees per pixel around (0,0): x -50..50, y -25..25
		Map map = new Map(activity, 200, 100, new ArrayList<Double>(Arrays.asList(1.0, 0.5)));
		// Lets any work the map posted during its creation run before the test moves it.
		shadowOf(Looper.getMainLooper()).idle();
		map.moveTo(0, 0, "EPSG:4326", 1);
		WKT wkt = new WKT();
		Vector layer = new Vector("pois");
		Feature square = new Feature(wkt.parseGeometry("POLYGON((-40 -20,-20 -20,-20 0,-40 0))", "EPSG:4326"));
		Feature point = new Feature(wkt.parseGeometry("POINT(20 10)", "EPSG:4326"));
		layer.addFeature(square);
		layer.addFeature(point);
		map.addLayer(layer);
		FeatureSelector selector = new FeatureSelector(true);
		map.addControl(selector);

		// Pixel (40, 70) maps to x = -50 + 40 * 0.5 = -30 and y = 25 - 70 * 0.5 = -10.
		tap(map, 40, 70);            // (-30,-10): inside the square
		assertSame(square, selector.getSelectedFeature());
		assertTrue(square.isSelected());

		// The point at (20, 10) is 1.5 and 0.5 degrees away, about 3.2 px at 0.5 degrees per
		// pixel. Selecting it is also expected to clear the square.
		tap(map, 143, 31);           // (21.5,9.5): 3 px from the point, tolerance 5 px
		assertSame(point, selector.getSelectedFeature());
		assertFalse(square.isSelected());
		assertTrue(point.isSelected());

		// x = 30 is 10 degrees, or 20 px, from the point, beyond the tolerance, so the selection
		// is cleared.
		tap(map, 160, 31);           // (30,9.5): 20 px from the point
		assertNull(selector.getSelectedFeature());
		assertFalse(point.isSelected());
	}
}
