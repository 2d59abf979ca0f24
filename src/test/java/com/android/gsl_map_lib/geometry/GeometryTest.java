/*
 * Tests the spatial predicates and distances of the geometry classes on shapes built from WKT, in
 * degrees under EPSG:4326 except in the last test, which uses a UTM projection. It covers
 * containment with holes and tolerances, intersection between geometries and with extents,
 * distances to polygons, lines, points and multipoints, bounds after an extent changes, and edge
 * hits on rings and lines when the point is given in either projection.
 */
package com.android.gsl_map_lib.geometry;

import static org.junit.Assert.*;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.format.WKT;

import lanleTro.cs.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeometryTest {
	private static final String P = "EPSG:4326";
	private final WKT wkt = new WKT();

	@Test
	public void polygonWithHoleContainsIntersectsAndMeasures() {
		Polygon poly = (Polygon) wkt.parseGeometry("POLYGON((0 0,10 0,10 10,0 10),(4 4,6 4,6 6,4 6))", P);
		assertTrue(poly.contains(1, 1, P));
		assertFalse(poly.contains(5, 5, P));   // in the hole
		assertFalse(poly.contains(11, 5, P));
		// x = 10.5 is 0.5 outside the right edge, which is within the tolerance of 1.
		assertTrue(poly.contains(10.5, 5, P, 1.0)); // outside, within tolerance
		assertTrue(poly.intersects(new Point(2, 2, P)));
		assertTrue(poly.intersects(wkt.parseGeometry("LINESTRING(-5 5,5 15)", P)));
		assertFalse(poly.intersects(wkt.parseGeometry("LINESTRING(20 0,20 10)", P)));
		assertTrue(poly.intersects(new Extent(8, 8, 20, 20, P)));
		assertEquals(0.0, poly.distanceTo(1, 1, P), 0);
		// (15, 5) is 5 to the right of the edge at x = 10.
		assertEquals(5.0, poly.distanceTo(15, 5, P), 1e-9);
		// (5, 15) is 5 above the top edge at y = 10.
		assertEquals(5.0, poly.distanceTo(new Point(5, 15, P)), 1e-9);
	}

	@Test
	public void lineAndPointTolerance() {
		LineString line = (LineString) wkt.parseGeometry("LINESTRING(0 0,10 0,10 10)", P);
		// (5, 3) is 3 above the first segment; (13, 14) is nearest the end (10, 10), at sqrt(9 +
		// 16) = 5.
		assertEquals(3.0, line.distanceTo(5, 3, P), 1e-9);
		assertEquals(5.0, line.distanceTo(13, 14, P), 1e-9);
		assertTrue(line.intersects(new Point(5, 0.5, P), 1.0));
		// A point 2 away from the line is beyond the tolerance of 1.
		assertFalse(line.intersects(new Point(5, 2, P), 1.0));
		assertTrue(line.intersects(wkt.parseGeometry("LINESTRING(5 -5,5 5)", P)));

		Point p = new Point(3, 4, P);
		assertEquals(5.0, p.distanceTo(0, 0, P), 1e-9);
		assertTrue(p.intersects(new Point(3.5, 4, P), 1.0));
		assertFalse(p.intersects(new Point(5, 4, P), 1.0));

		MultiPoint mp = (MultiPoint) wkt.parseGeometry("MULTIPOINT(0 0,10 10)", P);
		// The nearest member is (10, 10), at sqrt(1 + 1).
		assertEquals(Math.sqrt(2), mp.distanceTo(9, 9, P), 1e-9);
	}

	@Test
	public void rectangleAndExtentAnswerForTheirWholeCurrentBounds() {
		Rectangle r = new Rectangle(0, 0, 10, 10, P);
		assertTrue(r.intersects(new Point(5, 5, P), 0));
		assertTrue(r.intersects(5, 5, P, 0));
		assertTrue(r.intersects(new Rectangle(-5, -5, 10, 10, P), 0));
		assertFalse(r.intersects(new Point(15, 5, P), 1));

		Extent ext = new Extent(0, 0, 10, 10, P);
		// The geometry is fetched before setValues, so the next assertion shows that a geometry
		// fetched earlier does not keep the old bounds.
		ext.getGeometry();
		ext.setValues(20, 20, 30, 30, P);
		assertEquals(20, ext.getGeometry().getBounds().getMinX(), 0);
		// The line at y = 25 from x = 15 to 35 crosses the new extent from 20 to 30.
		assertTrue(ext.intersects(wkt.parseGeometry("LINESTRING(15 25,35 25)", P)));
	}

	@Test
	public void ringAndLineInUtmFindAPointOnTheirEdgeGivenInEitherProjection() {
		String utm = "EPSG:25830";
		// Converts the UTM point (440500, 4474500), halfway along the first edge of the triangle,
		// to degrees so the same place can be given in EPSG:4326.
		List<Double> onEdge = Utils.coordTransform(utm, P, 440500, 4474500);
		Point inDegrees = new Point(onEdge.get(0), onEdge.get(1), P);

		Polygon poly = (Polygon) wkt.parseGeometry("POLYGON((440000 4474000,441000 4475000,440000 4476000))", utm);
		LinearRing ring = (LinearRing) poly.getComponent(0);
		assertEquals(2, ring.containsPointEdge(new Point(440500, 4474500, utm), 1.0));
		// The result 2 is expected to be the same whether the point is given in UTM metres or in
		// degrees, so the ring converts a point given in another projection before it tests the
		// point.
		assertEquals(2, ring.containsPointEdge(inDegrees, 1.0));

		LineString line = (LineString) wkt.parseGeometry("LINESTRING(440000 4474000,441000 4475000)", utm);
		// The same point in degrees falls on the line given in UTM, within a tolerance of 1.
		assertTrue(line.contains(inDegrees.getX(), inDegrees.getY(), P, 1.0));
	}
}
