/*
 * Represents a single map coordinate as a Geometry, keeping x, y and optional z alongside a
 * Coordinates object that getX and getY read from. Projection changes go through a per-point cache
 * of coordinate sets keyed by projection name, falling back to Utils.coordTransform when a
 * projection is not cached yet. Drawing uses two pixel caches: the computed pixel is the raw map
 * position from Map.getPixelFromCoordArray and persists across draws, while the pixel adds
 * displacement or matrix scaling and is cleared after each canvas draw. A draw call with a null
 * canvas only fills these caches, so a later call with a canvas can reuse them.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.graphicobject.Marker;

import lanleTro.cs.Utils;

import java.util.ArrayList;

public class Point extends Geometry  {

	protected Double _x = null;
	protected Double _y = null;
	protected Double _z = null;
	/**
	 * Only created by init when a projection and both x and y are set; getX, getY, calculateBounds
	 * and changeProjection all read it.
	 */
	protected Coordinates _coords = null;
	/**
	 * Maps a projection name to the Coordinates held for it; init seeds it with the starting
	 * projection and changeProjection adds each newly transformed one, so switching back reuses
	 * stored values instead of transforming again.
	 */
	protected NameValueList coordinatesList;
	protected Extent _extent = null;
	/**
	 * Final pixel position including displacement or matrix scaling; set by draw while computing
	 * and cleared once it is painted on a canvas.
	 */
	protected Integer _pixelX = null;
	protected Integer _pixelY = null;
	/**
	 * Raw map pixel before displacement or scaling; kept until clearComputedPixel so repeated
	 * draws skip the map lookup.
	 */
	protected Integer _computedPixelX = null;
	protected Integer _computedPixelY = null;


	/**
	 * Constructor. Create new Point with coordinates xCoord,yCoord.
	 * @param double xCoord Coordinate of the new Point.
	 * @param double yCoord Coordinate of the new Point.
	 */
	public Point(double xCoord,double yCoord){
		this._x = xCoord;
		this._y = yCoord;
		this.init();		
	}

	/**
	 * Constructor. Create new Point with coordinates xCoord,yCoord,zCoord.
	 * @param double xCoord Coordinate of the new Point.
	 * @param double yCoord Coordinate of the new Point.
	 * @param double zCoord Coordinate of the new Point.
	 */
	public Point(double xCoord,double yCoord,double zCoord){
		this._x = xCoord;
		this._y = yCoord;
		this._z = zCoord;
		this.init();		
	}

	/**
	 * Constructor. Create new Point with coordinates xCoord,yCoord,zCoord and projection projection.
	 * @param double xCoord Coordinate of the new Point.
	 * @param double yCoord Coordinate of the new Point.
	 * @param double zCoord Coordinate of the new Point.
	 * @param String projection Projection to use in the Point.
	 * @return Point with the especified projection.
	 */
	public Point(double xCoord,double yCoord, double zCoord, String projection){
		super(projection);
		this._x = xCoord;
		this._y = yCoord;
		this._z = zCoord;
		this.init();
	}

	/**
	 * Constructor. Create new Point with coordinates xCoord,yCoord and projection projection.
	 * @param double xCoord Coordinate of the new Point.
	 * @param double yCoord Coordinate of the new Point.
	 * @param String projection Projection to use in the Point.
	 * @return Point with the especified projection.
	 */
	public Point(double xCoord,double yCoord, String projection) {
		super(projection);
		this._x = xCoord;
		this._y = yCoord;
		this.init();
	}

	/**
	 * Constructor. Create new Point with coordinates in Coordinates coords.
	 * @param Coordinates coords Coordinates with which the new Point must be created.
	 * @return Point with the especified projection.
	 */
	public Point(Coordinates coords) {
		super(coords.getProjection());
		this._x = coords.getX();
		this._y = coords.getY();
		this.init();
	}

	/**
	 * Fills the computed-pixel cache from the map only when it is empty and returns a fresh array,
	 * so callers may add offsets to it without changing the cache.
	 */
	protected int[] getPixelArray(Map map, Extent extent) {
		if (!this.hasComputedPixel()) {
			int[] values = map.getPixelFromCoordArray(this._coords.getX(), this._coords.getY(), this._coords.getProjection(), extent);
			this.setComputedPixel(values[0], values[1]);
		}
		return new int[] {this._computedPixelX, this._computedPixelY};
	}

	protected int[] getPixel() {
		int pixel[] = null;
		if(this.hasPixel()) {
			pixel = new int[2];
			pixel[0] = this._pixelX;
			pixel[1] = this._pixelY;
		}
		return pixel;
	}

	protected void setPixel(Integer pX, Integer pY) {
		this._pixelX = pX;
		this._pixelY = pY;
	}

	protected void clearPixel() {
		this.setPixel(null, null);
	}

	protected boolean hasPixel() {
		return ((this._pixelX == null) || (this._pixelY == null)) ? false : true;
	}

	protected boolean hasComputedPixel() {
		return ((this._computedPixelX == null) || (this._computedPixelY == null)) ? false : true;
	}

	protected void setComputedPixel(Integer pX, Integer pY) {
		this._computedPixelX = pX;
		this._computedPixelY = pY;
	}

	protected void clearComputedPixel() {
		this.setComputedPixel(null, null);
	}

	public Integer getPixelX() {
		return _pixelX;
	}

	public Integer getPixelY() {
		return _pixelY;
	}
	
	/**
	 * Points are not resizable. When the projection, x or y is missing nothing else is set up,
	 * leaving _coords and coordinatesList null.
	 */
	protected void init(){
		this.resizable = false;
		if (this._projection != null && this._x != null && this._y != null) {
			this._coords = new Coordinates(this._x, this._y, this._projection);						
			this.coordinatesList = new NameValueList();
			this.coordinatesList.clear();
			this.coordinatesList.addValue(this._projection, this._coords.clone());
		}
	}

	/**
	 * Copies x, y and, when present, z into a new Point; a null projection becomes the EPSG:4326
	 * string so the copy always uses a projection constructor.
	 */
	public Point clone() {
		if (this._z != null) {
		return new Point(new Double(this._x).doubleValue(),
				         new Double(this._y).doubleValue(),
				         new Double(this._z).doubleValue(),
						 (this._projection != null) ? new String(this._projection) : "EPSG:4326");
		} else {
			return new Point(new Double(this._x).doubleValue(),new Double(this._y).doubleValue(),(this._projection != null) ? new String(this._projection) : "EPSG:4326");
		}
	}

	public double getX() {
		return this._coords.getX();
	}

	public double getY() {
		return this._coords.getY();
	}

	public double getZ() {
		return this._z;
	}

	/**
	 * Bounds are a zero-size extent with min and max both equal to the point, e.g. (3, 4) gives
	 * the extent 3, 4, 3, 4.
	 */
	public void calculateBounds() {
		this._bounds = new Extent(this.getX(), this.getY(), this.getX(), this.getY(), this.getProjection());
	}

	/**
	 * Plain Euclidean distance in projection units with no reprojection, e.g. (0, 0) to (3, 4)
	 * gives sqrt(9 + 16) = 5. Any other geometry type computes the distance from its own side.
	 */
	public Double distanceTo(Geometry geometry) {
		if (geometry instanceof Point) {
			double x1 = this.getX();
			double y1 = this.getY();
			double x2 = ((Point)geometry).getX();
			double y2 = ((Point)geometry).getY();
			return Math.sqrt(Math.pow(x1-x2, 2.0) + Math.pow(y1-y2, 2.0));
		}
		return geometry.distanceTo(this);
	}

	public Double distanceTo(double coordX, double coordY, String projection) {		
		double x1 = this.getX();
		double y1 = this.getY();
		double x2 = coordX;
		double y2 = coordY;
		// Only foreign coordinates are reprojected into this point's projection before measuring;
		// a null projection is taken as already matching.
		if (projection != null && !projection.equals(this.getProjection())) {
			double[] values = Coordinates.changeProjection(coordX, coordY, projection, this.getProjection());
			x2 = values[0];
			y2 = values[1];
		}
		return Math.sqrt(Math.pow(x1-x2, 2.0) + Math.pow(y1-y2, 2.0));
	}

	/**
	 * Matches when the other point lies within an axis-aligned square of half-width tolerance, not
	 * a circle: for (10, 10) and tolerance 1, (10.9, 10.9) matches though it is about 1.27 away.
	 * Null and non-point arguments give false.
	 */
	public boolean equals(Geometry geom, double tolerance) {
		boolean equals = false;
		if ((geom != null) && (geom instanceof Point)) {
			Point pt = (Point)geom;
			if (!this.getProjection().equals(pt.getProjection())) {
				// This reprojects the argument point in place, so the caller's point keeps the new
				// projection afterwards.
				pt.changeProjection(this.getProjection());
			}
			double minX = this.getX() - tolerance;
			double maxX = this.getX() + tolerance;
			double minY = this.getY() - tolerance;
			double maxY = this.getY() + tolerance;
			if ((minX <= pt.getX()) && (maxX >= pt.getX()) && (minY <= pt.getY()) && (maxY >= pt.getY())) {
				equals = true;
			} else {
				equals = false;
			}
		}
		return equals;
	}

	public boolean equals(Geometry geom) {
		return this.equals(geom, 0.0);
	}

	public boolean equals(double coordX, double coordY, String projection, double tolerance) {		
		double cx = coordX;
		double cy = coordY;
		if (projection != null && !this.getProjection().equals(projection)) {
			double[] values = Coordinates.changeProjection(coordX, coordY, projection, this.getProjection());
			// If the conversion yields null, the raw coordinates are compared unconverted.
			if (values != null) {
				cx = values[0];
				cy = values[1];
			}
		}
		double minX = this.getX() - tolerance;
		double maxX = this.getX() + tolerance;
		double minY = this.getY() - tolerance;
		double maxY = this.getY() + tolerance;
		return (((minX <= cx) && (maxX >= cx)) && ((minY <= cy) && ((maxY >= cy))));
	}

	/**
	 * Pixel caches depend on position, so they are dropped together with the bounds.
	 */
	public void clearBounds() {
		this.clearPixel();
		this.clearComputedPixel();
		super.clearBounds();
	}

	public Point getCentroid() {
		// Adding 0 unboxes the Double fields, so the result is a new Point separate from this one;
		// without a projection the two-argument constructor is used.
		return (this._projection != null) ? new Point(this._x + 0, this._y + 0, this._projection) : new Point(this._x + 0, this._y + 0);
	}

	public double[] getCentroidArray() {
		return new double[] {(this._x + 0), (this._y + 0)};
	}

	public boolean intersects(Geometry geometry, double tolerance) {
		boolean intersect = false;
		// Rectangle instances are sent to their own intersects rather than to the point
		// comparison.
		if ((geometry instanceof Point) && !(geometry instanceof Rectangle)) {
			intersect = this.equals(geometry, tolerance);
		} else {
			// Other geometries are asked with this point as the argument, so they decide using
			// their own shape.
			intersect = geometry.intersects(this, tolerance);
		}
		return intersect;
	}

	public boolean intersects(double coordX, double coordY, String projection, double tolerance) {
		return this.contains(coordX, coordY, projection, tolerance);
	}

	public boolean contains(double coordX, double coordY, String projection, double tolerance) {
		return this.equals(coordX, coordY, projection, tolerance);
	}

	/**
	 * Only another point can be contained, and only at an exact match with zero tolerance.
	 */
	public boolean contains(Geometry geometry) {
		boolean contains = false;
		if ((geometry instanceof Point) && !(geometry instanceof Rectangle)) {
			contains = this.equals(geometry);
		}
		return contains;
	}

	public void changeProjection(String projection) {	
		try {
			if(this._projection != null) {
				Coordinates coords = null;
				// A stored coordinate set for the target projection is reused without
				// transforming.
				if (this.coordinatesList != null && this.coordinatesList.getSize() != 0 && this.coordinatesList.getValue(projection) != null) {
					coords = ((Coordinates)this.coordinatesList.getValue(projection)).clone();
				}
				if (coords != null) {
					this._x = new Double(coords.getX());
					this._y = new Double(coords.getY());
					this._coords.setValues(coords.getX(), coords.getY(), coords.getProjection());
				} else {
					ArrayList<Double> newCoords = Utils.coordTransform(this._projection, projection, this._x, this._y);
					if (newCoords == null) {
						Log.e("[Point]", "changeProjection: no transform from " + this._projection + " to " + projection);
						// Returning here skips super.changeProjection, so the point keeps its old
						// projection and coordinates.
						return;
					}
					this._x = newCoords.get(0);
					this._y = newCoords.get(1);
					// The new result is stored under the target name for later switches; z is not
					// transformed.
					this._coords.setValues(this._x, this._y, projection);
					this.coordinatesList.addValue(projection, this._coords.clone());
				}
				// Reached from both branches so the inherited projection state changes only after
				// the coordinates have been updated.
				super.changeProjection(projection);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so callers see no error.
			Log.e("[Point]", "Exception (changeProjection): " + e.getMessage());
		}
	}

	/**
	 * The nodes flag does not change the result: a point's only vertex is itself.
	 */
	public ArrayList<Point> getVertices(Boolean nodes){	
		ArrayList<Point> list = new ArrayList<Point>();
		list.add(this);	
		return list;
	}

	public String toString() {
		return super.toString() + ((" [") + (this.getX()) + (", ") + (this.getY()) + ("]") + (this.getProjection()));
	}

	/**
	 * With a null canvas this only computes and stores the displaced pixel; with a canvas it
	 * reuses a stored pixel if present, paints it, then clears it so the next frame rebuilds it
	 * from the computed-pixel cache.
	 */
	public void draw(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY, boolean clearComputedPixels) {
		if (clearComputedPixels){
			this.clearComputedPixel();
			this.clearPixel();
		}
		int pixel[] = this.getPixel();
		if (pixel == null || c == null) {
			this._computing = true;
			// Offsets go onto the returned copy, so the computed cache keeps the raw map pixel;
			// e.g. raw (100, 50) with displacement (5, -5) stores pixel (105, 45).
			pixel = this.getPixelArray(map, extent);
			pixel[0] += dispX;
			pixel[1] += dispY;
			this.setPixel(pixel[0], pixel[1]);
			this._computing = false;
		}
		if ((!(c == null)) && (!this._computing)){
			c.drawPoint(pixel[0], pixel[1], style);
			// Clearing after painting means a stored pixel serves at most one canvas draw.
			this.clearPixel();
		}
	}

	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, int dispX, int dispY, boolean clearComputedPixels) {
		if (clearComputedPixels) {
			this.clearComputedPixel();
			this.clearPixel();
		}
		int pixel[] = this.getPixel();
		if (pixel == null || c == null) {
			this._computing = true;
			pixel = this.getPixelArray(map, extent);
			pixel[0] += dispX;
			pixel[1] += dispY;
			this.setPixel(pixel[0], pixel[1]);
			this._computing = false;
		}
		if ((!(c == null)) && (!this._computing)){
			// The marker is placed at the point's pixel and drawn with zero extra offset.
			icon.setPixel(pixel[0], pixel[1]);
			icon.draw(c, 0, 0);
			this.clearPixel();
		}
	}

	/**
	 * Same caching flow as the displacement version, but the raw pixel is mapped through
	 * scaleMatrix and rounded to integers.
	 */
	public void draw(Canvas c, Map map, Extent extent, Paint style, Matrix scaleMatrix, boolean clearComputedPixels){
		if (clearComputedPixels){
			this.clearComputedPixel();
			this.clearPixel();
		}
		int pixel[] = this.getPixel();
		if (pixel == null || c == null) {
			this._computing = true;
			pixel = this.getPixelArray(map, extent);
			float pixelPoints[] = {(float)pixel[0], (float)pixel[1]};
			float pixelTransformedPoints[] = new float[2];
			// E.g. a matrix scaling by 2 maps raw (10.0, 7.0) to (20.0, 14.0), and Math.round then
			// gives pixel (20, 14).
			scaleMatrix.mapPoints(pixelTransformedPoints, pixelPoints);
			pixel[0] = Math.round(pixelTransformedPoints[0]);
			pixel[1] = Math.round(pixelTransformedPoints[1]);
			this.setPixel(pixel[0], pixel[1]);
			this._computing = false;
		}
		if ((!(c == null)) && (!this._computing)){
			c.drawPoint(pixel[0], pixel[1], style);
			this.clearPixel();
		}
	}

	/**
	 * Combines the matrix mapping with marker drawing, placing the marker at the scaled pixel.
	 */
	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, Matrix scaleMatrix, boolean clearComputedPixels) {
		if (clearComputedPixels) {
			this.clearComputedPixel();
			this.clearPixel();
		}
		int pixel[] = this.getPixel();
		if (pixel == null || c == null) {
			this._computing = true;
			pixel = this.getPixelArray(map, extent);
			float pixelPoints[] = {(float)pixel[0], (float)pixel[1]};
			float pixelTransformedPoints[] = new float[2];
			scaleMatrix.mapPoints(pixelTransformedPoints, pixelPoints);
			pixel[0] = Math.round(pixelTransformedPoints[0]);
			pixel[1] = Math.round(pixelTransformedPoints[1]);
			this.setPixel(pixel[0], pixel[1]);
			this._computing = false;
		}
		if ((!(c == null)) && (!this._computing)){
			icon.setPixel(pixel[0], pixel[1]);
			icon.draw(c, 0, 0);
			this.clearPixel();
		}
	}
	
	/**
	 * Releases the caches after the parent cleanup; getX and getY read _coords, so they cannot be
	 * used on the point afterwards.
	 */
	public void destroy(){
		super.destroy();
		this._extent = null;
		this._pixelX = null;
		this._pixelY = null;
		this._computedPixelX = null;
		this._computedPixelY = null;
		this._coords = null;
		if (this.coordinatesList != null) {
			this.coordinatesList.clear();
			this.coordinatesList = null;
		}	
	}
}
