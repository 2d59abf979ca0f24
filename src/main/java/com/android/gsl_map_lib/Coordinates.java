package com.android.gsl_map_lib;

import android.util.Log;

import lanleTro.cs.Utils;

import java.util.ArrayList;

/**
 * Manages 2D coordinates (latitude, longitude).
 * Contains methods to perform coordinates transformation between different map projections.
 *
 *
 */
public class Coordinates {
    private double _x;
    private double _y;
    /**
     * Default projection when none is given: latitude/longitude degrees, with x as longitude.
     */
    private String _projection = "EPSG:4326"; 
    
    /**
     * Constructor that sets privates coordinates _x and _y with parameters values
     * 
     * @param coordX first coordinate value
     * @param coordY second coordinate value
     */
    public Coordinates(double coordX,double coordY){
        _x = coordX;
        _y = coordY;
    }
    
    /**
     * Constructor that sets privates coordinates _x and _y with parameters values and coordinates projection _projection with proj value
     * 
     * @param coordX first coordinate value
     * @param coordY second coordinate value
     * @param proj coordinate's projection
     */
    public Coordinates(double coordX,double coordY,String proj){
        _x = coordX;
        _y = coordY;  
        _projection = proj;
    }
    
    /**
     * Constructor that copies a coordinates element.
     * 
     * @param pos position to copy
     */
    public Coordinates(Coordinates pos){
        _x = pos.getX();
        _y = pos.getY();
        // A null source projection falls back to the default.
        _projection = pos.getProjection()!=null?pos.getProjection():"EPSG:4326";
    }
    
    /**
     * Getter for the coordinate x.
     * 
     * @return The coordinate x
     */
    public double getX(){
        return _x;
    }

    /**
     * Setter for the coordinate x.
     * 
     * @param value The new coordinate x
     */
    public void setX(double value){
        _x = value;
    }
    
    /**
     * Getter for the coordinate y.
     * 
     * @return The coordinate y
     */
    public double getY(){
        return _y;
    }
    
    /**
     * Setter for the coordinate y.
     * @param value The new coordinate y
     */
    public void setY(double value){
        _y = value;
    }

    /**
     * Set new coordinates values.
     * Using this function the projection _projection won't be changed.
     * 
     * @param coordX new coordinate x.
     * @param coordY new coordinate y.
     */
    public void setValues(double coordX,double coordY){
        _x = coordX;
        _y = coordY;
    }

    /**
     * Set new coordinates values.
     * Using this function the projection _projection will be the parameter value.
     * 
     * @param coordX new coordinate x.
     * @param coordY new coordinate y.
     * @param projection new projection
     */
    public void setValues(double coordX,double coordY,String projection){
        _x = coordX;
        _y = coordY;
        _projection = projection;
    }
    
    /**
     * Getter for the projection ("EPSG:4326"(latitude/longitud degrees) by default).
     * 
     * @return _projection
     */
    public String getProjection(){
        return _projection;
    }
    
    /**
     * This function changes the elements coordinates to the projection selected.
     * 
     * @param projection new projection
     */
    public void changeProjection(String projection) {
        // Does nothing when the target is null or equal to the current projection. A null current
        // projection still attempts the transform.
        if(projection != null 
            && (_projection == null || _projection.compareTo(projection)!=0)) {
            // Old values are kept because _x may already be overwritten when reading the second
            // value throws. The restore leaves the object exactly as it was.
            double oldX = _x;
            double oldY = _y;
            String oldProjection = _projection;
            try{
                ArrayList<Double> newCoords =   Utils.coordTransform(_projection,projection,_x,_y);
                
                _x =   newCoords.get(0);
                _y =   newCoords.get(1);
                
                _projection =  projection;
            }
            catch(Exception e){
                // _projection still holds the old value here, since it is assigned only after both
                // coordinates.
                Log.e("[Coordinates]","Exception (changeProjection from "+(_projection!=null?_projection:"null")+" to "+(projection!=null?projection:"null")+"): "+e.getMessage());
                _x =   oldX;
                _y =   oldY;
                _projection =  oldProjection;
            }
        }
    }    

    /**
     * This static function changes the coordinates to the projection defined
     * 
     * @param longitudeSource new coordinate X
     * @param latitudeSource new coordinate Y
     * @param sourceProj source projection
     * @param destProj destination projection
     * @return double[] double array with two elements: the coordinates transformed
     */
        public static double[] changeProjection(double longitudeSource,double latitudeSource,String sourceProj, String destProj) {
            // Returns the input unchanged when the target is null or equal to the source. A failed
            // transform also returns the input, so a caller cannot tell failure from a no-op.
            if(destProj != null 
                && (sourceProj == null || sourceProj.compareTo(destProj)!=0)) {
                double cX, cY;
                try{
                    ArrayList<Double> newCoords =   Utils.coordTransform(sourceProj,destProj,longitudeSource,latitudeSource);
                    cX    =   newCoords.get(0);
                    cY    =   newCoords.get(1);
                }
                catch(Exception e){
                    Log.e("[Coordinates]","Exception (changeProjection from "+(sourceProj!=null?sourceProj:"null")+" to "+(destProj!=null?destProj:"null")+"): "+e.getMessage());
                    cX  = longitudeSource;
                    cY =   latitudeSource;
                }

                double coordinates[] = {cX, cY};
                return coordinates;
            }
            else{
                double coordinates[] = {longitudeSource, latitudeSource};
                return coordinates;
            }
        }

    /**
     * Dump this class to a readable string.
     * 
     */
    public String toString(){
        return "Coordinates: ("+_x+"/"+_y+") "+_projection;
    }  

    /**
     * Clone method.
     * Return a clon of this object.
     */
    public Coordinates clone(){
        // Builds a new object instead of calling Object.clone. The projection string is shared,
        // which is harmless since strings are immutable.
        return new Coordinates(getX(), getY(), getProjection());
    }
    
    /**
     * Checks if the given coordinates, once transformed to this object's projection, are equal to this object's coordinates.
     *
     * @param longitudeAux coordinate X to compare
     * @param latitudeAux coordinate Y to compare
     * @param projectionAux projection of the coordinates to compare
     * @return true if the coordinates are equal
     */
    public boolean equal(double longitudeAux,double latitudeAux,String projectionAux){
        double coords[] = changeProjection(longitudeAux, latitudeAux, projectionAux,getProjection());
        // Uses exact double equality with no tolerance. Values that went through a projection
        // transform may differ in the last bits and then compare unequal.
        return (coords[0] == getX() && coords[1] == getY());
    } 
}
