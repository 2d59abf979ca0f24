package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Base class for map controls.
 *
 */
public class Control {    
    protected boolean _active       =   false;
    protected boolean _isToggle     =   false;    //Property that indicates if the control is a toggle control or not
    protected boolean _isExcluder   =   false;     //Property that indicates if a toggle control will exclude the other toggles controls and tools or not
    protected Map     _map          =   null;    
    public ArrayList<Tool> _tools      =   new ArrayList<Tool>();  //The tools for this control. As many tools as the user wants can be added.   
    protected EventsManager _events       =   new EventsManager();
    protected boolean     _lockDrawOnAction   =   false;
    protected boolean _consumeEvent =   false;

    
    /**
     * Basic Constructor
     */
    public Control(){
    } 

    
    /**
     * Initialize the control in active or not state.
     * 
     * @param initiallyActivated Indicates the control is active or not
     */
    public Control(boolean initiallyActivated){
        _active =   initiallyActivated;
    }    
    
    /**
     * Constructor which initialize the control as activated or deactivated and locks the Map onDraw method while the Control is used (only for automatic locks. Tools to implement features should control this)
     */
    public Control(boolean initiallyActivated, boolean lockDrawEvent){
        _active             =   initiallyActivated;
        _lockDrawOnAction   =   lockDrawEvent;
    }
    
    public boolean getLockDrawOnAction(){
        return _lockDrawOnAction;
    }
    
    /**
     * Return the Map associated to this control.
     * @return The Map associated to this control.
     */
    public Map getMap(){
        return _map;
    }
    
    /**
     * Set the Map for this control.
     * 
     * @param map The Map to associate with the control.
     */
    public void setMap(Map map){
        // A control created as active runs activate as soon as it is attached, because exclusion
        // needs the map to find the other controls.
        _map = map;        
        if(_active){
            activate();
        }
    }
    
    /**
     * Activate this control and all tools associated to it.
     */
    public void activate(){  
        // A toggle control stays active after this call. A non-toggle control runs its tools'
        // onControlActivate and is then deactivated at once, so it acts as a one-shot action and
        // never reports isActivated as true.
        if(_isToggle==true){                    //If it is a toggle we exclude toggle controls and tools (if they are excluders)
            exclude();
            _active = true;  //and sets itself as activated
        }
        
        for(int i =0;i<_tools.size();i++){      //Activate all the tools of this controls
            _tools.get(i).onControlActivate();
        }
        
        //Deactivate it if it is not a toggle!
        if(_isToggle==false){
            deactivate();
        }
    }
    
    /**
     * Deactivate this control and all tools associated to it.
     */
    public void deactivate(){
        _active = false;  
        
        // _tools is null after destroy.
        if(_tools!=null){
            for(int i =0;i<_tools.size();i++){      //Deactivates all the tools of this control
                _tools.get(i).onControlDeactivate();
            }
        }
    } 
    
    /**
     * Returns if this control is activated or not.
     * 
     * @return The property _active
     */
    public boolean isActivated(){
        return _active;
    }
    
    /**
     * For all other controls, which are toggles and excluders, they are deactivated. This function is only called when _isToggle=true
     */
    public void exclude(){
        Control controlAux = null;
        
        // Only a toggle excluder that has a map excludes others. It deactivates every other active
        // toggle excluder, and the control itself is skipped by its index in the map.
        if(_isToggle==true && _isExcluder==true && _map!=null){                         //Only if it is a toggle and excluder control
            int controlIndex = _map.getControlIndex(this);
            //Remove functionality on the another toggle controls (if they are excluders)
            for(int i = 0; i < _map.getNumControls(); i++){
                controlAux = _map.getControl(i);
                if(controlIndex!=i){    //Skipping this control itself
                    if(controlAux._isToggle==true && controlAux._isExcluder==true && controlAux.isActivated()){      //If is excluder and toggle
                        controlAux.deactivate(); //Deactivate control
                    }
                }
            }
        }
    }
    
    /**
     * Returns the number of tools associated with this Control.
     * @return The number of tools of this control
     */
    public int getNumTools(){
        return _tools.size();
    }
    
    /**
     * To add a tool to this Control. Tools are the actions that can be performed with this Control. 
     * @param tool The new tool to be added.
     */
    public void addTool(Tool tool){
        _tools.add(tool);
    }
    
    /**
     * Getter for the EventsManager object of this Control. 
     * 
     * @return The EventsManager object for this Control.
     */
    public EventsManager getEvents(){   
        return _events;
    }    
    
    
    public void destroy(){     
        // Tools are destroyed front first. After this the control holds no tools, map or events
        // manager.
        while(_tools.size()>0){
            _tools.get(0).destroy();
            _tools.remove(0);
        }        
        _tools = null;
        _map = null;

        if(_events!=null)
            _events.destroy();    
        _events = null;
    }
}
