/*
 * Collection subtype whose type list holds only Point's simple name. Each constructor fills that
 * list before any components are added through addComponents, then init marks the collection not
 * resizable.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiPoint extends Collection {
    
    public MultiPoint(){
        super();
        _componentTypes = new ArrayList<String>();
        _componentTypes.add(Point.class.getSimpleName());
        init();
    }
    
    public MultiPoint(String projection){
        super(projection);
        _componentTypes = new ArrayList<String>();
        _componentTypes.add(Point.class.getSimpleName());
        init();
    }
    
    /**
     * Calls super() and adds the components itself, after the type list is set; a null list leaves
     * the collection empty.
     */
    public MultiPoint(ArrayList<Geometry> components){
        super();
        _componentTypes = new ArrayList<String>();
        _componentTypes.add(Point.class.getSimpleName());
        if(components != null) this.addComponents(components);
        init();
    }
    
    public MultiPoint(ArrayList<Geometry> components, String projection){
        super(projection);
        _componentTypes = new ArrayList<String>();
        _componentTypes.add(Point.class.getSimpleName());
        if(components != null) this.addComponents(components);
        init();
    }
    
    protected void init(){
        this.resizable = false;
    }
    
    /**
     * Passes no type list because every constructor rebuilds it; a null projection becomes
     * EPSG:4326.
     */
    public MultiPoint clone(){
        return new MultiPoint((ArrayList<Geometry>)this.cloneComponents(this._components),
                (this._projection != null) ? new String(this._projection):"EPSG:4326");
    }
}
