package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**Class for Rectangle 2D.
 *
 */
public class Rectangle extends Point {

    /**
     * The rectangle is stored as its bottom-left corner (the inherited _x and _y) plus this width
     * and height. Every max bound is computed as x + width or y + height, so getMinX and getMaxX
     * only match their names while width and height are zero or more.
     */
    protected Double _width = null; /**< Rectangle's width in map units*/
    protected Double _height = null; /**< Rectangle's height in map units*/
    protected Coordinates _coordsTopRight = null; /**< Coordinates object for the top right point of rectangle*/
    protected Integer _pixelTopRightX = null; /**< X pixel coordinate for the top right corner of the rectangle*/
    protected Integer _pixelTopRightY = null; /**< Y pixel coordinate for the top right corner of the rectangle*/
    /**
     * The computed pixel fields hold the raw map conversion of the top right corner and act as a
     * cache until cleared. The non-computed fields above hold the same corner after the pixel
     * shift or matrix is applied, and draw clears them after each paint.
     */
    protected Integer _computedPixelTopRightX = null; /**< Internal computed X pixel coordinate for the top right corner of the rectangle*/
    protected Integer _computedPixelTopRightY = null; /**< Internal computed Y pixel coordinate for the top right corner of the rectangle*/

    /**
     * Extent object for the top right point of rectangle.
     */
    protected Extent _extentTopRight = null; 

    /**
     * Both corner Coordinates objects are built here through initRectangle, right after width and
     * height are set.
     */
    public Rectangle(double x, double y, double width, double height, String projcode) {
        super(x, y, projcode);
        _width = width;
        _height = height;
        initRectangle();
    }

    public Rectangle(double x, double y, double width, double height) {
        super(x,y);
        _width = width;
        _height = height;
        initRectangle();
    }

    /**
     * Overrides Point.init so that rectangles are flagged as resizable.
     */
    @Override
    protected void init() {
        resizable = true;
    }

    /**
     * The corner Coordinates are built only when projection, x and y are all set, and the top
     * right one also needs width and height. Nothing in this class rebuilds them later. Example:
     * x=10, y=20, width=5, height=3 gives a top right corner of (15, 23).
     */
    protected void initRectangle() {
        if ((_projection != null) && (_x != null) && (_y != null)) {
        	_coords = new Coordinates(_x.doubleValue(), _y.doubleValue(), _projection);
        	if ((_width != null) && (_height != null)) {
        		_coordsTopRight = new Coordinates(_x.doubleValue() + _width.doubleValue(), _y.doubleValue() + _height.doubleValue(), _projection);
        	}
        }
    }

    /**
     * Copies x, y, width, height and projection into a new Rectangle. A missing projection falls
     * back to "EPSG:4326".
     */
    @Override
    public Rectangle clone() {
        return new Rectangle((_x != null ? new Double(_x.doubleValue()) : null).doubleValue(), (_y != null ? new Double(_y.doubleValue()) : null).doubleValue(), (_width != null ? new Double(_width.doubleValue()) : null).doubleValue(), (_height != null ? new Double(_height.doubleValue()) : null).doubleValue(), (_projection != null ? new String(_projection) : "EPSG:4326"));
    }


    /**
     * Bounds run from the bottom-left corner to (x + width, y + height) in the rectangle's own
     * projection. Example: x=2, y=1, width=4, height=3 gives [2, 1, 6, 4].
     */
    @Override
    public void calculateBounds() {
    	_bounds = new Extent(_x.doubleValue(), _y.doubleValue(), _x.doubleValue() + _width.doubleValue(), _y.doubleValue() + _height.doubleValue(), _projection);
    }

    /**Returns the length of Rectangle in map units.
     *
     * @return Rectangle's perimeter
     */
    @Override
    public double getLength() {
        // Perimeter in map units. Example: width 4 and height 3 give 4*2 + 3*2 = 14.
        double length = _width * 2 + _height * 2;
        return length;
    }

    /**Returns the area of the rectangle, in map units.
     *
     * @return Rectangle's area
     */
    @Override
    public double getArea() {
        // Area in squared map units. Example: width 4 and height 3 give 12.
        return _width * _height;
    }

    /**Returns smallest X coordinate (left), in map units.
     *
     * @return Rectangle left's (SW) x
     */
    public double getMinX() {
        return this._x;
    }

    /**Returns smallest Y coordinate (bottom), in map units.
     *
     * @return Rectangle's Y for bottom left (SW)
     */
    public double getMinY() {
        return this._y;
    }

    /**Returns largest X coordinate (right), in map units.
     *
     * @return Rectangle right's (NE) x
     */
    public double getMaxX() {
        // Derived rather than stored, so it always follows the current width.
        return this._x + this._width;
    }

    /**Returns largest Y coordinate (top), in map units.
     *
     * @return Rectangle's Y for top right (NE)
     */
    public double getMaxY() {
        return this._y + this._height;
    }

    /**Determines if Rectangle instersects with another geometry class. In case of non Point input, the check is done with the containing component geometries
     * @param geom
     * @param precision
     * @return true if geometries intersect, otherwise false
     */
    @Override
    public boolean intersects(Geometry geom, double precision) {
        boolean intersects = false;
        // A point is widened by precision in every direction, into a square of side 2*precision,
        // before it is compared with the rectangle bounds.
        if (geom instanceof Rectangle) {
            Rectangle rect = (Rectangle)geom;
            intersects = (rect.getMinX() - precision <= getMaxX()) && (getMinX() <= rect.getMaxX() + precision) && (rect.getMinY() - precision <= getMaxY()) && (getMinY() <= rect.getMaxY() + precision);
        } else if (geom instanceof Point) {
            double minX = ((Point)geom).getX() - precision;
            double maxX = ((Point)geom).getX() + precision;
            double minY = ((Point)geom).getY() - precision;
            double maxY = ((Point)geom).getY() + precision;

            if ( (getMinX() <= maxX && minX <= getMaxX()) && (getMinY() <= maxY && minY <= getMaxY()) ) {
                intersects = true;
            } else {
                intersects = false;
            }
        } else if ((geom instanceof LineString) || (geom instanceof LinearRing)) {
            ArrayList<Geometry> pointList = new ArrayList<Geometry>();
            pointList.add(new Point(_x.doubleValue(), _y.doubleValue(), _projection));
            pointList.add(new Point(getMaxX(), _y.doubleValue(), _projection));
            pointList.add(new Point(getMaxX(), getMaxY(), _projection));
            pointList.add(new Point(_x.doubleValue(), getMaxY(), _projection));
            LinearRing comparedRing = new LinearRing(pointList);
            intersects = geom.intersects(comparedRing, precision);
        } else {
            int len = ((Collection)geom)._components.size();
            for (int i=0; i<len; i++) {
                intersects = ((Collection)geom)._components.get(i).intersects(this);
                if (intersects) break;
            }
        }
        return intersects;
    }

    /**Determines if Rectangle instersects with a X,Y point and precision.
     * @param x
     * @param y
     * @param projcode
     * @param precision
     * @return true if Rectangle intersects with XY point, otherwise false
     */
    @Override
    public boolean intersects(double x, double y, String projcode, double precision) {
        // These locals shadow the fields only inside this method; getMinX, getMaxX and the other
        // bound getters still read the fields.
        double _x = x;
        double _y = y;
        // The point is reprojected only when a projcode is given and differs from the rectangle's
        // projection. A null projcode means the point is taken as already being in it.
        if ((projcode != null) && (!projcode.equals(getProjection()))) {
            double[] xytmp = Coordinates.changeProjection(x, y, projcode, getProjection());
            _x = xytmp[0];
            _y = xytmp[1];
        }
        double minX = _x - precision;
        double maxX = _x + precision;
        double minY = _y - precision;
        double maxY = _y + precision;

        if ( (getMinX() <= maxX && minX <= getMaxX()) && (getMinY() <= maxY && minY <= getMaxY())) {
            return true;
        } else {
            return false;
        }
    }

    /**Determines if Rectangle contains another geometry class
     * @param geom
     * @return true if Rectangle contains geom, otherwise false
     */
    @Override
    public boolean contains(Geometry geom) {
        // Every vertex of geom must lie inside the bounds, with edges counting as inside. The loop
        // stops at the first vertex outside. A geometry with no vertices counts as contained
        // because the flag starts true.
        boolean contains = true;
        double maxX = this._x + this._width;
        double maxY = this._y + this._height;
        ArrayList<Point> pointList = geom.getVertices(false);
        int l = pointList.size();
        Point pt;
        for (int i=0; (contains) && (i<l); i++) {
            pt = pointList.get(i);
            if (this._x <= pt.getX() && pt.getX() <= maxX && this._y <= pt.getY() && pt.getY() <= maxY) {
                contains = true;
            } else {
                contains = false;
            }
        }
        return contains;
    }


    /**Determines if Rectangle contains the containing another X,Y location and projection (if different from the original,
     * coordinates will be converted to the projection of the rectangle)
     * @param x
     * @param y
     * @param projcode
     * @return true if rectangle contains the point, otherwise false
     */
    @Override
    public boolean contains(double x, double y, String projcode) {
        double maxX = this._x + this._width;
        double maxY = this._y + this._height;
        double _x = x;
        double _y = y;
        // Reprojection happens only when both projections are known and differ. Otherwise x and y
        // are compared as given.
        if ((projcode != null) && (getProjection() != null) && (!projcode.equals(getProjection()))) {
            double[] xytmp = Coordinates.changeProjection(x, y, projcode, getProjection());
            _x = xytmp[0];
            _y = xytmp[1];
        }
        // Edges are inclusive: a point exactly on a side or corner is contained.
        if (this._x <= _x && _x <= maxX && this._y <= _y && _y <= maxY) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns a text representation of the Rectangle geometry.
     * @return String
     */
    @Override
    public String toString() {
        return ( super.toString() + " [" + getX() + ", " + getY() + ", " + (getX() + this._width) + ", " + (getY() + _height) + "]" + getProjection());
    }


    /**Returns bottom left rectangle's pixel coordinates on the current map.
     * @return an array with pixel coordinates pX and pY for the bottom left point
     * null if X,Y not set.
     */
    protected int[] getPixelBottomLeft() {
        // The bottom-left corner reuses Point's pixel fields, because Point's x and y are that
        // corner.
        return (hasPixel()) ? new int[]{_pixelX.intValue(), _pixelY.intValue()} : null;
    }

    /**Resets bottom left rectangle's pixel coordinates. Next time they will be requested, they will be computed by the Map view.
     */
    protected void clearPixelBottomLeft() {
        clearPixel();
    }

    /**Resets bottom left rectangle's computed pixel coordinates. Next time they will be requested, they will be computed by the Map view.
     */
    protected void clearComputedPixelBottomLeft() {
        clearComputedPixel();
    }

    /**Resets top right rectangle's pixel coordinates. Next time they will be requested, they will be computed by the Map view.
     */
    protected void clearPixelTopRight() {
        _pixelTopRightX = null;
        _pixelTopRightY = null;
    }

    /**Resets top right rectangle's computed pixel coordinates. Next time they will be requested, they will be computed by the Map view.
     */
    protected void clearComputedPixelTopRight() {
        _computedPixelTopRightX = null;
        _computedPixelTopRightY = null;
    }

    /**Checks if the pixel coordinates for the top right corner of the current map are available.
     * @return true is pixel coordinates are available, otherwise false
     */
    protected boolean hasPixelTopRight() {
        return ((_pixelTopRightX != null) && (_pixelTopRightY != null));
    }

    /**Checks if the computed pixel coordinates for the top right corner of the current map are available.
     * @return true is pixel coordinates are available, otherwise false
     */
    protected boolean hasComputedPixelTopRight() {
        return ((_computedPixelTopRightX != null) && (_computedPixelTopRightY != null));
    }

    /**Returns top right rectangle's pixel coordinates on the current map.
     * @return an array with pixel coordinates pX and pY for the top right point
     * null if X,Y not set.
     */
    protected int[] getPixelTopRight() {
        return (hasPixelTopRight()) ? new int[]{_pixelTopRightX.intValue(), _pixelTopRightY.intValue()} : null;
    }

    /**Computes the pixel coordinates for the provided extent on bottom left rectangle corner. 
     * @param mapView map where to draw the geometry (used to get current pixel conversion of the map)
     * @param extent extent where to draw the geometry the current map
     * @return an array with pixel coordinates pX and pY for the bottom left point,
     */
    protected int[] getPixelArrayBottomLeft(Map mapView, Extent extent) {
        return getPixelArray(mapView, extent);
    }
    
    /**Computes the pixel coordinates for the provided extent on top right rectangle corner. 
     * @param mapView map where to draw the geometry (used to get current pixel conversion of the map)
     * @param extent extent where to draw the geometry the current map
     * @return an array with pixel coordinates pX and pY for the top right point,
     */
    protected int[] getPixelArrayTopRight(Map mapView, Extent extent) {
    	// The map conversion runs only while the computed cache is empty, and the cached value is
    	// then reused until it is cleared. A new array is returned, so callers can add a shift
    	// without altering the cache.
    	if (!hasComputedPixelTopRight()) {
    		int[] pixel = mapView.getPixelFromCoordArray(_coordsTopRight.getX(), _coordsTopRight.getY(), _coordsTopRight.getProjection(), extent);
    		setComputedPixelTopRight(pixel[0], pixel[1]);
    	}
        return new int[]{_computedPixelTopRightX, _computedPixelTopRightY};
    }
     

    /**Sets pixel coordinates on the current map for bottom left rectangle corner.
     * @param pX pixel X coordinate
     * @param pY pixel Y coordinate
     */
    protected void setPixelBottomLeft(int pX, int pY) {
        setPixel(pX, pY);
    }


    /**Sets pixel coordinates on the current map for top right rectangle corner.
     * @param pX pixel X coordinate
     * @param pY pixel Y coordinate
     */
    protected void setPixelTopRight(int pX, int pY) {
        this._pixelTopRightX = pX;
        this._pixelTopRightY = pY;
    }

    /**Sets computed pixel coordinates on the current map for top right rectangle corner.
     * @param pX computed pixel X coordinate
     * @param pY computed pixel Y coordinate
     */
    protected void setComputedPixelTopRight(int pX, int pY) {
        this._computedPixelTopRightX = pX;
        this._computedPixelTopRightY = pY;
    }

    /**Draws rectangle on the canvas, with the given style, on a specific extent and with a pixel shift.
     * @param canvas canvas where to draw the geometry
     * @param mapView map where to draw the geometry (used to get current pixel conversion of the map)
     * @param extent extent where to draw the geometry the current map
     * @param geometryStyle style to use for drawing the features' geometry
     * @param pixelShiftX shift on the X axis to apply to the feature when converting it in pixels
     * @param pixelShiftY shift on the Y axis to apply to the feature when converting it in pixels
     * @param forceComputation enforce computation of the pixel coordinates for each component of the geometry. This is to be used if the pixel coordinates have already been computed, but need to be recomputed because the map has been refreshed, a new set of features has been positionned in the map, or because the pixel shift must change
     */
    @Override
    public void draw(Canvas canvas, Map mapView, Extent extent, android.graphics.Paint geometryStyle, int pixelShiftX, int pixelShiftY, boolean forceComputation) {
        // Cached, shifted corners are read first. If both exist and a canvas is given, they are
        // drawn without asking the map for a new conversion.
        int[] pixelBottomLeft = getPixelBottomLeft();
        int[] pixelTopRight = getPixelTopRight();
        if (forceComputation) {
            clearComputedPixelBottomLeft();
            clearComputedPixelTopRight();
            clearPixelBottomLeft();
            clearPixelTopRight();
            pixelBottomLeft = null;
            pixelTopRight = null;
        }
        // A null canvas always takes the computing path, so calling draw with no canvas stores the
        // shifted pixel corners without painting anything.
        if ((pixelBottomLeft == null) || (pixelTopRight == null) || (canvas == null)) {
            _computing = true;
            pixelBottomLeft = getPixelArrayBottomLeft(mapView, extent);
            pixelBottomLeft[0] += pixelShiftX;
            pixelBottomLeft[1] += pixelShiftY;
            setPixelBottomLeft(pixelBottomLeft[0], pixelBottomLeft[1]);
            pixelTopRight = getPixelArrayTopRight(mapView, extent);
            // The shift is added after conversion. The cached top right corner stays unshifted
            // because getPixelArrayTopRight returns a new array.
            pixelTopRight[0] += pixelShiftX;
            pixelTopRight[1] += pixelShiftY;
            
            setPixelTopRight(pixelTopRight[0], pixelTopRight[1]);
            _computing = false;
        }

        // The lines are drawn in order: bottom edge, top edge, left edge, right edge. Each corner
        // pair gives one x and one y, so the other two corners need no conversion.
        if ((canvas != null) && !_computing) {
            canvas.drawLine(pixelBottomLeft[0], pixelBottomLeft[1], pixelTopRight[0], pixelBottomLeft[1], geometryStyle);
            canvas.drawLine(pixelBottomLeft[0], pixelTopRight[1], pixelTopRight[0], pixelTopRight[1], geometryStyle);
            canvas.drawLine(pixelBottomLeft[0], pixelBottomLeft[1], pixelBottomLeft[0], pixelTopRight[1], geometryStyle);
            canvas.drawLine(pixelTopRight[0], pixelBottomLeft[1], pixelTopRight[0], pixelTopRight[1], geometryStyle);

            // The shifted pixels are cleared after each paint, so the next draw rebuilds them from
            // the computed cache plus whatever shift it is given then.
            clearPixelBottomLeft();
            clearPixelTopRight();
        }
    }

    /**
     * The icon is ignored, because rectangles are drawn only as outlines.
     */
    @Override
    public void draw(Canvas canvas, Map mapView, Extent extent, android.graphics.Paint geometryStyle, Marker geometryIcon, int pixelShiftX, int pixelShiftY, boolean forceComputation) {
        draw(canvas, mapView, extent, geometryStyle, pixelShiftX, pixelShiftY, forceComputation);
    }

    /**Draws rectangle on the canvas, with the given style, on a specific extent and using a Matrix object for translating the original pixel positions into the destination extent positions. Used particularly for the VectorOverlayPanel class when the style of a set of features needs to be changed.
     * @param canvas canvas where to draw the geometry
     * @param mapView map where to draw the geometry (with VectorOverlayPanel, used to get current pixel conversion of the dragged map, not to be used to compute pixel sizes for the destination map)
     * @param extent extent where to draw the geometry the current map
     * @param geometryStyle style to use for drawing the features' geometry 
     * @param matrix Matrix object used to tranform original pixel positions on an original extent to the pixel positions on destination extent
     * @param forceComputation enforce computation of the pixel coordinates for each component of the geometry. This is to be used if the pixel coordinates have already been computed, but need to be recomputed because the map has been refreshed, a new set of features has been positionned in the map, or because the pixel shift must change
     */
    @Override
    public void draw(Canvas canvas, Map mapView, Extent extent, android.graphics.Paint geometryStyle, Matrix matrix, boolean forceComputation) {
    
        int[] pixelBottomLeft = getPixelBottomLeft();
        int[] pixelTopRight = getPixelTopRight();
        if (forceComputation) {
            clearComputedPixelBottomLeft();
            clearComputedPixelTopRight();
            clearPixelBottomLeft();
            clearPixelTopRight();
            pixelBottomLeft = null;
            pixelTopRight = null;
        }
        // This path applies no pixel shift; any translation has to be carried by the matrix.
        if ((pixelBottomLeft == null) || (pixelTopRight == null) || (canvas == null)) {
            _computing = true;
            pixelBottomLeft = getPixelArrayBottomLeft(mapView, extent);
            pixelTopRight = getPixelArrayTopRight(mapView, extent);
            // Both corners are packed as x0, y0, x1, y1 so that one mapPoints call transforms them
            // together.
            float[] values = {pixelBottomLeft[0], pixelBottomLeft[1], pixelTopRight[0], pixelTopRight[1]};
            float[] results = new float[4];
            matrix.mapPoints(results, values);

            // Transformed positions are rounded to the nearest pixel. For example, 10.6 becomes 11
            // and 10.4 becomes 10.
            pixelBottomLeft[0] = Math.round(results[0]);
            pixelBottomLeft[1] = Math.round(results[1]);
            setPixelBottomLeft(pixelBottomLeft[0], pixelBottomLeft[1]);

            pixelTopRight[0] = Math.round(results[2]);
            pixelTopRight[1] = Math.round(results[3]);
            
            setPixelTopRight(pixelTopRight[0], pixelTopRight[1]);
            _computing = false;
        }

        if ((canvas != null) && !_computing) {
            canvas.drawLine(pixelBottomLeft[0], pixelBottomLeft[1], pixelTopRight[0], pixelBottomLeft[1], geometryStyle);
            canvas.drawLine(pixelBottomLeft[0], pixelTopRight[1], pixelTopRight[0], pixelTopRight[1], geometryStyle);
            canvas.drawLine(pixelBottomLeft[0], pixelBottomLeft[1], pixelBottomLeft[0], pixelTopRight[1], geometryStyle);
            canvas.drawLine(pixelTopRight[0], pixelBottomLeft[1], pixelTopRight[0], pixelTopRight[1], geometryStyle);

            clearPixelBottomLeft();
            clearPixelTopRight();
        }        
    }

    /**
     * The icon is ignored, and the call goes to the matrix outline draw.
     */
    @Override
    public void draw(Canvas canvas, Map mapView, Extent extent, android.graphics.Paint geometryStyle, Marker geometryIcon, Matrix matrix, boolean forceComputation) {
	draw(canvas, mapView, extent, geometryStyle, matrix, forceComputation);
    }

};
