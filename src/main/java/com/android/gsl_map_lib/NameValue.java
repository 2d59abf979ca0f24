package com.android.gsl_map_lib;

/**
 * A name and its value, an entry of {@link NameValueList}.
 */
public class NameValue {
    private String _name;
    private Object _value;

    public NameValue(String name, Object value){
        _name = name;
        _value = value;
    }

    public String getName(){
        return _name;
    }

    public Object getValue(){
        return _value;
    }

    public void setValue(Object value){
        _value = value;
    }
}
