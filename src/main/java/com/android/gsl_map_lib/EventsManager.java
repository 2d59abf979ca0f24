package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines methods to manage user defined actions on different objects.
 * 
 *
 */
public class EventsManager{
    /**
     * Parallel lists: entry i of _eventTypeList is the type for listener i. Every change updates
     * both under the _listeners lock, keeping them aligned.
     */
    private ArrayList<ActionListener> _listeners        =   new ArrayList<ActionListener>();
    private ArrayList<String> _eventTypeList        =   new ArrayList<String>();
    
    /**
     * Connects the specified action listener to this manager so it will be
     * called whenever this manager is triggered.
     * 
     * @param listener Action listener object o register.
     * @param eventType Type of event to listen 
     */
    public void register(ActionListener listener, String eventType) {
        synchronized(_listeners) {
            // Duplicates are allowed. The same listener may be registered for several types, or
            // twice for one type, and each registration is called.
            _listeners.add(listener);
            _eventTypeList.add(eventType);
        }
    } 
    
    /**
     * Disconnects the specified action listener from this manager so it does
     * not get triggered any more. The event type is ignored.
     *
     * @param listener Action listener object to unregister.
     * @see #register
     */
    public void unregister(ActionListener listener) {
        synchronized (_listeners) {
            // Removes every registration of this listener, whatever its type.
            int position    =   _listeners.indexOf(listener);
            while( position >= 0 ){
                _listeners.remove(position);
                _eventTypeList.remove(position);
                position    =   _listeners.indexOf(listener);
            }            
        }
    }
    
    /**
     * Disconnects the specified action listener from this manager so it does
     * not get triggered any more. The event type is taken into account.
     *
     * @param listener Action listener object to unregister.
     * @param eventType Type of event to unlisten.
     * @see #_eventTypeList
     * @see #register
     */    
    public void unregister(ActionListener listener, String eventType){
        synchronized (_listeners) {
            int position    =   _listeners.indexOf(listener);
            if (position >= 0 ){
                List<Integer> aux   =   new ArrayList<Integer>();
                
                //Looking for register with the same listener and same _eventTypeList
                for(int i =_listeners.size()-1;i>=0;i--)
                    if (_listeners.get(i).equals(listener) && _eventTypeList.get(i).equals(eventType))
                        aux.add(i);
                
                // Indices were collected from the end down, so each removal leaves the remaining
                // indices valid. The int loop variable makes this remove by index, not by object.
                for(int i : aux){
                    _listeners.remove(i);
                    _eventTypeList.remove(i);
                }
                aux.clear();
            }
        }
    }
    
    /**
     * Clear all registered action listeners.
     * 
     * @see #register
     */ 
    public void unregisterAll() {
        synchronized (_listeners) {
            if( _listeners!=null ){
                _listeners.clear();
                _eventTypeList.clear();
            }
        }
    } 
    
    /**
     * Returns true if any listeners actionPerformed method returns true ( anyone consume the event), and false if none of them consume the event ( all listeners have returned false).
     * 
     * @param e Event to send.
     * @return True if any actionPerformed method has returned true.
     */
    public boolean trigger(Event e){ 
        // Listeners run in registration order, and the first one returning true stops the rest. An
        // exception in one listener is logged and the next one is still called. Dispatch holds the
        // lock, so register and unregister from other threads wait until it ends.
        synchronized (_listeners) {
            boolean result      =   false;
            try {
                String eventType    =   e.getType();
                int index           =   _eventTypeList.indexOf(eventType);
                
                if( index > -1 && index < _listeners.size() && _listeners.get(index) != null ){
                    try {
                        //First listener registered for this event type
                        result = _listeners.get(index).actionPerformed(e);
                    }
                    catch(Exception ex1) {
                        ex1.printStackTrace();
                        if( ex1.getMessage() != null )
                            Log.e("[EventsManager]",e.getType()+": "+ex1.getMessage());
                        else
                            Log.e("[EventsManager]",e.getType()+": Unspecified error.");
                    }
                    if( ! result && index < _listeners.size()-1 ){
                        int startIndex  =   index+1;
                        //trigger all the other listeners from the moment we have stopped checking until the last available listener
                        index  =   _eventTypeList.subList(startIndex,_eventTypeList.size()).indexOf(eventType);
                        while( index > -1 && startIndex + index < _listeners.size() ){
                            try {
                                if( _listeners.get(startIndex + index).actionPerformed(e) )
                                    return true;
                            }
                            catch(Exception ex1) {
                                ex1.printStackTrace();
                                if( ex1.getMessage() != null )
                                    Log.e("[EventsManager]",e.getType()+": "+ex1.getMessage());
                                else
                                    Log.e("[EventsManager]",e.getType()+": Unspecified error.");
                            }
                            startIndex  =  startIndex + index + 1;
                            if( startIndex < _listeners.size() ){
                                //look for the next listener of this event type
                                index  =   _eventTypeList.subList(startIndex,_eventTypeList.size()).indexOf(eventType);
                            }
                            else
                                index   =   -1;
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                if( ex.getMessage() != null )
                    Log.e("[EventsManager]",ex.getMessage());
                else
                    Log.e("[EventsManager]",e.getType()+": Unspecified error.");
                result = false;
            }
            // True here only when the first listener consumed the event. A later consumer returns
            // true directly inside the loop.
            return result;
        }
    }
    
    /**
     * This class requests to remove all listeners on the _listeners variable, so no further events will be called.
     * You are not able to re-register any EventsListener to this object, so the idea is to create a new EventsManager if you need further listening!
     */
    public void destroy(){
        // Afterwards the lists are null, so register or trigger on this manager throws
        // NullPointerException when locking.
        unregisterAll();
        _listeners      =   null;
        _eventTypeList  =   null;
    }    
}
