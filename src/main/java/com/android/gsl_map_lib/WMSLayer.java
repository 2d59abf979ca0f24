package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMS;

import java.util.ArrayList;

/**
 * A WMSLayer object represents one of the subLayers a @link WMS layer is composed of.
 */
public class WMSLayer {

    /**
     * Name of the layer.
     */
    private String _name;

    /**
     * Title of the layer.
     */
    private String _title;

    /**
     * The WMS Service or layer, the layer to be added.
     */
    private com.android.gsl_map_lib.layer.WMS _service;

    /**
     * The WMSLayer that is the parent of the layer.
     */
    private WMSLayer _parentLayer = null;

    /**
     * Boolean value to specify the visibility of the layer.
     */
    private boolean _visibility = true;

       /**
     * The stylelist contains all the styles the layer has.
     */
    private ArrayList<Style> _styleList = new ArrayList<Style>();

    /**
     * Index of the selected Style.
     */
    private int _styleSelected = -1;

    /**
     * Children layers.
     */
    private ArrayList<WMSLayer> _children = new ArrayList<WMSLayer>();

    /**
     *  Constructor for WMSLayer
     *
     *  @param name The layers name.
     */
    public WMSLayer(String name) {
        _name = name;
        _title = name;
        _initDefaultStyleList();
    }

    /**
     * Constructor for WMSLayer
     *
     * @param name The layers name.
     * @param title The layers title.
     */
    public WMSLayer(String name, String title) {
        _name = name;
        _title = title;
        _initDefaultStyleList();
    }

    /**
     * Constructor for WMSLayer
     *
     * @param name The layers name.
     * @param title The layers title.
     * @param styleList @link ArrayList<Style>
     */
    public WMSLayer(String name, String title,
                    ArrayList<Style> styleList) {
        _name = name;
        _title = title;
        setStyleList(styleList);
    }

    /**
     * Constructor for WMSLayer
     *
     * @param name The layers name.
     * @param title The layers title.
     * @param styleList @link ArrayList<Style>
     * @param styleSelected Index of the Default Style.
     */
    public WMSLayer(String name, String title,
                    ArrayList<Style> styleList, int styleSelected) {
        _name = name;
        _title = title;
        setStyleList(styleList);
        setStyleSelectedIndex(styleSelected);
    }

    /**
     * Get the layer name.
     *
     * @return String with the layers name.
     */
    public String getName() {
        return _name;
    }

    /**
     *  Get the layer title.
     *
     * @return String with the layer title.
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Gets the WMS mapping service that the layer belongs to
     *
     * @return A WMS mapping service
     */
    public WMS getService(){
       return _service;
    }

    /**
     * Set the WMS Service object.
     *
     * @param wms The WMS Service object.
     */
    public void setService(WMS wms){
        _service = wms;
    }

    /**
     * Gets the layer visibility.
     *
     * @return A boolean value, true if the layer visibility is on, false otherwise.
     */
    public boolean getVisibility(){
        return _visibility;
    }

    /**
     * Create a default style on StyleList.
     */
    private void _initDefaultStyleList() {
        _styleList.clear();
        _styleList.add(new Style());
        _styleSelected = 0;

    }

    /**
     * Gets the number of styles the layer has.
     *
     * @return Integer value with the number of styles.
     */
    public int getNumStyles() {
        return _styleList.size();
    }

    /**
     * Gets the style selected.
     *
     * @return The selected Style, or null if the selected index is out of range.
     */
    public Style getStyleSelected() {
        return ((_styleSelected >= 0) && (_styleSelected < _styleList.size())) ? _styleList.get(_styleSelected) : null;
    }

    /**
     * Gets the index of the style selected.
     *
     * @return Integer with the index of the style selected.
     */
    public int getStyleSelectedIndex() {
        return _styleSelected;
    }

    /**
     * Set the selected style.
     *
     * @param index Integer value with the index of the selected Style
     * @return A boolean value, true if the style was setted, false otherwise.
     */
    public boolean setStyleSelectedIndex(int index) {
        if(index >= _styleList.size())
            return false;
        _styleSelected = index;

        if(_service != null && _visibility) {
            _service.refresh();
        }

        return true;
    }

    /**
    * Add the StyleList.
    *
    * @param styleList A new StyleList.
    */
    public void setStyleList(ArrayList<Style> styleList) {
        _styleList = styleList;
        setStyleSelectedIndex(0);
    }

    /**
     * Gets the parent layer.
     *
     * @return @link WMSLayer The parent layer.
     */
    public WMSLayer getParentLayer() {
        return _parentLayer;
    }

    /**
     * Gets the number of sub WMSLayers.
     *
     * @return int The number of sub layer.
     */
    public int getNumLayers() {
        return _children.size();
    }

    /**
     * Creates and returns URL parameter string to fetch the WMS GetMap operation for
     * this layer and it's sub layers.
     *
     * @return String_names Name of the layer.
     */
    public String getNamesString() {
        String names = "";
        if(getName() != null && getName().compareTo("")!= 0 && getVisibility())
            names = names + getName();

        for (int i = 0; i < _children.size(); i++) {
            WMSLayer child = _children.get(i);
            String namesAux = child.getNamesString();
            if(namesAux != null) {
                if (names.compareTo("") != 0)
                    names = names + ",";
                names =  names + namesAux;
            }
        }
        if(names.compareTo("")==0)
            names = null;
        return names;
    }

    /**
     * Creates and returns URL parameter string to fetch the WMS GetMap operation for
     * the styles of this layer and it's sub layers.
     *
     * @return String_styles  Name of the styles.
     */
    public String getStylesString() {
        String styles = "";
        boolean styleIsEmptyString = false;
        if(getName() != null && getName().compareTo("")!= 0 && getVisibility()) {
            Style style = getStyleSelected();
            if(style == null)
                styleIsEmptyString = true;
            else
                styles = styles + style.getName();
        }

        for (int i = 0; i < _children.size(); i++) {
            WMSLayer child = _children.get(i);

            String stylesAux = child.getStylesString();
            if(stylesAux != null) {
                if (styles.compareTo("")!= 0 || styleIsEmptyString)
                    styles = styles + ",";
                styles = styles + stylesAux;
            }
        }
        if(styles.compareTo("")==0)
            styles = null;


        return styles;
    }

}
