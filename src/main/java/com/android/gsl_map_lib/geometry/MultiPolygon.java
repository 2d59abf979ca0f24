/*
 * Collection subtype that forwards each constructor to the matching Collection constructor and
 * then marks the result resizable in init. clone rebuilds it from copied components and type
 * names, using EPSG:4326 when no projection is set.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiPolygon extends Collection {
    
    public MultiPolygon(){
        super();
        init();
    }
    
    public MultiPolygon(String projection){
        super(projection);
        init();
    }
    
    public MultiPolygon(ArrayList<Geometry> components){
        super(components);
        init();
    }
    
    public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes){
        super(components,componentTypes);
        init();
    }
    
    public MultiPolygon(ArrayList<Geometry> components, String projection){
        super(components,projection);
        init();
    }
    
    public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection){
        super(components,componentTypes,projection);
        init();
    }
    
    protected void init(){
        this.resizable = true;
    }
    
    public MultiPolygon clone(){
        return new MultiPolygon((ArrayList<Geometry>)this.cloneComponents(this._components),
                (ArrayList<String>)this.cloneComponentTypes(this._componentTypes),
                (this._projection != null) ? new String(this._projection):"EPSG:4326");
    }
}
