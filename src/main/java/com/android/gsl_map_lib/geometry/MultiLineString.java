/*
 * Collection subtype whose constructors each pass their arguments to the matching Collection
 * constructor and then run init, which marks the collection resizable and sets _lineType. clone
 * rebuilds it from copies of the components and their type names, substituting EPSG:4326 when no
 * projection is set.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiLineString extends Collection {
    
    public MultiLineString(){
        super();
        init();
    }
    
    public MultiLineString(String projection){
        super(projection);
        init();
    }
    
    public MultiLineString(ArrayList<Geometry> components){
        super(components);
        init();
    }
    
    public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes){
        super(components,componentTypes);
        init();
    }
    
    public MultiLineString(ArrayList<Geometry> components, String projection){
        super(components,projection);
        init();
    }
    
    public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection){
        super(components,componentTypes,projection);
        init();
    }
    
    protected void init(){
        resizable = true;
        _lineType = true;
    }
    
    public MultiLineString clone(){
        return new MultiLineString((ArrayList<Geometry>)this.cloneComponents(this._components),
                (ArrayList<String>)this.cloneComponentTypes(_componentTypes),
                (this._projection != null) ? new String(this._projection):"EPSG:4326");
    }
}
