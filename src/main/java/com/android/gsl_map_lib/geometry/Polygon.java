/*
 * Models a polygon as a collection of rings where component 0 is the outer boundary and any
 * further components are holes cut out of it. Area, bounds and diagonals come from the outer ring,
 * with hole areas subtracted, and containment tests delegate to LinearRing methods such as
 * containsPointEdge and containsEdge. Drawing walks every ring's points, fills the same per-point
 * pixel caches Point uses, joins the rings into one Path and fills it with the even-odd rule so
 * holes stay empty. As with Point, a null canvas only computes and stores pixels.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Polygon extends Collection  {
	
	public Polygon(){	
		this.init();
	}
	
	public Polygon(String projection){
		super(projection);
		this.init();
	}
	
	public Polygon(ArrayList<Geometry> components){
		super(components);
		this.init();
	}
	
	public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes){
		super(components,componentTypes);
		this.init();
	}
	
	public Polygon(ArrayList<Geometry> components, String projection){
		super(components, projection);
		this.init();
	}
	
	public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection){
		super(components,componentTypes, projection);
		this.init();
	}	

	protected void init(){
		// Polygons can be resized, unlike points.
		resizable = true;
	}

	/**
	 * Bounds come from the outer ring alone, since holes lie inside it; with no rings the bounds
	 * stay null.
	 */
	public void calculateBounds() {
		this._bounds = null;
		if (this._components.size() > 0)
			this.setBounds(this._components.get(0).getBounds());
	}

	/**
	 * Outer ring area minus each hole's area, every value taken as an absolute so ring orientation
	 * does not matter; e.g. an outer ring of 100 with holes of 20 and 5 gives 75.
	 */
	public double getArea(){
		double area = 0;
		if (this._components != null && this._components.size() > 0) {
			area += Math.abs(this._components.get(0).getArea());
			for (int i = 1, il = this._components.size(); i < il; i++) {
				area -= Math.abs(this._components.get(i).getArea());
			}
		}
		return area;
	}

	public boolean contains(double coordX, double coordY, String projection) {
		return this.containsPoint(coordX, coordY, projection);
	}
	
	public boolean contains(double coordX, double coordY, String projection, double tolerance) {
		return this.containsPoint(coordX, coordY, projection, tolerance);
	}
	
	public boolean contains(Geometry geometry) {
		return this.contains(geometry, 0);
	}
	
	/**
	 * The geometry must lie within the outer ring (with tolerance) and touch no hole edge at zero
	 * tolerance, and the loop stops at the first hole that fails. Component 0 is read
	 * unconditionally, so an empty polygon throws IndexOutOfBoundsException.
	 */
	public boolean contains(Geometry geometry, double tolerance) {
		int i = 0, l = this._components.size();
		boolean contains = ((LinearRing) this._components.get(i)).containsEdge(geometry, tolerance);
		i += 1;
		while(contains && i<l){
			// A hit on a hole edge turns contains false, which also ends the loop.
			contains = ((contains) && (((LinearRing)this._components.get(i)).containsEdge(geometry, 0, false) ? false : true));
			i += 1;
		}
		return contains;
	}

	/**
	 * Inside or on the edge of the outer ring (1 or 2) counts as inside. In a hole, 1 removes the
	 * point, while 2 ends the hole scan and keeps it.
	 */
	public boolean containsPoint(Point point) {
		int numRings = this._components.size();
		boolean contained = false;
		if (numRings > 0) {
			// With no rings the result stays false; at the outer ring only an outside result (0)
			// rejects.
			contained = (((LinearRing) this._components.get(0)).containsPointEdge(point) == 0) ? false : true;
			if (contained) {
				if (numRings > 1) {
					for (int i=1, l=numRings; i<l; i++) {
						int hole = ((LinearRing) this._components.get(i)).containsPointEdge(point);
						if (hole == 2) {
							break;
						} else if (hole == 1) {
							contained = false;
							break;
						}
					}
				}
			}
		}
		return contained;
	}
	
	/**
	 * Same ring logic as containsPoint(Point), but it passes raw coordinates and their projection
	 * to each ring.
	 */
	public boolean containsPoint(double coordX, double coordY, String projection) {
		int numRings = this._components.size();
		boolean contained = false;
		if (numRings > 0) {
			contained = (((LinearRing) this._components.get(0)).containsPointEdge(coordX, coordY, projection) == 0) ? false : true;
			if (contained) {
				if (numRings > 1) {
					for (int i=1, l=numRings; i<l; i++) {
						int hole = ((LinearRing) this._components.get(i)).containsPointEdge(coordX, coordY, projection);
						if (hole == 2) {
							break;
						} else if (hole == 1) {
							contained = false;
							break;
						}
					}
				}
			}
		}
		return contained;
	}
	
	/**
	 * Unlike the other variants, a point the outer ring reports as 2 skips the hole scan entirely
	 * and stays contained; only result 1 goes on to check holes.
	 */
	public boolean containsPoint(double coordX, double coordY, String projection, double tolerance) {
		int numRings = this._components.size();
		boolean contained = false;
		if (numRings > 0) {
			int res = ((LinearRing) this._components.get(0)).containsPointEdge(coordX, coordY, projection, tolerance);
			contained = (res == 0) ? false : true;
			if (contained) {
				if (res != 2) {
					if (numRings > 1) {
						for (int i=1, l=numRings; i<l; i++) {
							int hole = ((LinearRing) this._components.get(i)).containsPointEdge(coordX, coordY, projection, tolerance);
							if (hole == 2) {
								break;
							} else if (hole == 1) {
								contained = false;
								break;
							}
						}
					}
				}
			}
		}
		return contained;
	}
	
	/**
	 * Points use the point-in-polygon test. Lines and rings are first tested for crossing any
	 * ring, then for any vertex lying inside, which covers a line wholly within the polygon. Other
	 * collections recurse per component.
	 */
	public boolean intersects(Geometry geometry) {
		boolean intersect = false;
		int i, il;
		if (geometry instanceof Point) {
			intersect = this.containsPoint((Point)geometry);
		} else if ((geometry instanceof LineString) || (geometry instanceof LinearRing)) {
			for (i = 0, il = this._components.size(); i < il; i++) {
				intersect = geometry.intersects(this._components.get(i));
				if (intersect)
					break;
			}
			if (!intersect) {
				// Each vertex is cast to Point for containsPoint.
				for (i = 0, il = ((Collection)geometry).getComponents().size(); i < il; i++) {
					intersect = this.containsPoint((Point)((Collection)geometry).getComponent(i));
					if (intersect)
						break;
				}
			}
		} else {
			// For a Polygon argument the components are rings, so each recursive call takes the
			// line and ring branch above.
			for (i = 0, il = ((Collection)geometry).getComponents().size(); i < il; i++) {
				intersect = this.intersects(((Collection)geometry).getComponent(i));
				if (intersect) {
					break;
				}
			}
		}
		// The ring tests catch crossing edges or the other polygon having a vertex inside this
		// one; this extra check covers this polygon lying wholly inside the other by testing this
		// outer ring's vertices against it.
		if (!intersect && (geometry instanceof Polygon)) {
			LinearRing ring = (LinearRing)this.getComponent(0);
			for (i = 0, il = ring.getNumComponents(); i < il; i++) {
				intersect = ((Polygon)geometry).containsPoint((Point)ring.getComponent(i));
				if (intersect) {
					break;
				}
			}
		}
		return intersect;
	}
	
	public boolean intersects(double coordX, double coordY, String projection) {
		return this.containsPoint(coordX, coordY, projection);
	}
	
	/**
	 * Overlapping geometries are at distance 0; otherwise the Collection distance is used.
	 */
	public Double distanceTo(Geometry geometry) {
		double result = 0;
		if (!this.intersects(geometry)) {
			result = super.distanceTo(geometry);
		}
		return result;
	}

	public Double distanceTo(double coordX, double coordY, String projection) {
		double result = 0;
		if (!this.intersects(coordX, coordY, projection)) {
			result = super.distanceTo(coordX, coordY, projection);
		}
		return result;
	}
	
	/**
	 * Diagonals are taken from the outer ring only.
	 */
	public ArrayList<Point> getMinDiagonal() {
		return ((LinearRing) this._components.get(0)).getMinDiagonal();
	}
	
	public ArrayList<Point> getMaxDiagonal() {
		return ((LinearRing) this._components.get(0)).getMaxDiagonal();
	}
	
	/**
	 * Routes through the marker overload with a null marker, which draws the path.
	 */
	public void draw(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY, boolean clearComputedPixels) {
		this.draw(c, map, extent, style, (Marker)null, dispX, dispY, clearComputedPixels);
	}

	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, int dispX, int dispY, boolean clearComputedPixels) {
		this._drawPath(c, map, extent, style, dispX, dispY, clearComputedPixels);
	}

	public void draw(Canvas c, Map map, Extent extent, Paint style, Matrix scaleMatrix, boolean clearComputedPixels) {
		this.draw(c, map, extent, style, (Marker)null, scaleMatrix, clearComputedPixels);
	}

	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, Matrix scaleMatrix, boolean clearComputedPixels) {
		this._drawPath(c, map, extent, style, scaleMatrix, clearComputedPixels);
	}

	/**
	 * Builds one Path with a contour per ring. With a null canvas only each point's pixel cache is
	 * filled; with a canvas, stored pixels are reused and then cleared. Displacement is added only
	 * to path coordinates, never to the stored pixels.
	 */
	protected void _drawPath(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY, boolean clearComputedPixels) {
		Path path = null;
		if (!(c == null)) {
			path = new Path();
		}
		this._computing = true;
		for (int i=0, il=this._components.size(); i<il; i++) {
			LinearRing ring = (LinearRing) this._components.get(i);
			for (int j=0, l=ring._components.size(); j<l; j++) {
				Point point = (Point) ring._components.get(j);
				if (clearComputedPixels) {
					point.clearComputedPixel();
					point.clearPixel();
				}
				int pixel[] = point.getPixel();
				if (pixel == null || (c == null)) {
					// Stored without dispX and dispY, unlike Point.draw, because the offset is
					// added when the path is built.
					pixel = point.getPixelArray(map, extent);
					point.setPixel(pixel[0], pixel[1]);
				}
				if (!(path == null)) {
					if (j == 0) {
						path.moveTo((float) pixel[0] + dispX, (float) pixel[1] + dispY);
					} else {
						path.lineTo((float) pixel[0] + dispX, (float) pixel[1] + dispY);
					}
				}
				if (!(c == null)) {
					point.clearPixel();
				}
			}
			// Closing after each ring keeps every ring a separate closed contour for the fill
			// rule.
			if(!(path == null))
				path.close();
		}
		this._computing = false;
		if ((!(c == null)) && (!this._computing)) {
			// Even-odd fill leaves a hole empty: a ray from inside it crosses both the outer and
			// the hole boundary, an even count of 2.
			path.setFillType(Path.FillType.EVEN_ODD);
			c.drawPath(path, style);
		}
	}

	/**
	 * Same as the displacement version, but contours are built in raw map pixels and the whole
	 * path is then mapped through scaleMatrix once before drawing.
	 */
	protected void _drawPath(Canvas c, Map map, Extent extent, Paint style, Matrix scaleMatrix, boolean clearComputedPixels) {
		Path path = null;
		if (!(c == null)) {
			path = new Path();
		}
		this._computing = true;
		for (int i=0, il=this._components.size(); i<il; i++) {
			LinearRing ring = (LinearRing) this._components.get(i);
			for (int j=0, l=ring._components.size(); j<l; j++) {
				Point point = (Point) ring._components.get(j);
				if (clearComputedPixels) {
					point.clearComputedPixel();
					point.clearPixel();
				}
				int pixel[] = point.getPixel();
				if (pixel == null || (c == null)) {
					pixel = point.getPixelArray(map, extent);
					point.setPixel(pixel[0], pixel[1]);
				}
				if (!(path == null)) {
					if (j == 0) {
						path.moveTo((float) pixel[0], (float) pixel[1]);
					} else {
						path.lineTo((float) pixel[0], (float) pixel[1]);
					}
				}
				if (!(c == null)) {
					point.clearPixel();
				}
			}
		}
		if(!(path == null))
			path.close();
		this._computing =  false;
		if ((!(c == null)) && (!this._computing)) {
			// Transforming the finished path scales all rings together, rather than each point as
			// Point.draw does.
			path.transform(scaleMatrix);
			path.setFillType(Path.FillType.EVEN_ODD);
			c.drawPath(path, style);
		}
	}
	
	/**
	 * Builds a new polygon from cloneComponents and cloneComponentTypes; a null projection becomes
	 * the EPSG:4326 string.
	 */
	public Polygon clone(){	
		return new Polygon(this.cloneComponents(this._components), this.cloneComponentTypes(this._componentTypes), (this._projection != null) ? new String(this._projection) : "EPSG:4326");
	}
}
