/*
 * Parses Well-Known Text into the library's geometry classes and checks the vertices, the
 * component structure and the projection each result carries. The helper coords writes the
 * vertices back as text, so expected values read as plain strings. The second test covers decimal
 * truncation and the null returned for an unknown type, a bad number and text that is not WKT.
 */
package com.android.gsl_map_lib.format;

import static org.junit.Assert.*;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WKTTest {
	private final WKT wkt = new WKT();

	/** The geometry's vertices written back as "x y,x y,...". */
	private static String coords(Geometry g) {
		StringBuilder s = new StringBuilder();
		for (Point p : g.getVertices(false)) {
			// Commas go only between vertices; values print with Java's double formatting, so -20
			// appears as "-20.0".
			if (s.length() > 0) s.append(',');
			s.append(p.getX()).append(' ').append(p.getY());
		}
		return s.toString();
	}

	@Test
	public void textToGeometryAndBack() {
		Geometry p = wkt.parseGeometry("POINT (10.5 -20)", "EPSG:25830");
		assertTrue(p instanceof Point);
		assertEquals("10.5 -20.0", coords(p));
		assertEquals("EPSG:25830", p.getProjection());

		// A lower-case keyword and a newline inside the coordinate list are both expected to
		// parse.
		Geometry l = wkt.parseGeometry("linestring(0 0, 10 0,\n10 10)");
		assertTrue(l instanceof LineString);
		assertEquals("0.0 0.0,10.0 0.0,10.0 10.0", coords(l));

		Polygon poly = (Polygon) wkt.parseGeometry("POLYGON((0 0,10 0,10 10,0 10),(2 2,4 2,4 4,2 4))");
		assertEquals(2, poly.getNumComponents());
		// each ring is closed by repeating its first point
		assertEquals("0.0 0.0,10.0 0.0,10.0 10.0,0.0 10.0,0.0 0.0", coords(poly.getComponent(0)));
		assertTrue(poly.getComponent(1) instanceof LinearRing);
		// The outer 10 by 10 square gives 100, and the 2 by 2 hole takes away 4, which leaves 96.
		assertEquals(96.0, poly.getArea(), 1e-9);

		// Each point of the multipoint is written inside its own parentheses here.
		MultiPoint mp = (MultiPoint) wkt.parseGeometry("MULTIPOINT((1 2),(3 4))");
		assertEquals("1.0 2.0,3.0 4.0", coords(mp));
		MultiLineString ml = (MultiLineString) wkt.parseGeometry("MULTILINESTRING((0 0,1 1),(2 2,3 3,4 4))");
		assertEquals(2, ml.getNumComponents());
		assertEquals("2.0 2.0,3.0 3.0,4.0 4.0", coords(ml.getComponent(1)));
		MultiPolygon mpo = (MultiPolygon) wkt.parseGeometry("MULTIPOLYGON(((0 0,1 0,1 1)),((2 2,3 2,3 3)))");
		assertEquals(2, mpo.getNumComponents());
		// The second polygon's three points come back with the first one repeated, closing the
		// ring.
		assertEquals("2.0 2.0,3.0 2.0,3.0 3.0,2.0 2.0", coords(mpo.getComponent(1)));

		Collection gc = (Collection) wkt.parseGeometry("GEOMETRYCOLLECTION(POINT(1 2),LINESTRING(0 0,1 1))", "EPSG:25830");
		// The projection passed to parseGeometry is expected to reach the members of a collection.
		assertEquals("EPSG:25830", gc.getComponent(1).getProjection());
	}

	@Test
	public void truncatesDecimalsAndRejectsBadText() {
		wkt.setTruncateDecimals(2);
		// With two decimals, 1.23456 gives 1.23 and 4.5678 gives 4.57, so the last kept digit is
		// rounded.
		assertEquals("1.23 4.57", coords(wkt.parseGeometry("POINT(1.23456 4.5678)")));
		assertNull(wkt.parseGeometry("CIRCLE(1 2)"));
		assertNull(wkt.parseGeometry("POINT(1 x)"));
		assertNull(wkt.parseGeometry("not wkt"));
	}
}
