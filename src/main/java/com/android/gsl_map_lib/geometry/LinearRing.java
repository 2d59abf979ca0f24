/*
 * Models a ring of Point vertices kept in the inherited _components list, and answers area,
 * centroid and point-in-ring questions for it. It also traces the ring as a Path for drawing. The
 * area and centroid sums pair each vertex with the next one, so the closing edge counts only if
 * the last vertex repeats the first. The containment methods first bring the query point into the
 * ring's projection. They then test each edge for touching within a tolerance, and otherwise count
 * ray crossings; contains, intersects and containsEdge build on them. Every constructor runs init,
 * which caches the indices of the closest and farthest vertex pairs.
 */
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

public class LinearRing extends LineString {
    
    public LinearRing(){
        super();
        init();
    }
    
    public LinearRing(String projection){
        super(projection);
        init();
    }
    
    public LinearRing(ArrayList<Geometry> points){
        super(points);
        init();
    }
    
    public LinearRing(ArrayList<Geometry> points, String projection){
        super(points,projection);
        init();
    }
    
    /**
     * Runs at the end of every constructor, once the superclass holds the vertices, so the
     * diagonal indices reflect the initial points. With fewer than two vertices the diagonal
     * fields are left untouched.
     */
    protected void init(){
        this.resizable = true;
        this.calculateMaxDiagonal();
        this.calculateMinDiagonal();
    }
    
    /**
     * Builds the copy through the constructor, so init reruns on it. A missing projection becomes
     * EPSG:4326, so the copy always carries a projection even when the original has none.
     */
    public LinearRing clone(){
        return new LinearRing((ArrayList<Geometry>)this.cloneComponents(this._components),
                (this._projection != null) ? new String(this._projection):"EPSG:4326");
    }
    
    /**
     * Uses the shoelace centroid sums: each edge adds (xc+xp) or (yc+yp) times the cross product
     * xc*yp - xp*yc, and the totals are divided by six times the signed area. Returns null for
     * fewer than three vertices. For the square (0,0),(1,0),(1,1),(0,1),(0,0) the x sum is 0+2+1+0
     * = 3, the y sum 0+1+2+0 = 3 and the area 1, giving (0.5, 0.5).
     */
    public Point getCentroid(){
        if (this._components!= null && this._components.size()>2){
            double x = 0.0;
            double y = 0.0;
            double xc;
            double xp;
            double yc;
            double yp;
            
            int len = this._components.size();
            for (int i=0; i<(len-1); i++){
                xc = ((Point)this._components.get(i)).getX();
                yc = ((Point)this._components.get(i)).getY();
                xp = ((Point)this._components.get(i+1)).getX();
                yp = ((Point)this._components.get(i+1)).getY();
                x+= (xc+xp)*((xc*yp)-(xp*yc));
                y+= (yc+yp)*((xc*yp)-(xp*yc));
            }
            
            // getArea comes out negative for counterclockwise order (the square above gives -1),
            // so the sign is flipped to match the cross-product sums. The result is the same for
            // either winding, since both sums change sign together.
            double area = -1* this.getArea();
            
            // A ring with zero area divides by zero here, which under double arithmetic yields NaN
            // or infinite coordinates rather than an exception.
            x/= (6.0*area);
            y/= (6.0*area);
            
            // The result takes the first vertex's projection, falling back to the ring's own and
            // finally to none.
            if (((Point)this._components.get(0)).getProjection() != null)
                return new Point(x,y,((Point)this._components.get(0)).getProjection());
            else
                if (this.getProjection()!= null )
                    return new Point(x,y,this.getProjection());
                else
                    return new Point(x,y);
        }else{
            return null;
        }
    }
    
    /**
     * Same centroid computation as getCentroid, but returns the bare {x, y} array with no
     * projection attached, or null for fewer than three vertices.
     */
    public double[] getCentroidArray(){
        if (this._components!= null && this._components.size()>2){
            double x = 0.0;
            double y = 0.0;
            double xc;
            double xp;
            double yc;
            double yp;
            
            int len = this._components.size();
            for (int i=0; i<(len-1); i++){
                xc = ((Point)this._components.get(i)).getX();
                yc = ((Point)this._components.get(i)).getY();
                xp = ((Point)this._components.get(i+1)).getX();
                yp = ((Point)this._components.get(i+1)).getY();
                x+= (xc+xp)*((xc*yp)-(xp*yc));
                y+= (yc+yp)*((xc*yp)-(xp*yc));
            }
            
            double area = -1* this.getArea();
            
            x/= (6.0*area);
            y/= (6.0*area);
            
            double[] returnVar = new double[2];
            returnVar[0] = x;
            returnVar[1] = y;
            
            return returnVar;
        }else{
            return null;
        }
    }
    
    /**
     * Trapezoid form of the shoelace formula: each edge adds (xc+xp)*(yp-yc), and the total is
     * divided by -2, so counterclockwise rings come out negative and clockwise ones positive. For
     * (0,0),(1,0),(1,1),(0,1),(0,0) the terms are 0, 2, 0, 0, giving -1. A null list or fewer than
     * three vertices returns 0.
     */
    public double getArea(){
        double area = 0.0;
        double xc;
        double xp;
        double yc;
        double yp;

        if (this._components != null && this._components.size()>2){
            int len = this._components.size();
            for (int i = 0; i< (len-1); i++){
                xc = ((Point)this._components.get(i)).getX();
                yc = ((Point)this._components.get(i)).getY();
                xp = ((Point)this._components.get(i+1)).getX();
                yp = ((Point)this._components.get(i+1)).getY();
                area+= (xc+xp)*(yp-yc);
            }
            area/= -2.0;
        }
        
        return area;
    }
    
    /**
     * Even-odd ray test toward +x with a tolerance band. It returns true as soon as the point lies
     * on an edge within tolerance, and otherwise returns true when the number of edges crossed to
     * its right is odd. An empty ring gives l = -1, so the loop is skipped and the result is
     * false.
     */
    public boolean containsPoint(Point point, double tolerance){
        double x = point.getX();
        double y = point.getY();
        double x1;
        double x2;
        double y1;
        double y2;
        double cx;
        ArrayList<Point> segmentArray;
        double distance;
        int crossings = 0;
        
        int l = this._components.size()-1;
        Point transPoint;
        // The point is converted only when both projections are known and differ. The conversion
        // is applied to a clone, and x and y are read from that clone.
        if (point.getProjection() != null && this.getProjection() != null && !point.getProjection().equals(this.getProjection())){
            transPoint = point.clone();
            transPoint.changeProjection(this.getProjection());
            x = transPoint.getX();
            y = transPoint.getY();
        }else{
            transPoint = point;
        }
        
        for (int i=0; i<l; i++){
            x1 = ((Point)this._components.get(i)).getX();
            y1 = ((Point)this._components.get(i)).getY();
            x2 = ((Point)this._components.get(i+1)).getX();
            y2 = ((Point)this._components.get(i+1)).getY();
            
            // Horizontal edges are never counted as crossings, since cx below would divide by
            // zero; they can only report the point as lying on them.
            if (y1 == y2 ){ //If the line is horizontal
                if (y>=(y1-tolerance) && y<=(y1+tolerance) ){
                    if ( (x1 <= x2 && (x >= (x1 - tolerance) && x <= (x2 + tolerance)))
                            || (x1 >= x2 && (x <= (x1 + tolerance) && x >= (x2 - tolerance))) ){
                        return true;
                    }else{
                        continue;
                    }
                }else{
                    continue;
                }
            }
            
            //If the line is not horizontal, we search for crossings
            segmentArray = new ArrayList<Point>();
            // Segment ends take the point's projection; they are already in the ring's coordinates.
            Point point1 = new Point(x1,y1,transPoint.getProjection());
            Point point2 = new Point(x2,y2,transPoint.getProjection());
            segmentArray.add(point1);
            segmentArray.add(point2);
            distance = this.distanceToSegment(transPoint, segmentArray);
            segmentArray.clear();
            // cx is the x where the edge's line reaches the point's height y; it equals x1 at y1
            // and x2 at y2. For edge (1,0)-(1,1) and y = 0.5, cx = (0*0.5 + (0 - 1))/(0 - 1) = 1.
            cx = ((x1 - x2) * y + (x2 * y1 - x1 * y2))/(y1-y2);
            
            //The point lies on this segment
            if ((cx + tolerance) >= x && (cx - tolerance) <= x
                    && ((y1 < y2 && y >= (y1 - tolerance) && y <= (y2 + tolerance))
                        || (y1 > y2 && y <= (y1 + tolerance) && y >= (y2 - tolerance)))
                    && distance <= tolerance){
                return true;
            }
            
            // Counts the edge when three things hold. Its crossing lies to the right of x -
            // tolerance, it lies within the edge's x span widened by tolerance, and y is in the
            // half-open range from the lower end to the upper end. Including the lower end but not
            // the upper keeps a vertex shared by two edges from being counted twice. For the unit
            // square and (0.5, 0.5), only edge (1,0)-(1,1) counts, so crossings is 1 and the point
            // is inside.
            if (!(cx <= (x - tolerance))
                    && (x1 == x2 || (!(cx <= (Math.min(x1,x2) - tolerance)) && !(cx >= (Math.max(x1,x2) + tolerance))))
                    && ((y1 < y2 && y >= y1 && y < y2) || (y1 > y2 && y < y1 && y >= y2))){
                crossings++;
            }
        }
        
        // Each crossing flips between outside and inside, so an odd count means inside.
        if ((crossings % 2) == 0)
            return false;
        else
            return true;
    }
    
    /**
     * Same test as the Point overload, on raw coordinates. They are converted with
     * Coordinates.changeProjection only when both projections are given and differ, and segment
     * distance is measured with the ring's projection on all three points.
     */
    public boolean containsPoint(double x, double y, String projection, double tolerance){
        double x1;
        double x2;
        double y1;
        double y2;
        double cx;
        double distance;
        int crossings = 0;
        
        int l = this._components.size()-1;
        
        if (projection!= null && this.getProjection() != null && !projection.equals(this.getProjection()) ){
            String toProjection = this.getProjection();
            double[] auxPoint = Coordinates.changeProjection(x, y, projection, toProjection);
            x = auxPoint[0];
            y = auxPoint[1];
        }
        
        for (int i=0; i<l; i++){
            x1 = ((Point)this._components.get(i)).getX();
            y1 = ((Point)this._components.get(i)).getY();
            x2 = ((Point)this._components.get(i+1)).getX();
            y2 = ((Point)this._components.get(i+1)).getY();
            
            if (y1 == y2 ){ //If the line is horizontal
                if (y>=(y1-tolerance) && y<=(y1+tolerance) ){
                    if ( (x1 <= x2 && (x >= (x1 - tolerance) && x <= (x2 + tolerance)))
                            || (x1 >= x2 && (x <= (x1 + tolerance) && x >= (x2 - tolerance))) ){
                        return true;
                    }else{
                        continue;
                    }
                }else{
                    continue;
                }
            }
            
            //If the line is not horizontal, we search for crossings
            distance = this.distanceToSegment(x, y, this.getProjection(), x1, y1, this.getProjection(), x2, y2, this.getProjection());
            cx = ((x1 - x2) * y + (x2 * y1 - x1 * y2))/(y1-y2);
            
            //The point lies on this segment
            if ((cx + tolerance) >= x && (cx - tolerance) <= x
                    && ((y1 < y2 && y >= (y1 - tolerance) && y <= (y2 + tolerance))
                        || (y1 > y2 && y <= (y1 + tolerance) && y >= (y2 - tolerance)))
                    && distance <= tolerance){
                return true;
            }
            
            if (!(cx <= (x - tolerance))
                    && (x1 == x2 || (!(cx <= (Math.min(x1,x2) - tolerance)) && !(cx >= (Math.max(x1,x2) + tolerance))))
                    && ((y1 < y2 && y >= y1 && y < y2) || (y1 > y2 && y < y1 && y >= y2))){
                crossings++;
            }
        }
        
        if ((crossings % 2) == 0)
            return false;
        else
            return true;
    }
    
    /**
     * Exact test with zero tolerance.
     */
    public int containsPointEdge(Point point){
        return containsPointEdge(point, 0.0);
    }
    
    public int containsPointEdge( double x, double y, String projection){
        return containsPointEdge(x, y, projection, 0.0);
    }
    
    /**
     * Same edge and crossing tests as containsPoint, but with three outcomes: 2 when the point is
     * on an edge within tolerance, 1 when inside, 0 when outside. The boundary result returns at
     * the first touching edge, before the remaining crossings are counted.
     */
    public int containsPointEdge(Point point, double tolerance){
        double x = point.getX();
        double y = point.getY();
        double x1;
        double x2;
        double y1;
        double y2;
        double cx;
        ArrayList<Point> segmentArray;
        double distance;
        int crossings = 0;
        
        int l = this._components.size()-1;
        Point transPoint = point;
        if (point.getProjection() != null && this.getProjection() != null && !point.getProjection().equals(this.getProjection())){
            transPoint = point.clone();
            transPoint.changeProjection(this.getProjection());
            x = transPoint.getX();
            y = transPoint.getY();
        }
        
        for (int i=0; i<l; i++){
            x1 = ((Point)this._components.get(i)).getX();
            y1 = ((Point)this._components.get(i)).getY();
            x2 = ((Point)this._components.get(i+1)).getX();
            y2 = ((Point)this._components.get(i+1)).getY();
            
            if (y1 == y2 ){ //If the line is horizontal
                if (y>=(y1-tolerance) && y<=(y1+tolerance) ){
                    if ( (x1 <= x2 && (x >= (x1 - tolerance) && x <= (x2 + tolerance)))
                            || (x1 >= x2 && (x <= (x1 + tolerance) && x >= (x2 - tolerance))) ){
                        return 2;
                    }else{
                        continue;
                    }  
                }else{
                    continue;
                }
            }
            
            //If the line is not horizontal, we search for crossings
            segmentArray = new ArrayList<Point>();
            Point point1 = new Point(x1,y1,transPoint.getProjection());
            Point point2 = new Point(x2,y2,transPoint.getProjection());
            segmentArray.add(point1);
            segmentArray.add(point2);
            distance = this.distanceToSegment(transPoint, segmentArray);
            segmentArray.clear();
            cx = ((x1 - x2) * y + (x2 * y1 - x1 * y2))/(y1-y2);
            
            //The point lies on this segment
            if ((cx + tolerance) >= x && (cx - tolerance) <= x
                    && ((y1 < y2 && y >= (y1 - tolerance) && y <= (y2 + tolerance))
                        || (y1 > y2 && y <= (y1 + tolerance) && y >= (y2 - tolerance)))
                    && distance <= tolerance){
                return 2;
            }
            
            if (!(cx <= (x - tolerance))
                    && (x1 == x2 || (!(cx <= (Math.min(x1,x2) - tolerance)) && !(cx >= (Math.max(x1,x2) + tolerance))))
                    && ((y1 < y2 && y >= y1 && y < y2) || (y1 > y2 && y < y1 && y >= y2))){
                crossings++;
            }
        }
        
        if ((crossings % 2) == 0)
            return 0;
        else
            return 1;
    }
    
    
    /**
     * Raw-coordinate version returning 2 on the boundary, 1 inside and 0 outside. The coordinates
     * are converted to the ring's projection only when both projections are given and differ.
     */
    public int containsPointEdge(double x, double y, String projection, double tolerance){
        double x1;
        double x2;
        double y1;
        double y2;
        double cx;
        double distance;
        int crossings = 0;
        
        int l = this._components.size()-1;
        
         if (projection!= null && this.getProjection() != null && !projection.equals(this.getProjection()) ){
            String toProjection = this.getProjection();
            double[] auxPoint = Coordinates.changeProjection(x, y, projection, toProjection);
            x = auxPoint[0];
            y = auxPoint[1];
        }
        
        for (int i=0; i<l; i++){
            x1 = ((Point)this._components.get(i)).getX();
            y1 = ((Point)this._components.get(i)).getY();
            x2 = ((Point)this._components.get(i+1)).getX();
            y2 = ((Point)this._components.get(i+1)).getY();
            
            if (y1 == y2 ){ //If the line is horizontal
                if (y>=(y1-tolerance) && y<=(y1+tolerance) ){
                    if ( (x1 <= x2 && (x >= (x1 - tolerance) && x <= (x2 + tolerance)))
                            || (x1 >= x2 && (x <= (x1 + tolerance) && x >= (x2 - tolerance))) ){
                        return 2;
                    }else{
                        continue;
                    }
                }else{
                    continue;
                }
            }
            
            //If the line is not horizontal, we search for crossings
            distance = this.distanceToSegment(x, y, this.getProjection(), x1, y1, this.getProjection(), x2, y2, this.getProjection());
            cx = ((x1 - x2) * y + (x2 * y1 - x1 * y2))/(y1-y2);
            
            //The point lies on this segment
            if ((cx + tolerance) >= x && (cx - tolerance) <= x
                    && ((y1 < y2 && y >= (y1 - tolerance) && y <= (y2 + tolerance))
                        || (y1 > y2 && y <= (y1 + tolerance) && y >= (y2 - tolerance)))
                    && distance <= tolerance){
                return 2;
            }
            
            if (!(cx <= (x - tolerance))
                    && (x1 == x2 || (!(cx <= (Math.min(x1,x2) - tolerance)) && !(cx >= (Math.max(x1,x2) + tolerance))))
                    && ((y1 < y2 && y >= y1 && y < y2) || (y1 > y2 && y < y1 && y >= y2))){
                crossings++;
            }
        }
        
        if ((crossings % 2) == 0)
            return 0;
        else
            return 1;
    }
    
    
    /**
     * Dispatches on the runtime type. LinearRing is tested before LineString because a ring is
     * also a LineString, so another ring goes to the inherited LineString test on this object. A
     * point intersects when it is inside or on the boundary within tolerance. Any other geometry
     * is cast to Collection and intersects when any component intersects this ring, stopping at
     * the first hit; an empty collection gives false.
     */
    public boolean intersects(Geometry geometry, double tolerance){
        boolean intersect = false;
        
        if (geometry instanceof Rectangle){
            intersect = ((Rectangle)geometry).intersects(this, tolerance);
        }else if (geometry instanceof Point){
            intersect = this.containsPoint((Point)geometry, tolerance);
        }else if(geometry instanceof LinearRing){
            intersect = super.intersects(geometry, tolerance);
        }else if(geometry instanceof LineString){
            intersect = ((LineString)geometry).intersects(this, tolerance);
        }else{
            int len = ((Collection) geometry)._components.size();
            for (int i=0; i<len; i++){
                intersect =((Collection) geometry)._components.get(i).intersects(this, tolerance);
                if (intersect) {break;}
            }
        }
        return intersect;
    }
    
    /**
     * A single location intersects the ring exactly when containsPoint accepts it, boundary
     * included within tolerance.
     */
    public boolean intersects(double x, double y, String projection, double tolerance){
        return this.containsPoint(x, y, projection, tolerance);
    }
    
    public boolean contains(double x, double y, String projection, double tolerance){
        return this.containsPoint(x, y, projection, tolerance);
    }
    
    public boolean contains(Geometry geometry){
        return contains(geometry, 0.0);
    }
    
    /**
     * Checks only the geometry's vertices, each with containsPoint, and stops at the first one
     * outside. A geometry with no vertices counts as contained.
     */
    public boolean contains(Geometry geometry, double tolerance){
        ArrayList<Point> pointList = geometry.getVertices(false);
        boolean contains = true;
        
        int l = pointList.size();
        for (int i=0; contains && i<l; i++){
            contains = containsPoint(pointList.get(i), tolerance);
        }
        
        return contains;
    }
    
    /**
     * Defaults to accepting vertices on the boundary.
     */
    public boolean containsEdge(Geometry geometry, double tolerance){
        return containsEdge(geometry, tolerance, true);
    }
    
    /**
     * With contained true, a vertex passes when it is on the boundary or inside (containsPointEdge
     * is not 0). With contained false, every vertex must be strictly inside (result 1). The loop
     * stops at the first failing vertex, and no vertices gives true.
     */
    public boolean containsEdge(Geometry geometry, double tolerance, boolean contained){
        ArrayList<Point> pointList = geometry.getVertices(false);
        boolean contains = true;
        
        int l = pointList.size();
        for (int i=0; contains && i<l; i++){
            int res = containsPointEdge(pointList.get(i), tolerance);
            if ((contained && (res != 0)) || (!contained && res == 1)){
                contains = true;
            }else{
                contains = false;
            }
        }
        
        return contains;
    }
    
    /**
     * nodes true yields an empty list. false or null yields a clone of the component list rather
     * than the list itself.
     */
    public ArrayList<Point> getVertices(Boolean nodes){
        if (nodes != null){
            if (nodes){
                return new ArrayList<Point>();
            }else{
                return (ArrayList<Point>)this._components.clone();
            }
        }else{
            return (ArrayList<Point>)this._components.clone();
        }
    }
    
    /**
     * Compares every ordered pair of distinct indices, n*(n-1) distance calls, and stores the
     * closest pair's indices in _minDiagonal; ties keep the first pair found because the
     * comparison is strict. If the last vertex repeats the first, pair 0 and n-1 is found at
     * distance 0 and kept, unless an earlier pair is also at distance 0.
     */
    public void calculateMinDiagonal(){
        if (this._components != null && this._components.size()>1){
            // Boxed so that null marks that no pair has been measured yet.
            Double minDistance = null;
            int pIndexInitial = -1;
            int pIndexFinal = -1;
            
            Point pInitial;
            Point pTarget;
            double distance;
            int ilen = this._components.size();
            for (int i=0; i<ilen; i++){
                pInitial = (Point) this._components.get(i);
                int jlen = this._components.size();
                for (int j=0; j<jlen; j++){
                    if (j!=i){
                        pTarget = (Point) this._components.get(j);
                        distance = pInitial.distanceTo(pTarget);
                        if (minDistance == null || minDistance>distance){
                            minDistance = distance;
                            pIndexInitial = i;
                            pIndexFinal = j;
                        }
                    }
                }
            }
            _minDiagonal = new int[2];
            _minDiagonal[0] = pIndexInitial;
            _minDiagonal[1] = pIndexFinal;
        }
    }
    
    /**
     * Same pairwise scan as calculateMinDiagonal, keeping the farthest pair's indices in
     * _maxDiagonal; ties keep the first pair found.
     */
    public void calculateMaxDiagonal(){
        if (this._components != null && this._components.size()>1){
            Double maxDistance = null;
            int pIndexInitial = -1;
            int pIndexFinal = -1;
            
            Point pInitial;
            Point pTarget;
            double distance;
            int ilen = this._components.size();
            for (int i=0; i<ilen; i++){
                pInitial = (Point) this._components.get(i);
                int jlen = this._components.size();
                for (int j=0; j<jlen; j++){
                    if (j!=i){
                        pTarget = (Point) this._components.get(j);
                        distance = pInitial.distanceTo(pTarget);
                        if (maxDistance == null || maxDistance<distance){
                            maxDistance = distance;
                            pIndexInitial = i;
                            pIndexFinal = j;
                        }
                    }
                }
            }
            _maxDiagonal = new int[2];
            _maxDiagonal[0] = pIndexInitial;
            _maxDiagonal[1] = pIndexFinal;
        }
    }
    
    /**
     * The offset draw overloads ignore the icon and trace the ring through _drawPath, adding dispX
     * and dispY to each pixel.
     */
    @Override
    public void draw(Canvas c, Map map, Extent extent, Paint style, 
            int dispX, int dispY, boolean clearComputedPixels){
        
        _drawPath(c,map,extent,style,dispX,dispY, clearComputedPixels);
    }
    
    @Override
    public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, 
            int dispX, int dispY, boolean clearComputedPixels){
        
        this._drawPath(c,map,extent,style,dispX,dispY, clearComputedPixels);
    }
    
    /**
     * The matrix draw overloads ignore the icon and let _drawPath apply scaleMatrix to the
     * finished path.
     */
    @Override
    public void draw(Canvas c, Map map, Extent extent, Paint style, Matrix scaleMatrix,
            boolean clearComputedPixels){
        _drawPath(c,map,extent,style,scaleMatrix, clearComputedPixels);
    }
    
    @Override
    public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon,
            Matrix scaleMatrix, boolean clearComputedPixels) {
        
        this._drawPath(c, map, extent, style, scaleMatrix, clearComputedPixels);
    }
    
    /**
     * Converts each vertex to pixels, reusing a pixel cached on the Point, and builds a Path that
     * moves to the first vertex and draws lines to the rest. With a null canvas no path is built;
     * each pixel is recomputed from map and extent and cached for a later call with a canvas. When
     * drawing, each cached pixel is cleared after use, so the next draw recomputes it. The path is
     * not closed with close(), so the outline closes only if the last vertex repeats the first.
     */
    protected void _drawPath(Canvas c, Map map, Extent extent, Paint style, 
            int dispX, int dispY, boolean clearComputedPixels){
        
        Path path =null;
        if (c != null) {
            path = new Path();
        }
        
        // Raised while vertices are being converted and lowered before the path is drawn.
        this._computing = true;
        
        Point pointAux;
        int[] pixels = null;
        int l = this._components.size();
        for (int j=0; j<l; j++){
            pointAux = (Point) this._components.get(j);
            
            //Delete data
            if (clearComputedPixels){
                pointAux.clearComputedPixel();
                pointAux.clearPixel();
            }
            
            pixels = pointAux.getPixel();
            // A null canvas forces recomputation even when a pixel is cached.
            if ( pixels == null || c == null){
                // getPixelArray returns {x, y} for the vertex in the given map and extent, and
                // setPixel stores it on the point for reuse.
                pixels = pointAux.getPixelArray(map, extent);
                pointAux.setPixel(pixels[0], pixels[1]);
            }
            if (path != null) {
                if (j==0){
                    path.moveTo((float)(pixels[0]+dispX), (float)(pixels[1]+dispY));
                }else{
                    path.lineTo((float)(pixels[0]+dispX), (float)(pixels[1]+dispY));
                }
            }
            
            //Clear the point's pixels
            if (c != null) {
                pointAux.clearPixel();
            }
        }
        this._computing = false;
        
        if (c != null && !this._computing) {
            c.drawPath(path, style);
        }
    }
    
    /**
     * Same conversion and caching as the offset version, but the path is built from unshifted
     * pixels and transformed by scaleMatrix as a whole before drawing. With a null canvas, no path
     * is built and the matrix is not applied.
     */
    protected void _drawPath(Canvas c, Map map, Extent extent, Paint style, 
            Matrix scaleMatrix, boolean clearComputedPixels){
        
        Path path =null;
        if (c != null) {
            path = new Path();
        }
        
        this._computing = true;
        
        Point pointAux;
        int[] pixels = null;
        int l = this._components.size();
        for (int j=0; j<l; j++){
            pointAux = (Point) this._components.get(j);
            
            //Delete data
            if (clearComputedPixels){
                pointAux.clearComputedPixel();
                pointAux.clearPixel();
            }
            
            pixels = pointAux.getPixel();
            if ( pixels == null || c == null){
                pixels = pointAux.getPixelArray(map, extent);
                pointAux.setPixel(pixels[0], pixels[1]);
            }
            if (path != null) {
                if (j==0){
                    path.moveTo((float)(pixels[0]), (float)(pixels[1]));
                }else{
                    path.lineTo((float)(pixels[0]), (float)(pixels[1]));
                }
            }
            
            //Clear the point's pixels
            if (c != null) {
                pointAux.clearPixel();
            }
        }
        
        if (path != null) {
            // Scaling the finished path leaves the pixel values stored on the points unscaled.
            path.transform(scaleMatrix);
        }
        
        this._computing = false;
        
        if (c != null && !this._computing) {
            c.drawPath(path, style);
        }
        
    }
    
}
