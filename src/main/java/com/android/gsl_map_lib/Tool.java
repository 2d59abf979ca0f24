package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * This is the base class to create a new tool.<br>
 * Example:<br>
 * <pre>
 *   {@code
 *   public class Pan extends Tool {
 *       public Pan() {
 *           addControl(new DragPan());
 *       }
 *   }
 *   }
 * </pre>
 */
public class Tool {
        
    protected ArrayList<Control> _controls = new ArrayList<Control>();
    protected boolean _active = true;   ///< To know if the tool is active
    protected boolean _isGraphic = false; ///< To know if is a graphic pcontrol

    protected Map _map = null;

    /**
     * Constructor method.
     */
    public Tool() {}

    /**
     * Constructor method.
     */
    public Tool(Control control) {
        _controls.add(control);
        control.addTool(this);
    }

    /**
     * Get the number of controls on the tool
     *
     * @return the number of controls
     */
    public int getNumControls() {
        return _controls.size();
    }

    /**
     * Add a new control to the tool.
     *
     * @param control: @link Control to add.
     */
    public void addControl(Control control) {
        _controls.add(control);
        control.addTool(this);
    }


    /**
     * This function activate all tool controls.
     */
    public void activateControls() {
        if(_active) {
            int l = _controls.size();
            for(int i = 0; i<l; i++)
                _controls.get(i).activate();
        }
    }

    /**
     * This function deactivate all tool controls.
     */
    public void deactivateControls() {
        if(_active) {
            int l = _controls.size();
            for(int i = 0; i<l; i++)
                _controls.get(i).deactivate();
        }
    }

    /**
     * This is the method to call when a controls had been activated. For
     * example it can be used to deactivate other controls.
     */
    public void onControlActivate() {
        return;
    }

    /**
     * This is the method to call when a controls had been deactivated. For
     * example it can be used to activate other controls.
     */
    public void onControlDeactivate() {
        return;
    }

    /**
     * Gets the @link Map the tool is associated with.
     *
     * @return The @link Map that the tool is associated with.
     */
    public Map getMap() {
        return _map;
    }

    /**
     * This method is called on delete the tool.
     */
    public void destroy() {
        return;
    }
    
    /**
     * IsControlActivated. If a control is activated it will return true.
     *
     * @return True if any control is activated
     */
    public boolean isControlActivated() {
        boolean ret = false;
        int i=0, l=_controls.size();
        while(i<l && !ret) {
            ret = _controls.get(i).isActivated();
            i++;
        }
        return ret;
    }    
}
