/*
 * Holds the configuration of a WMS-C tile set: projection, maximum extent, resolution list, image
 * format and tile size in pixels, plus an optional WMSC service. The constructors set every value
 * once, and the getters only read them back, since the class has no setters.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

/**
 * WMS-C tile set configuration.
 *
 */
public class TileSet {
	
	private String _projection;
	
	private Extent _maxExtent;
	
	private ArrayList<Double> _resolutionList;
	
	private String _format;
    
    private int _tileWidth;

    private int _tileHeight;
    
    private ArrayList<WMSLayer> _wmsLayers;
    
    private WMSC _wmsc;

    /**
     * Without the service argument, _wmsc stays null, so getWMSC() returns null.
     */
    public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutionList, String format, int tileWidth, int tileHeight){
    	this._projection = projection;
    	this._maxExtent = maxExtent;
    	// The caller's list reference is stored directly, so later changes to that list show
    	// through getResolutionList().
    	this._resolutionList = resolutionList;
    	this._format = format;
    	this._tileWidth = tileWidth;
    	this._tileHeight = tileHeight;
    	this._wmsLayers = new ArrayList<WMSLayer>();
    }
    
    public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutionList, String format, int tileWidth, int tileHeight, WMSC service){
    	this._projection = projection;
    	this._maxExtent = maxExtent;
    	this._resolutionList = resolutionList;
    	this._format = format;
    	this._tileWidth = tileWidth;
    	this._tileHeight = tileHeight;
    	this._wmsc = service;
    	this._wmsLayers = new ArrayList<WMSLayer>();
    }
    
    public String getProjection(){
    	return this._projection;
    }
    
    public Extent getMaxExtent(){
    	return this._maxExtent;
    }
    
	public ArrayList<Double> getResolutionList(){
		return this._resolutionList;
	}
	
    public String getFormat(){
    	return this._format;
    }
    
    public int getTileWidth(){
    	return this._tileWidth;
    }
    
    public int getTileHeight(){
    	return this._tileHeight;
    }
    
    public WMSC getWMSC(){
    	return this._wmsc;
    }

	/**
	 * Both constructors create this list empty.
	 */
	public int getNumWMSLayers() {
		return this._wmsLayers.size();
	}
}
