package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
*  A Collection is a heterogeneous list of geometries
**/
public class Collection extends Geometry {

  protected ArrayList<Geometry> _components = new ArrayList<Geometry>();
  ArrayList<String> _componentTypes = null;

  public Collection() {
    super();
    init();
  }


  /**
  * Sets the resizable flag of the Collection.
  **/
  protected void init() {
    // Every constructor calls this last, after any components are added.
    resizable = true;
  }

  // crs is the spatial reference of the main components
  /**
  * @constructor
  * @param crs The spatial reference of the components.
  * @descr Creates a Collection of geometries where all the geometry elements use the same spatial reference.
  **/
  public Collection(String crs) {
    super(crs);
    init();
  }

  /**
  * @constructor
  * @param components List of geometries that make up the Collection.
  * @descr Creates a Collection of elements where each element can have its own spatial reference.
  **/
  public Collection(ArrayList<Geometry> components) {
    super();
    if (components != null) {
      addComponents(components);
    }
    init();
  }

  // crs is the spatial reference of the main components
  /**
  * @constructor
  * @param components List of geometries that make up the Collection.
  * @param crs The spatial reference of the components.
  * @descr Creates a Collection of geometries where all the geometry elements use the same spatial reference.
  **/
  public Collection(ArrayList<Geometry> components, String crs) {
    super(crs);
    if (components != null) {
      addComponents(components);
    }
    init();
  }

  /**
  * @constructor
  * @param components List of geometries that make up the Collection.
  * @param componentTypes List of types of each geometry in the components set.
  * @descr Creates a Collection of different kind of elements.
  **/
  public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
    super();
    // The list is stored by reference, not copied, so later changes by the caller show here.
    _componentTypes = componentTypes;
    if (components != null) {
      addComponents(components);
    }
    init();
  }

  // crs is the spatial reference of the main components
  /**
  * @constructor
  * @param components List of geometries that make up the Collection.
  * @param componentTypes List of types of each geometry in the components set.
  * @param crs The spatial reference of the components.
  * @descr Creates a Collection of different kind of elements using for all the same spatial reference.
  **/
  public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes, String crs) {
    super(crs);
    _componentTypes = componentTypes;
    if (components != null) {
      addComponents(components);
    }
    init();
  }

  /**
  * Removes all the geometries from the current Collection.
  **/
  public void destroy() {
    // Only the component list is emptied; bounds and _componentTypes keep their values.
    _components.clear();
  }

  /**
  * Create a clone of an array of geometries.
  **/
  public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> comps) {
    // comps must not be null; each element is cloned through its own clone().
    ArrayList<Geometry> aClones = new ArrayList<Geometry>();
    for(int i=0, iLen=comps.size(); i<iLen; i++){
      aClones.add(comps.get(i).clone());
    }
    return aClones;
  }


  public ArrayList<String> cloneComponentTypes(ArrayList<String> comps) {
    ArrayList<String> aClones=null;
    if(comps!=null){
      aClones = new ArrayList<String>();
      for(int i=0, iLen=comps.size(); i<iLen; i++){
        // Prefixing "" yields a separate String; a null entry becomes the text "null".
        aClones.add(""+comps.get(i));
      }
    }
    return aClones;
  }

  /**
  * Clone this Collection: each component is cloned and the projection is kept (EPSG:4326 if none is set).
  * @return a copy of this Collection
  **/
  public Collection clone() {
    // The copy gets cloned components and the same projection string, or "EPSG:4326" when no
    // projection is set; _componentTypes is not passed, so the copy's type list is null.
    return new Collection( cloneComponents( this._components ), (_projection!=null ? new String( this._projection ) : "EPSG:4326" ) );
  }


  /**
  * Compute the bounds of the geometry.
  **/
  public void calculateBounds() {
    // Reset first so an empty Collection ends with null bounds instead of keeping the previous
    // ones.
    _bounds=null;
    if(_components.size()>0){
      // The first component's bounds seed the result and each later one only extends it; for
      // example, boxes (0,0)-(1,1) and (2,2)-(3,3) give (0,0)-(3,3).
      setBounds(_components.get(0).getBounds());
      int len=_components.size();
      for(int i = 1; i < len; i++) {
  		  _extendBounds(_components.get(i).getBounds());
  	  }
    }
  }

  /**
  * Add a list of geometries as components.
  * @param comp a list of geometries
  **/
  public void addComponents(ArrayList<Geometry> comp) {
    int len=comp.size();
    for(int i=0; i<len; i++){
      addComponent(comp.get(i));
    }
  }

  /**
  * Add a geometry as a component. Null geometries are ignored.
  * @param comp a geometry
  * @return false; the result does not report whether the geometry was added
  **/
   public boolean addComponent(Geometry comp) {
    boolean ok=false;
    // Null is skipped, but duplicates are kept, so one geometry added twice counts twice in
    // getLength and getArea.
    if(comp!=null){
      _components.add(comp);
    }
    return ok;
  }

  /**
  * Gets a geometry within the Collection - the geometry returned is a reference, to get a clone use Geometry.clone
  * instead.
  * @param position position of the geometry.
  * @return The geometry at that position.
  **/
  public Geometry getComponent(int position){
    // An index outside 0..size-1 throws IndexOutOfBoundsException.
    return _components.get(position);
  }

  /**
  * Returns the geometries that make the Collection.
  * @return The array of geometries in the Collection.
  **/
  public ArrayList<Geometry> getComponents(){
    // Returns the live list, so changes through it alter this Collection.
    return _components;
  }

  /**
  * Number of geometry objects within the current Collection.
  * @return Number of geometries in the Collection.
  **/
  public int getNumComponents(){
    return _components.size();
  }

  /**
  * Accumulates the length of each geometry in the Collection.
  */
  public double getLength(){
    // Sums component lengths, so an empty Collection gives 0 and lines of 3 and 4 give 7.
    double acc=0;
    for(int i=0, len=_components.size(); i<len; i++){
      acc+=_components.get(i).getLength();
    }
    return acc;
  }

  /**
  * Accumulates the area of each geometry in the Collection.
  */
  public double getArea(){
    // Sums component areas, so overlapping components are counted once each.
    double acc=0;
    for(int i=0, len=_components.size(); i<len; i++){
      acc+=_components.get(i).getArea();
    }
    return acc;
  }


  /**
  * The center of this Collection (the center of the first element if there it exists, null if otherwise).
  */
  public Point getCentroid(){
    // Only the first component is used, not a combined center of all components.
    return (_components.size()==0) ? null : _components.get(0).getCentroid();
  }

  /**
  * The center of this Collection (the center of the first element if there it exists, null if otherwise).
  */
  public double[] getCentroidArray(){
    return (_components.size()==0) ? null : _components.get(0).getCentroidArray();
  }


  /**
  * Components at the indices of the minimum diagonal.
  * @return points of the min diagonal, null if it is not set
  **/
  public ArrayList<Point> getMinDiagonal(){
    ArrayList<Point> vert=null;
    if(_minDiagonal!=null) {
      vert=new ArrayList<Point>();
      // _minDiagonal holds two indices into _components; a component at either index that is not a
      // Point makes the cast throw ClassCastException.
      vert.add((Point)_components.get(_minDiagonal[0]));
      vert.add((Point)_components.get(_minDiagonal[1]));
    }
    return vert;
  }

  /**
  * Components at the indices of the maximum diagonal.
  * @return Points of the max diagonal, null if it is not set
  **/
  public ArrayList<Point> getMaxDiagonal(){
    ArrayList<Point> vert=null;
    if(_maxDiagonal!=null) {
      vert=new ArrayList<Point>();
      vert.add((Point)_components.get(_maxDiagonal[0]));
      vert.add((Point)_components.get(_maxDiagonal[1]));
    }
    return vert;
  }

  /**
  * Minimum distance from this Collection to an specific geometry.
  * @param geometry A geometry to calculate the minimum distance.
  * @return Minimum distance in internal measurement units.
  */
  public Double distanceTo(Geometry geometry){

    int len=_components.size();
    // Stays null when the Collection is empty, so callers get null rather than 0; a zero distance
    // ends the scan early and the remaining components are not queried.
    Double dist=null;
    double acc;
    for(int i=0; i<len; i++){
      acc=_components.get(i).distanceTo(geometry);
      if(dist==null || acc < dist) {
    	  dist=acc;
    	  if(dist==0){
    		  return dist;
    	  }
      }
    }
    return dist;
  }

  /**
  * Minimum distance from this Collection and an specific location.
  * @param x Location in the x-axis of the CRS.
  * @param y Location in the y-axis of the CRS.
  * @param crs The CRS reference of the x, y inputs.
  * @return Minimum distance in internal measurement units.
  */
  public Double distanceTo(double x, double y, String crs){
    // Same rule as distanceTo(Geometry): null when empty, early return on a zero distance.
    int len=this._components.size();
    Double dist=null;
    double acc;
    for(int i = 0; i < len; i++) {
      acc=_components.get(i).distanceTo(x, y, crs);
	    if(dist==null || acc < dist) {
    	  dist=acc;
    	  if(dist==0){
    		  return dist;
    	  }
	    }
    }
    return dist;
  }

  /**
  * Reprojects the Collection from the current spatial reference system to another one.
  * @param n_crs New EPSG code of the Collection.
  */
  public void changeProjection(String n_crs) {
    // The Collection's own projection changes first, then every component is moved to the same
    // n_crs.
    super.changeProjection(n_crs);

    int len=_components.size();
    for(int i=0; i<len; i++){
      _components.get(i).changeProjection(n_crs);
    }
  }

  /**
  * Returns true if any geometry of the Collection intersects the given geometry.
  * @param geometry The geometry to check if it intersect with the Collection.
  * @param tolerance Tolerance of the test.
  * @return false if no component intersects the geometry, true otherwise
  */
  public boolean intersects(Geometry geometry, double tolerance){
    boolean intersects=false;
    int len=this._components.size();
    for(int i=0; i<len; i++){
      // Stops at the first intersecting component; an empty Collection gives false.
      intersects=_components.get(i).intersects(geometry, tolerance);
      if(intersects)
        break;
    }
    return intersects;
  }

  /**
  * Returns true if any geometry of the Collection intersects a specific location.
  * @param x Location in the x-axis of the CRS.
  * @param y Location in the y-axis of the CRS.
  * @param crs The CRS reference of the x, y inputs.
  * @param tolerance Tolerance to apply to the current geometry.
  * @return false if no component intersects <x, y>, true otherwise
  */
  public boolean intersects(double x, double y, String crs, double tolerance){
    boolean intersects=false;
    int len=this._components.size();
    for(int i=0; i<len; i++){
      intersects=_components.get(i).intersects(x, y, crs, tolerance);
      if(intersects)
        break;
    }
    return intersects;
  }

  /**
  * Returns true when the Collection is not empty and all its geometries contain a specific point.
  * @param x Location in the x-axis of the CRS.
  * @param y Location in the y-axis of the CRS.
  * @param crs The CRS reference of the x, y inputs.
  * @param tolerance Tolerance of the test.
  * @return True if the point is within all elements, false otherwise.
  */
  public boolean contains(double x, double y, String crs, double tolerance){
    // An empty Collection returns false, not true; the scan stops at the first component that does
    // not contain the point.
    boolean cont=this._components.size()>0;
    for(int i=0, l=this._components.size(); cont && i<l; i++){
      cont=_components.get(i).contains(x, y, crs, tolerance);
    }
    return cont;
  }

  /**
   * Same rule as the point test: false when empty, true only if every component contains g.
   */
  public boolean contains(Geometry g) {
    boolean cont=this._components.size()>0;
    for( int i=0, l=this._components.size(); cont && i<l; i++ ) {
      cont=_components.get(i).contains(g);
    }
    return cont;
  }

  /**
   * Same rule as the point test: false when empty, true only if every component contains g within
   * tolerance.
   */
  public boolean contains(Geometry g, double tolerance) {
    boolean cont=this._components.size()>0;
    for( int i=0, l=this._components.size(); cont && i<l; i++ ) {
      cont=_components.get(i).contains(g, tolerance);
    }
    return cont;
  }

  /**
   * Vertices are concatenated in component order, and shared vertices appear once per component.
   */
  public ArrayList<Point> getVertices(Boolean m) {
    ArrayList<Point> aVert=new ArrayList<Point>();
    for(int i=0, len=this._components.size(); i<len; i++){
      aVert.addAll(_components.get(i).getVertices(m));
    }
    return aVert;
  }

  /**
  * Obtains a String representation of this Collection.
  * @return A String with a textual description of the Collection.
  */
  public String toString(){
    // For two components the result reads like super.toString() + "{a, b}".
    String str=super.toString()+"{";
    for(int i = 0, l=this._components.size(); i<l; i++){
      if(i>0){
        str+=", ";
      }
      str+=_components.get(i).toString();
    }
    str+="}";

    return str;
  }

  /**
  * Draws each geometry of the Collection.
  * @param c A canvas where the geometry will be drawn.
  * @param style The rendering style of the geometry.
  * @param map The Map control that originated the drawing.
  **/
  public void draw(Canvas c, Map map, Extent extent, Paint style, int dispX, int dispY, boolean clearComputedPixels){
    // Components draw in list order, so later ones paint over earlier ones.
    for(int i=0, len=this._components.size(); i<len; i++){
	  _components.get(i).draw(c, map, extent, style, dispX, dispY, clearComputedPixels);
    }
  }

  public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, int dispX, int dispY, boolean clearComputedPixels){
    for(int i=0, len=this._components.size(); i<len; i++){
	  _components.get(i).draw(c, map, extent, style, icon, dispX, dispY, clearComputedPixels);
    }
  }

  public void draw(Canvas c, Map map, Extent extent, Paint style, Matrix sm, boolean clearComputedPixels){
    for(int i=0, len=this._components.size(); i<len; i++){
      _components.get(i).draw(c, map, extent, style, sm, clearComputedPixels);
    }
  }

  public void draw(Canvas c, Map map, Extent extent, Paint style, Marker icon, Matrix sm, boolean clearComputedPixels){
    for(int i=0, len=this._components.size(); i<len; i++){
      _components.get(i).draw(c, map, extent, style, icon, sm, clearComputedPixels);
    }
  }

  public void clearBounds() {
    // An exception from one component's clearBounds stops the loop and leaves the remaining
    // components uncleared, but it is caught so this Collection's own bounds are still cleared
    // below.
    try {
      for(int j = 0, l=this._components.size(); j < l; j++) {
        this._components.get(j).clearBounds();
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    super.clearBounds();
  }

}
