package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Curve geometry: a sequence of connected points
 */
public class Curve extends MultiPoint {

	/**
	 * Segment list sorted according their x coordinates
	 */
	ArrayList<ArrayList<Point>> _sortedSegments;

	/**
	 * Default constructor
	 */
	public Curve() {
		super();
		this.init();
	}
	
	/**
	 * Constructor set its projection
	 * @param projection	projection of the geometric object
	 */
	public Curve(String projection) {
		super(projection);
		this.init();
	}

	/**
	 * Constructor set its components
	 * @param components	components of the geometric object
	 */
	public Curve(ArrayList<Geometry> components) {
		super(components);
		this.init();
	}

	/**
	 * Constructor set its components and its projection
	 * @param components	components of the geometric object
	 * @param projection	projection of the geometric object
	 */
	public Curve(ArrayList<Geometry> components, String projection) {
		super (components, projection);
		this.init();
	}

	/**
	 * Constructor specifying if the segments has to be drawn
	 * @param drawSegments true if the segments has to be drawn
	 */
	public Curve(boolean drawSegments) {
		super();
		_drawSegments = drawSegments;
		this.init();
	}

	/**
	 * Constructor specifying if the segments has to be drawn
	 * @param projection	projection of the geometric object
	 * @param drawSegments true if the segments has to be drawn
	 */
	public Curve(String projection, boolean drawSegments) {
		super(projection);
		_drawSegments = drawSegments;
		this.init();
	}

	/**
	 * Constructor specifying if the segments has to be drawn
	 * @param components	components of the geometric object
	 * @param drawSegments true if the segments has to be drawn
	 */
	public Curve(ArrayList<Geometry> components, boolean drawSegments) {
		super(components);
		_drawSegments = drawSegments;
		this.init();
	}

	/**
	 * Constructor specifying if the segments has to be drawn
	 * @param components	components of the geometric object
	 * @param projection	projection of the geometric object
	 * @param drawSegments true if the segments has to be drawn
	 */
	public Curve(ArrayList<Geometry> components, String projection, boolean drawSegments) {
		super(components, projection);
		_drawSegments = drawSegments;
		this.init();
	}

	/**
	 * Constructor specifying if the segments has to be drawn
	 * @param components	components of the geometric object
	 * @param projection	projection of the geometric object
	 * @param drawSegments true if the segments has to be drawn
	 * @param drawSegmentStyle style to draw the segments
	 */
	public Curve(ArrayList<Geometry> components, String projection, boolean drawSegments, 
			GeometrySegmentStyle drawSegmentStyle) {
		super(components, projection);
		_drawSegments = drawSegments;
		_drawSegmentStyle = drawSegmentStyle;
		this.init();
	}


	/**
	 * Runs after every constructor's super call and after _drawSegments and _drawSegmentStyle are
	 * assigned; it only sets the resizable and line-type flags, so those assignments are not
	 * overwritten.
	 */
	@Override
	protected void init() {
		this.resizable = true;
		this._lineType = true;
	}

	/**
	 * A null projection becomes "EPSG:4326" in the copy. Components go through cloneComponents,
	 * while the segment flag and the segment style are passed as they are.
	 */
	@Override
	public Curve clone() {
		Curve multiPointClone = new Curve (this.cloneComponents(this._components), 
				(this._projection != null) ? new String(this._projection) : "EPSG:4326", 
						this._drawSegments, this._drawSegmentStyle);
		return multiPointClone;
	}

	/**
	 * Sum of the distances between consecutive components, so a curve with fewer than two points
	 * has length 0. For (0,0), (3,4), (3,10) the length is 5 + 6 = 11.
	 */
	@Override
	public double getLength(){		
		double length = 0;
		if (_components != null && _components.size() > 1){
			int len = _components.size();
			for (int i=1; i<len; i++){
				Geometry currentPoint = _components.get(i);
				Geometry precedentPoint = _components.get(i-1);
				length += precedentPoint.distanceTo(currentPoint);
			}
		}
		return length;
	}

	/**
	 * Returns the centre of the bounding box of the points, not a point halfway along the curve.
	 * Returns null for fewer than two components.
	 */
	@Override
	public Point getMiddlePoint() {
		Point point = null;
		if (_components != null && _components.size() > 1){
			Double minX = null;
			Double minY = null;
			Double maxX = null;
			Double maxY = null;
			Point currentPoint = null;
			int len = _components.size();
			for (int i=0; i<len; i++){
				// Every component must be a Point, or this cast throws ClassCastException.
				currentPoint = (Point) _components.get(i);
				if (minX == null || minX > currentPoint.getX()){
					minX = Double.valueOf(currentPoint.getX());
				}
				if (minY == null || minY > currentPoint.getY()){
					minY = Double.valueOf(currentPoint.getY());
				}
				if (maxX == null || maxX < currentPoint.getX()){
					maxX = Double.valueOf(currentPoint.getX());
				}
				if (maxY == null || maxY < currentPoint.getY()){
					maxY = Double.valueOf(currentPoint.getY());
				}
			}
			// For points (0,0), (4,2), (2,6) the box is x 0..4 and y 0..6, so the middle is (2,3).
			double distX = (maxX - minX)/2.;
			double distY = (maxY - minY)/2.;
			point = new Point (minX + distX, minY + distY);
		}
		return point;
	}

	/**
	 * Same bounding-box centre as getMiddlePoint, returned as {x, y}. Returns null for fewer than
	 * two components.
	 */
	@Override
	public double[] getMiddlePointArray() {
		if (_components != null && _components.size() > 1){
			Double minX = null;
			Double minY = null;
			Double maxX = null;
			Double maxY = null;
			Point currentPoint = null;
			int len = _components.size();
			for (int i=0; i<len; i++){
				currentPoint = (Point) _components.get(i);
				if (minX == null || minX > currentPoint.getX()){
					minX = Double.valueOf(currentPoint.getX());
				}
				if (minY == null || minY > currentPoint.getY()){
					minY = Double.valueOf(currentPoint.getY());
				}
				if (maxX == null || maxX < currentPoint.getX()){
					maxX = Double.valueOf(currentPoint.getX());
				}
				if (maxY == null || maxY < currentPoint.getY()){
					maxY = Double.valueOf(currentPoint.getY());
				}
			}
			if (maxX != null){
				double distX = (maxX - minX)/2.;
				double distY = (maxY - minY)/2.;
				return new double[]{minX + distX, minY + distY};
			}
		}
		return null;
	}

	/**
	 * Projects the coordinate onto the nearest segment of the curve and returns the projected
	 * position in the curve's own projection.
	 */
	@Override
	public double[] pointGeometryProjectionArray(double coordX, double coordY, 
			String projection){
		Double distanceMin = null;
		double distance = -1;
		double value[] = null;
		double coord[] = null;
		ArrayList<Point> seg = new ArrayList<Point>();

		int index = -1;

		// The input is converted into the curve's projection first, so all segment distances are
		// measured in one system.
		if (projection != null && !projection.equals(this.getProjection())){
			String ownProjection = this.getProjection();
			coord = Coordinates.changeProjection(coordX, coordY, projection, ownProjection);
			coordX = coord[0];
			coordY = coord[1];
		}

		// first projection on the different segments
		int ilen = this.getNumComponents() - 1;
		for (int i=0; i<ilen; i++){
			seg.clear();
			seg.add((Point)this.getComponents().get(i));
			seg.add((Point)this.getComponents().get(i+1));
			distance = distanceToSegment(coordX, coordY, this.getProjection(), seg);

			// The comparison is strict, so when two segments are equally near, the earlier one
			// wins.
			if (distanceMin == null || distanceMin>distance){
				index = i;
				distanceMin = Double.valueOf(distance);
			}
		}

		// After the loop, seg still holds the last segment, so it is rebuilt only when the nearest
		// segment is a different one.
		if (index != this.getNumComponents()-2){
			seg.clear();
			seg.add((Point)this.getComponents().get(index));
			seg.add((Point)this.getComponents().get(index+1));
		}

		value = pointSegmentProjectionArray(seg, coordX, coordY, this.getProjection());
		seg.clear();
		return value;
	}

	@Override
	public boolean contains(double coordX,
			double coordY,
			String projection,
			double tolerance){
		return containsPoint(coordX, coordY, projection, tolerance);
	}

	/**
	 * Only a geometry whose class simple name is exactly "Point" is tested, with zero tolerance.
	 * Every other geometry, including a Point subclass with another name, gives false.
	 */
	@Override
	public boolean contains(Geometry geom) {
		boolean bool = false;

		if (geom.getClass().getSimpleName().compareTo("Point") == 0){
			if (geom.getProjection()!=null && this.getProjection()!=null &&
					!geom.getProjection().equals(this.getProjection())){
				// The projection change is applied to a clone, so the caller's point keeps its own
				// coordinates.
				Point transformedPoint = (Point)geom.clone();
				transformedPoint.changeProjection(this.getProjection());
				bool = containsPoint(transformedPoint, 0);
			}else{
				bool = containsPoint((Point)geom, 0);
			}
		}

		return bool;
	}

	@Override
	public boolean contains(Geometry geom, double tolerance) {
		boolean bool = false;

		if (geom.getClass().getSimpleName().compareTo("Point") == 0){
			if (geom.getProjection()!=null && this.getProjection()!=null &&
					!geom.getProjection().equals(this.getProjection())){
				Point transformedPoint = (Point)geom.clone();
				transformedPoint.changeProjection(this.getProjection());
				bool = containsPoint(transformedPoint, tolerance);
			}else{
				bool = containsPoint((Point)geom, tolerance);
			}
		}

		return bool;
	}

	/**
	 * Checks whether a point is inside a mapComponent with a geometric projection
	 * @param point	point to check
	 * @param tolerance	distance tolerance
	 * @return true if the point is inside the mapComponent
	 */
	public boolean containsPoint(Point point, double tolerance){
		boolean bool = false;

		if (point != null){

			// extent
			Extent ext = getBounds().clone();
			// The bounds are widened by the tolerance on every side. This acts as a cheap
			// rejection before the distance test. Bounds 0..10 with tolerance 2 become -2..12.
			ext.setMinX(ext.getMinX() - tolerance);
			ext.setMinY(ext.getMinY() - tolerance);
			ext.setMaxX(ext.getMaxX() + tolerance);
			ext.setMaxY(ext.getMaxY() + tolerance);

			if (point.getProjection() != null && this.getProjection() != null &&
					!point.getProjection().equals(this.getProjection())){
				Point transformedPoint = point.clone();
				transformedPoint.changeProjection(this.getProjection());
				if (ext.contains(transformedPoint)){
					bool = (distanceTo(transformedPoint) <= tolerance) ? true : false;
				}
			}else{
				if (ext.contains(point)){
					bool = (distanceTo(point) <= tolerance) ? true : false;
				}
			}

		}

		return bool;
	}

	/**
	 * Checks whether a point is inside a mapComponent with a different projection
	 * @param coordX	point x coordinate to check
	 * @param coordY	point y coordinate to check
	 * @param tolerance	distance tolerance
	 * @return true if the point is inside the mapComponent
	 */
	public boolean containsPoint(double coordX, double coordY, String projection, double tolerance){

		// extent
		Extent ext = getBounds().clone();
		// Same widened-bounds prefilter as above. The bounds are in the curve's projection, so the
		// coordinate is converted before it is tested against them.
		ext.setMinX(ext.getMinX() - tolerance);
		ext.setMinY(ext.getMinY() - tolerance);
		ext.setMaxX(ext.getMaxX() + tolerance);
		ext.setMaxY(ext.getMaxY() + tolerance);

		boolean bool = false;
		double coord[] = null;

		// then checks the geom
		if (projection != null && this.getProjection() != null &&
				!projection.equals(this.getProjection())){
			String ownProjection = this.getProjection();
			coord = Coordinates.changeProjection(coordX, coordY, projection, ownProjection);
			coordX = coord[0];
			coordY = coord[1];

			if (ext.contains(coordX, coordY)){
				bool = (distanceTo(coordX, coordY, ownProjection) <= tolerance) ? true : false;
			}
		}else{
			if (ext.contains(coordX, coordY)){
				bool = (distanceTo(coordX, coordY, projection) <= tolerance) ? true : false;
			}
		}

		return bool;
	}

	/**
	 * Returns a sorted segment list according to their x values
	 * @return a sorted segment list according to their x values
	 */
	protected ArrayList<ArrayList<Point>> getSortedSegments(){
		// The sorted segment list is a lazy cache. It is rebuilt only when it is null or empty,
		// which is the state clearBounds and destroy leave it in.
		ArrayList<ArrayList<Point>> list;
		if (_sortedSegments == null || _sortedSegments.isEmpty()){
			int numSeg = _components.size() -1;
			if (numSeg > 0){
				if (_sortedSegments == null){
					_sortedSegments = new ArrayList<ArrayList<Point>>(numSeg);
				}
				for (int i=0; i<numSeg; i++){
					Point point1 = (Point)_components.get(i);
					Point point2 = (Point)_components.get(i+1);

					// create the segment
					ArrayList<Point> segment = new ArrayList<Point>();
					// Each segment stores its endpoint with the smaller x first. When the x values
					// are equal, the second point goes first.
					if (point1.getX() < point2.getX()){
						segment.add(point1);
						segment.add(point2);
					}else{
						segment.add(point2);
						segment.add(point1);
					}
					_sortedSegments.add(segment);
				}

				// Segments are ordered by the x of their left endpoint.
				Collections.sort(_sortedSegments, new Comparator<ArrayList<Point>>() {
					@Override
					public int compare(
							ArrayList<Point> arg0, 
							ArrayList<Point> arg1) {
						return Double.compare(arg0.get(0).getX(), arg1.get(0).getX());
					}
				});
			}
			// With fewer than two points nothing is built, so this returns null if the list was
			// never created and an empty list otherwise.
			list = _sortedSegments;
		}else{
			list = _sortedSegments;
		}

		return list;
	}

	@Override
	public void draw(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY,
			boolean clearComputedPixels){

		// With _drawSegments set, every pair of points is drawn as its own line. Otherwise all
		// points go into a single Path that is drawn once.
		if (_drawSegments){
			int len = this._components.size();
			// Which points are drawn depends on _drawSegmentStyle. ALL draws every point,
			// JOINTS_ONLY the inner ones, BEGIN the first, END the last, and BEGIN_END_ONLY the
			// first and last. With four points, JOINTS_ONLY draws indices 1 and 2.
			for (int i=0; i<len; i++){
				// draw the component
				if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
						(i != 0 && !(i==0) && !(i==len-1) && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
						(i==0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
						(i==len-1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						){
					this._components.get(i).draw(c, map, extent, style, dispX, dispY, clearComputedPixels);
				}
				
				// draw the line
				if (i+1 < len){
					// Each point is drawn before its outgoing line, so line i to i+1 paints over
					// point i and under point i+1.
					_drawLine(c, (Point)this._components.get(i), (Point)this._components.get(i+1), 
							style, map, extent, dispX, dispY, clearComputedPixels);
				}
			}
		}else{
			// first draw all the points
			int len = this._components.size();
			// In path mode all points are drawn first, so the path is painted on top of them.
			for (int i=0; i<len; i++){
				// draw the component
				if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
						(i != 0 && !(i==0) && !(i==len-1) && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
						(i==0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
						(i==len-1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						){
					this._components.get(i).draw(c, map, extent, style, dispX, dispY, clearComputedPixels);
				}
			}

			// finally draw the path
			_drawPath(c, map, extent, style, dispX, dispY, clearComputedPixels);
		}

	}

	@Override
	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, int dispX, int dispY,
			boolean clearComputedPixels){
		// The marker variants draw every point and ignore _drawSegmentStyle.
		if (_drawSegments){
			int len = this._components.size();
			for (int i=0; i<len; i++){
				// draw the component
				this._components.get(i).draw(c, map, extent, style, 
						icon, dispX, dispY, clearComputedPixels);

				// draw the line
				if (i+1 < len){
					_drawLine(c, (Point)this._components.get(i), (Point)this._components.get(i+1), 
							style, map, extent, dispX, dispY, clearComputedPixels);
				}
			}
		}else{
			// first draw all the points
			int len = this._components.size();
			for (int i=0; i<len; i++){
				this._components.get(i).draw(c, map, extent, style, 
						icon, dispX, dispY, clearComputedPixels);
			}

			// finally draw the path
			_drawPath(c, map, extent, style, dispX, dispY, clearComputedPixels);
		}
	}


	@Override
	public void draw(Canvas c, Map map, Extent extent, Paint style, Matrix scaleMatrix, 
			boolean clearComputedPixels){

		if (_drawSegments){
			int len = this._components.size();
			for (int i=0; i<len; i++){
				// draw the component
				if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
						(i != 0 && !(i==0) && !(i==len-1) && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
						(i==0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
						(i==len-1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						){
					this._components.get(i).draw(c, map, extent, style, scaleMatrix, clearComputedPixels);
				}
				
				// draw the line
				if (i+1 < len){
					_drawLine(c, (Point)this._components.get(i), (Point)this._components.get(i+1), 
							style, map, extent, scaleMatrix, clearComputedPixels);
				}
			}
		}else{
			// first draw all the points
			int len = this._components.size();
			for (int i=0; i<len; i++){
				// draw the component
				if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
						(i != 0 && !(i==0) && !(i==len-1) && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
						(i==0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
						(i==len-1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
								){
					this._components.get(i).draw(c, map, extent, style, scaleMatrix, clearComputedPixels);
				}
			}

			// finally draw the path
			_drawPath(c, map, extent, style, scaleMatrix, clearComputedPixels);
		}
	}

	@Override
	public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, 
			Matrix scaleMatrix, boolean clearComputedPixels){
		if (_drawSegments){
			int len = this._components.size();
			for (int i=0; i<len; i++){
				// draw the component
				this._components.get(i).draw(c, map, extent, style, 
						icon, scaleMatrix, clearComputedPixels);

				// draw the line
				if (i+1 < len){
					_drawLine(c, (Point)this._components.get(i), (Point)this._components.get(i+1), 
							style, map, extent, scaleMatrix, clearComputedPixels);
				}
			}
		}else{
			// first draw all the points
			int len = this._components.size();
			for (int i=0; i<len; i++){
				this._components.get(i).draw(c, map, extent, style, 
						icon, scaleMatrix, clearComputedPixels);
			}

			// finally draw the path
			_drawPath(c, map, extent, style, scaleMatrix, clearComputedPixels);
		}
	}

	/**
	 * Draw a line from two points
	 * @param c	draw canvas
	 * @param p1	first point
	 * @param p2	second point
	 * @param style	canvas style
	 * @param map geographic map
	 * @param extent	geographic extent
	 * @param dispX	horizontal pixel translation
	 * @param dispY	vertical pixel translation
	 * @param clearComputedPixels	true if computed pixels has to be reset, false otherwise
	 */
	protected void _drawLine(Canvas c, Point p1, Point p2, 
			Paint style, Map map, Extent extent, int dispX, int dispY, boolean clearComputedPixels){

		// pixel
		int[] pixel1 = p1.getPixel();
		int[] pixel2= p2.getPixel();

		if (clearComputedPixels){
			p1.clearComputedPixel();
			p2.clearComputedPixel();
			p1.clearPixel();
			p2.clearPixel();
		}

		// A null canvas makes this a compute-only pass: pixels are worked out and stored on the
		// points, and nothing is drawn.
		if (pixel1 == null || pixel2 == null || c==null){
			_computing = true;

			pixel1 = p1.getPixelArray(map, extent);
			// The translation is added before the pixel is stored, so a cached pixel already
			// includes dispX and dispY.
			pixel1[0] += dispX;
			pixel1[1] += dispY;
			p1.setPixel(pixel1[0], pixel1[1]);

			pixel2= p2.getPixelArray(map, extent);
			pixel2[0] += dispX;
			pixel2[1] += dispY;
			p2.setPixel(pixel2[0], pixel2[1]);

			_computing = false;
		}

		if (c!=null && !_computing){
			c.drawLine(pixel1[0], pixel1[1], pixel2[0], pixel2[1], style);
			// After drawing, the stored pixels are dropped, so the next draw with a canvas
			// computes them again.
			p1.clearPixel();
			p2.clearPixel();
		}
	}

	/**
	 * Draw a line from two points
	 * @param c	draw canvas
	 * @param p1	first point
	 * @param p2	second point
	 * @param style	canvas style
	 * @param map	geographic map
	 * @param extent	geographic extent
	 * @param scaleMatrix	scaling matrix
	 * @param clearComputedPixels	true if computed pixels has to be reset, false otherwise
	 */
	protected void _drawLine(Canvas c, Point p1, Point p2, 
			Paint style, Map map, Extent extent, 
			Matrix scaleMatrix, boolean clearComputedPixels){

		// pixel
		int[] pixel1 = p1.getPixel();
		int[] pixel2= p2.getPixel();

		if (clearComputedPixels){
			p1.clearComputedPixel();
			p2.clearComputedPixel();
			p1.clearPixel();
			p2.clearPixel();
		}

		if (pixel1 == null || pixel2 == null || c==null){
			_computing = true;

			pixel1 = p1.getPixelArray(map, extent);
			pixel2= p2.getPixelArray(map, extent);

			float[] pixelTransformedArray = new float[4];
			float[] pixelArray = new float[] {pixel1[0], pixel1[1], pixel2[0], pixel2[1]};
			// Both endpoints go through the matrix in one call, and the rounded results are what
			// get stored. A scale of 2 maps (10,15) to (20,30).
			scaleMatrix.mapPoints(pixelTransformedArray, pixelArray);

			pixel1[0] = (int) Math.round(pixelTransformedArray[0]);
			pixel1[1] = (int) Math.round(pixelTransformedArray[1]);
			p1.setPixel(pixel1[0], pixel1[1]);

			pixel2[0] = (int) Math.round(pixelTransformedArray[2]);
			pixel2[1] = (int) Math.round(pixelTransformedArray[3]);
			p2.setPixel(pixel2[0], pixel2[1]);

			_computing = false;
		}

		if (c!=null && !_computing){
			c.drawLine(pixel1[0], pixel1[1], pixel2[0], pixel2[1], style);
			p1.clearPixel();
			p2.clearPixel();
		}
	}

	/**
	 * Draw path without canvas scaling
	 * @param c	draw canvas
	 * @param map geographic map
	 * @param extent	geographic extent
	 * @param style	canvas style
	 * @param dispX	horizontal pixel translation
	 * @param dispY	vertical pixel translation
	 * @param clearComputedPixels	true if computed pixels has to be reset, false otherwise
	 */
	protected void _drawPath(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY,
			boolean clearComputedPixels){
		Path path = null;
		if (c!=null){
			path = new Path();
		}
		// Without a canvas, no Path is built and the loop only computes and stores each point's
		// pixel.
		_computing = true;
		int j = 0, l = _components.size();
		Point point;
		int[] pixel;
		while (j<l){
			// point
			point = (Point) _components.get(j);
			if (clearComputedPixels){
				point.clearComputedPixel();
				point.clearPixel();
			}

			// pixel
			pixel = point.getPixel();
			if (pixel == null || c==null){
				pixel = point.getPixelArray(map, extent);
				point.setPixel(pixel[0], pixel[1]);
			}

			if (path != null){
				if (j==0){
					// Unlike _drawLine, the translation is applied only to the path coordinates;
					// the stored pixel stays untranslated.
					path.moveTo(pixel[0] + dispX, pixel[1] + dispY);
				}else{
					path.lineTo(pixel[0] + dispX, pixel[1] + dispY);
				}
			}
			if (c!=null){
				// The stored pixel is dropped once it has been used for drawing, so the next draw
				// computes it again.
				point.clearPixel();
			}
			j++;
		}
		_computing = false;

		if (c!=null && !_computing){			
			c.drawPath(path, style);
		}
	}

	/**
	 * Draw path applying a scaling matrix
	 * @param c	draw canvas
	 * @param map geographic map
	 * @param extent	geographic extent
	 * @param style	canvas style
	 * @param scaleMatrix	scaling matrix
	 * @param clearComputedPixels	true if computed pixels has to be reset, false otherwise
	 */
	protected void _drawPath(Canvas c, Map map, Extent extent, Paint style,  
			Matrix scaleMatrix, boolean clearComputedPixels){
		Path path = null;
		if (c!=null){
			path = new Path();
		}
		_computing = false;
		int j = 0, l = _components.size();
		Point point;
		int[] pixel;
		while (j<l){
			// point
			point = (Point) _components.get(j);
			if (clearComputedPixels){
				point.clearComputedPixel();
				point.clearPixel();
			}

			// pixel
			pixel = point.getPixel();
			if (pixel == null || c==null){
				pixel = point.getPixelArray(map, extent);
				point.setPixel(pixel[0], pixel[1]);
			}

			if (path != null){
				if (j==0){
					// Untransformed pixels go into the path and the matrix is applied to the whole
					// path afterwards, so stored pixels stay in unscaled space.
					path.moveTo(pixel[0], pixel[1]);
				}else{
					path.lineTo(pixel[0], pixel[1]);
				}
			}
			if (c!=null){
				point.clearPixel();
			}
			j++;
		}
		_computing = false;

		if (c!=null && !_computing){
			path.transform(scaleMatrix);
			c.drawPath(path, style);
		}
	}

	@Override
	public void clearBounds(){
		// Empties the sorted-segment cache so it is rebuilt for the current points. The emptied
		// list is kept and refilled later by getSortedSegments.
		if (_sortedSegments != null && !_sortedSegments.isEmpty()){
			_sortedSegments.clear();
		}
		super.clearBounds();
	}

	@Override
	public void destroy(){
		if (_sortedSegments != null){
			_sortedSegments.clear();
		}
		// The cache is dropped completely here, so getSortedSegments would allocate a new list if
		// it were called again.
		_sortedSegments = null;
		super.destroy();
	}
}
