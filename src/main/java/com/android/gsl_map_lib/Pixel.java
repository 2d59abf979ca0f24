package com.android.gsl_map_lib;

/**
 * A position on the screen, in whole pixels: x to the right and y down from the map's top left corner.
 */
public class Pixel {
    private int _x;
    private int _y;

    /**
     * Pixel at the origin (0,0).
     */
    public Pixel(){
    }

    public Pixel(int x, int y){
        _x = x;
        _y = y;
    }

    public int getX(){
        return _x;
    }

    public int getY(){
        return _y;
    }

    public void setX(int x){
        _x = x;
    }

    public void setY(int y){
        _y = y;
    }

    public void setValues(int x, int y){
        _x = x;
        _y = y;
    }

    /**
     * A new Pixel at the same position.
     */
    public Pixel clone(){
        return new Pixel(_x, _y);
    }
}
