package com.android.gsl_map_lib;

/**
 * A named style of a WMS layer, as sent in the STYLES parameter of GetMap. The default style has
 * the empty name.
 */
public class Style {
    private String _name = "";

    /**
     * The server's default style.
     */
    public Style(){
    }

    public Style(String name){
        _name = name;
    }

    public String getName(){
        return _name;
    }
}
