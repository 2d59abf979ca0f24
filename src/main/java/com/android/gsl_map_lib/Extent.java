/*
 * Holds an axis-aligned bounding box as four doubles plus a projection code, which defaults to
 * EPSG:4326, and answers containment, intersection, center and size questions about it. Point
 * tests first convert the probed coordinate into the box's projection. Box-in-box tests reduce to
 * testing the four corners of the other box: strict mode needs all of them inside and non-strict
 * mode needs any one. A closed outline ring is built lazily by getGeometry and cached in geometry.
 * Every setter, setValues and changeProjection destroy and clear that cache, so the next call
 * rebuilds it from the new bounds.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;

import lanleTro.cs.Utils;

import java.util.ArrayList;

public class Extent {

    /**
     * Bounds are stored exactly as given and nothing swaps or checks them. If minX > maxX, the
     * width is negative and every contains test returns false, because no x can be both >= minX
     * and <= maxX.
     */
    private double _minX, _minY, _maxX, _maxY;
    private String _projection = "EPSG:4326";
    /**
     * Cached outline from getGeometry, where null means it must be rebuilt. Any code that changes
     * the bounds or the projection destroys this ring first, so a ring built from old corners is
     * not returned.
     */
    protected LinearRing geometry = null;

    public Extent(double minX, double minY, double maxX, double maxY) {
        this._minX = minX;
        this._minY = minY;
        this._maxX = maxX;
        this._maxY = maxY;
    }

    public Extent(double minX, double minY, double maxX, double maxY, String proj) {
        this._minX = minX;
        this._minY = minY;
        this._maxX = maxX;
        this._maxY = maxY;
        this._projection = proj;
    }

    public double getMinX() {
        return this._minX;
    }

    public void setMinX(double value) {
        this._minX = value;
        // The cached ring was built from the old minX, so it is released here and rebuilt on the
        // next getGeometry call.
        if(this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    public double getMinY() {
        return this._minY;
    }

    public void setMinY(double value) {
        this._minY = value;
        if(this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    public double getMaxX() {
        return this._maxX;
    }

    public void setMaxX(double value) {
        this._maxX = value;
        if(this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    public double getMaxY() {
        return this._maxY;
    }

    public void setMaxY(double value) {
        this._maxY = value;
        if(this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    public String getProjection() {
        return this._projection;
    }

    public void setValues(double minX, double minY, double maxX, double maxY, String proj) {
        _minX = minX;
        _minY = minY;
        _maxX = maxX;
        _maxY = maxY;
        _projection = proj;
        if(this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /**
     * Only the two stored corners (min and max) go through Utils.coordTransform, and the two
     * results become the new bounds. The box is rebuilt from just those two transformed points.
     */
    public void changeProjection(String value) {
        try {
            // A null code, or one equal by string comparison to the current code, leaves
            // everything untouched.
            if((value != null) && (value.compareTo(this._projection) != 0)) {
                ArrayList<Double> newLeftBottom = Utils.coordTransform(this._projection, value, this._minX, this._minY);
                ArrayList<Double> newRightTop = Utils.coordTransform(this._projection, value, this._maxX, this._maxY);
                this._minX = newLeftBottom.get(0);
                this._minY = newLeftBottom.get(1);
                this._maxX = newRightTop.get(0);
                this._maxY = newRightTop.get(1);
                this._projection = value;
                if(geometry != null) {
                    geometry.destroy();
                    geometry = null;
                }
            }
        } catch(Exception e) {
            Log.e("[Extent]", "Exception (changeProjection): " + e.getMessage());
        }
    }

    public Coordinates getCenter() {
        // Takes the midpoint of each axis. For example, x from -10 to 30 gives (30 + -10) / 2 =
        // 10.
        double coordX = (this._maxX + this._minX) / 2;
        double coordY = (this._maxY + this._minY) / 2;
        return new Coordinates(coordX, coordY, this._projection);
    }

    public double[] getCenterArray() {
        return new double[]{(this._maxX + this._minX) / 2, (this._maxY + this._minY) / 2};
    }

    public double getWidth() {
        return this._maxX - this._minX;
    }

    public double getHeight() {
        return this._maxY - this._minY;
    }

    @Override
    public String toString() {
        return "Extent: (" + this._minX + ", " + this._minY + ", " +
                this._maxX + ", " + this._maxY + ") " + this._projection;
    }

    /**
     * Package-level helper used by the static box test. The point is reprojected into the box's
     * projection only when both codes are non-null and differ; if either code is null, the values
     * are compared as they are. Bounds are inclusive, so a point on an edge counts as inside.
     */
    static boolean contains(double extentMinX, double extentMinY, double extentMaxX, double extentMaxY, String extentProjection,
                            double coordX, double coordY, String coordProjection) {
        double cX = coordX;
        double cY = coordY;
        if((extentProjection != null) && (coordProjection != null) && (coordProjection.compareTo(extentProjection) != 0)) {
            double [] values = Coordinates.changeProjection(coordX, coordY, coordProjection, extentProjection);
            cX = values[0];
            cY = values[1];
        }
        return (cX >= extentMinX) && (cY >= extentMinY) && (cX <= extentMaxX) && (cY <= extentMaxY);
    }

    /**
     * Unlike the other point tests, this one calls changeProjection on the passed Coordinates
     * object itself and then reads X and Y back from that object.
     */
    public boolean contains(Coordinates coord) {
        if (coord.getProjection().compareTo(getProjection()) != 0)
            coord.changeProjection(getProjection());
        return (coord.getX() >= getMinX()) && (coord.getY() >= getMinY()) && (coord.getX() <= getMaxX()) && (coord.getY() <= getMaxY());
    }

    public boolean contains(double coordX, double coordY) {
        return contains(coordX, coordY, getProjection());
    }

    /**
     * When the codes differ, the point is converted into this extent's projection through
     * Coordinates.changeProjection, then checked against inclusive bounds. For example, for box
     * (0,0,10,10), the point (10,5) is inside and (10.1,5) is not.
     */
    public boolean contains(double coordX, double coordY, String projection) {
        double cX = coordX;
        double cY = coordY;
        if(projection.compareTo(getProjection()) != 0) {
            double [] values = Coordinates.changeProjection(coordX, coordY,
                    projection, getProjection());
            cX = values[0];
            cY = values[1];
        }
        return (cX >= getMinX()) && (cY >= getMinY()) && (cX <= getMaxX()) && (cY <= getMaxY());
    }

    public boolean contains(Extent extent) {
        return contains(extent, true);
    }

    /**
     * Tests the four corners of the given extent against this one. With strict, (2,2,4,4) inside
     * (0,0,10,10) is true. Non-strict needs only one corner inside, so (8,8,12,12) passes
     * non-strict but fails strict. A non-strict result is false when the boxes cross without any
     * corner of the argument falling inside, e.g. (-5,4,15,6) against (0,0,10,10).
     */
    public boolean contains(Extent extent, boolean strict) {
        boolean res;
        if(strict) {
            res = contains(extent.getMinX(), extent.getMinY(), extent.getProjection()) &&
                    contains(extent.getMaxX(), extent.getMinY(), extent.getProjection()) &&
                    contains(extent.getMinX(), extent.getMaxY(), extent.getProjection()) &&
                    contains(extent.getMaxX(), extent.getMaxY(), extent.getProjection());
        } else {
            res = contains(extent.getMinX(), extent.getMinY(), extent.getProjection()) ||
                    contains(extent.getMaxX(), extent.getMinY(), extent.getProjection()) ||
                    contains(extent.getMinX(), extent.getMaxY(), extent.getProjection()) ||
                    contains(extent.getMaxX(), extent.getMaxY(), extent.getProjection());
        }
        return res;
    }

    /**
     * Static form of the same corner rule. Each corner of extent 2 is passed, together with extent
     * 2's projection, to the helper that reprojects it into extent 1's projection before the
     * bounds check.
     */
    public static boolean contains(double extent1MinX, double extent1MinY, double extent1MaxX, double extent1MaxY, String extent1Projection,
                                   double extent2MinX, double extent2MinY, double extent2MaxX, double extent2MaxY, String extent2Projection,
                                   boolean strict) {
        boolean res;
        if(strict) {
            res = contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MinX, extent2MinY, extent2Projection) &&
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MaxX, extent2MinY, extent2Projection) &&
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MinX, extent2MaxY, extent2Projection) &&
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MaxX, extent2MaxY, extent2Projection);
        } else {
            res = contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MinX, extent2MinY, extent2Projection) ||
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MaxX, extent2MinY, extent2Projection) ||
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MinX, extent2MaxY, extent2Projection) ||
                    contains(extent1MinX, extent1MinY, extent1MaxX, extent1MaxY, extent1Projection, extent2MaxX, extent2MaxY, extent2Projection);
        }
        return res;
    }

    /**
     * Applies the same all-or-any corner rule to a box given as raw values in the named
     * projection.
     */
    public boolean contains(double minX, double minY, double maxX, double maxY, String projection, boolean strict) {
        boolean res;
        if(strict) {
            res = contains(minX, minY, projection) &&
                    contains(maxX, minY, projection) &&
                    contains(minX, maxY, projection) &&
                    contains(maxX, maxY, projection);
        } else {
            res = contains(minX, minY, projection) ||
                    contains(maxX, minY, projection) ||
                    contains(minX, maxY, projection) ||
                    contains(maxX, maxY, projection);
        }
        return res;
    }

    public boolean contains(Geometry geom) {
        // The Rectangle takes the min corner plus width and height, so it covers the same area as
        // this extent; the containment rule itself is Rectangle's.
        Rectangle R = new Rectangle(this._minX, this._minY, this._maxX - this._minX, this._maxY - this._minY, this._projection); // Bounding box
        return R.contains(geom);
    }

    /**
     * @return (boolean) Devuelve el valor de verdad de que este Extent intersecta el Extent pasado como parámetro.
     */
    public boolean intersects(Extent extent) {
        double x1Min = this.getMinX();
        double y1Min = this.getMinY();
        double x1Max = this.getMaxX();
        double y1Max = this.getMaxY();

        double x2Min = extent.getMinX();
        double y2Min = extent.getMinY();
        double x2Max = extent.getMaxX();
        double y2Max = extent.getMaxY();

        // Closed-interval overlap on both axes, using the raw values of both extents with no
        // projection conversion. Touching edges count: (0,0,10,10) and (10,0,20,10) share x = 10
        // and intersect.
        return (x1Max >= x2Min && x1Min <= x2Max && y1Max >= y2Min && y1Min <= y2Max);
    }

    /**
     * A Point is tested by plain containment in its own projection. Any other geometry counts when
     * this extent contains geom.getBounds(), or when the geometry intersects the outline ring from
     * getGeometry, which builds and caches that ring if needed.
     */
    public boolean intersects(Geometry geom) {
        boolean res;
        if (geom instanceof Point) {
            Point point = (Point) geom;
            res = contains(point.getX(), point.getY(), point.getProjection());
        }
        else
            res = this.contains(geom.getBounds()) || geom.intersects(this.getGeometry());
        return res;
    }

    @Override
    public Extent clone() {
        // Copies the four bounds and the projection into a new object. The clone's ring cache
        // starts null, so it builds its own ring on demand.
        return (_projection != null) ? new Extent(getMinX(),getMinY(),getMaxX(),getMaxY(),this.getProjection().toString()) :
                new Extent(getMinX(),getMinY(),getMaxX(),getMaxY(),null);
    }

    /**
     * Builds a closed ring of five points: min-min, max-min, max-max, min-max and back to min-min.
     * The first point is repeated at the end to close the ring.
     */
    public LinearRing getGeometry() {
        if(this.geometry == null) {
            ArrayList<Geometry> pointList = new ArrayList<Geometry>();
            pointList.add(new Point(this.getMinX(), this.getMinY(), this.getProjection()));
            pointList.add(new Point(this.getMaxX(), this.getMinY(), this.getProjection()));
            pointList.add(new Point(this.getMaxX(), this.getMaxY(), this.getProjection()));
            pointList.add(new Point(this.getMinX(), this.getMaxY(), this.getProjection()));
            pointList.add(new Point(this.getMinX(), this.getMinY(), this.getProjection()));

            this.geometry = new LinearRing(pointList, this.getProjection());
            pointList.clear();
        }
        return this.geometry;
    }
}
