package com.android.gsl_map_lib;

/**
* This class defines a base class for event arguments.
*
*/
public class Event{
    /**
     * EventsManager matches types by exact string equality, so this must match the registered type
     * character for character.
     */
    private String _type    =   "";
    private Object _obj =   null;
    /**
     * NaN marks an event without a pixel position. Test with Float.isNaN, since NaN never equals
     * itself.
     */
    private float   _pxX    =   Float.NaN;
    private float   _pxY    =   Float.NaN;
    
    /**
     * Constructor with type argument.
     * @param type The type of event (lowercase).
     */
    public Event(String type){
        _type = type;
    }
    
    
    /**
     * Constructor with type and object arguments.
     * @param type The type of event (lowercase).
     * @param object The object associated.
     */
    public Event(String type, Object object){
        _type   = type;
        _obj    =   object;
    }
    
    /**
     * Constructor with type and px coordinates arguments.
     * @param type The type of event (lowercase).
     * @param px x position of the event (pixels).
     * @param py y position of the event (pixels).
     */
    public Event(String type, float px, float py){
        _type   = type;
        _pxX    =   px;
        _pxY    =   py;
    }
    
    /**
     * Constructor with type, object and px coordinates arguments.
     * @param type The type of event (lowercase).
     * @param object Any object associated with the event.
     * @param x x position of the event (pixels).
     * @param y y position of the event (pixels).
     */
    public Event(String type, Object object, float x, float y){
        _type   = type;
        _obj    =   object;
        _pxX    =   x;
        _pxY    =   y;
    }

    /**
     * To get the x position of the event (pixels).
     * @return x position (pixels).
     */
    public float getPxX(){
        return _pxX;
    }

    /**
     * To get the y position of the event (pixels).
     * @return y position (pixels).
     */
    public float getPxY(){
        return _pxY;
    }

    /**
     * To get the event type.
     * @return The event type (lowercase).
     */
    public String getType(){
        return _type;
    }

    /**
     * To get the associated object to the event. 
     * The object must be casted before its usage.
     * @return The associated object.
     */
    public Object getObject(){
        return _obj;
    }

    /**
     * To get the associated ErrorObject to the event.
     * @return The associated error object if exists, null if not.
     */
    public ErrorObject getErrorObject(){
        // Returns null both when there is no object and when the object is not an ErrorObject.
        if (_obj != null){
            if (_obj instanceof ErrorObject){
                return (ErrorObject)_obj;
            }
            else{
                return null;
            }
        }
        else{
            return null;
        }
     }

        /**
     * A class that manage some information about errors, such as the class that has fail (object) and the error message.
     */
    public static class ErrorObject{
        private String _msg;
        private Object _obj;

        /**
         * Constructor of an ErrorObject.
         * 
         * @param msg The error message associated.
         * @param obj The object that has launched the error.
         */
        ErrorObject(String msg, Object obj){
            // The constructor is package-private, so ErrorObjects are created only inside this
            // package.
            _msg = msg;
            _obj = obj;
        }

        
        /**
         * Return the object that has launch the error.
         */
        public Object getObject(){
            return _obj;
        }

        
        /**
         * The error message associated to the error that has launch this ErrorObject.
         */
        public String getMessage(){
            return _msg;
        }
    }      
}
