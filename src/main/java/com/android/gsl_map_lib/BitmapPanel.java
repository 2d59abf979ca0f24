package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Image view used to capture the current map layers into a bitmap for the map's screen capture view.
 */
public class BitmapPanel extends ImageView{
    
    Map     _map            = null;

    boolean updatePanel     =   false;

    protected int leftViewMargin = 0; 
    protected int topViewMargin = 0;    
    
    protected Matrix updateMatrix = new Matrix();
    
    protected int displacementX = 0;
    protected int displacementY = 0;

    protected boolean   ignoreMapSizeChange =   false;
    protected boolean tileListenerActive= false;
    
    boolean captureRequested = false;
    
    /**
     * Constructor with only context parameter.
     * @param viewContext The context for the map viewer.
     */
    public BitmapPanel(Context viewContext) {
        super(viewContext);
        init();
    }

    /**
     * Constructor with context and attributes parameters.
     * @param viewContext The context for the map viewer.
     * @param attributes The attribute list.
     */
    public BitmapPanel(Context viewContext, AttributeSet attributes) {
        super(viewContext,attributes);
        init();
    }

    /**
     * Constructor with context , attributes and defStyle parameters.
     * @param viewContext The context for the map viewer.
     * @param attributes The attribute list.
     * @param defStyle The default style.
     */
    public BitmapPanel(Context viewContext, AttributeSet attributes,int defStyle) {
        super(viewContext,attributes,defStyle);
        init();
    }  

    protected void init(){
    }
    
    
    /**
     * @see #_map
     */
    public void setMap(Map map){
        _map = map;
        
        ActionListener listener = new ActionListener(){            
            @Override
            public boolean actionPerformed(Event e) {
                if(e.getType().compareTo("mapviewresized")==0 && !ignoreMapSizeChanges()){                    
                    RelativeLayout.LayoutParams newLayout = (RelativeLayout.LayoutParams)e.getObject();
                    setViewDisplacement(newLayout.leftMargin,newLayout.topMargin);
                }
                if(e.getType().compareTo("tileloaded")==0 && getTileListenerActive()){
                    try{
                        // Posted so the flag and visibility change run on the view's UI thread,
                        // whichever thread triggered the event.
                        post(new Runnable(){
                            public void run(){
                                try{                        
                                    captureRequested = true;
                                    setVisibility(View.VISIBLE);
                                }
                                catch(Exception e){
                                    // If showing the panel fails, both flags are reset and the
                                    // panel hidden, so the next "tileloaded" starts a fresh
                                    // capture.
                                    setVisibility(View.INVISIBLE);
                                    captureRequested = false;
                                    setUpdatePanel(false);
                                }
                            }
                        });                        
                    }
                    catch(Exception ex){
                        Log.e("[BitmapPanel]","Exception (listening to 'tileloaded'): "+ex.getMessage());
                    }
                }
                // Never consumes the event, so other "tileloaded" listeners registered after this
                // one still run.
                return false;
            }                
        };
        _map.getEvents().register(listener, "tileloaded");
        _map.getEvents().register(listener, "mapviewresized");
        
        // When the map disables hardware acceleration, this panel also draws in a software layer.
        if(_map.getDisableHardwareAcceleration()){
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }    
    
    /**
     * Returns whether Map size changes are ignored. It is used on modal windows, to avoid losing the background
     * when the size of the Map is changed.
     * @return true if Map size changes are ignored.
     */
    public boolean ignoreMapSizeChanges(){
        return ignoreMapSizeChange;
    }    
    
    /**
     * Indicate wether the ignore Map size changes should be active or not. It is used on modal windows, to avoid losing the background
     * when the size of the Map is changed.
     */
    public void setIgnoreMapSizeChanges(boolean value){
        ignoreMapSizeChange = value;
    }
    
    /**
     * Set the view margins of this panel.
     *
     * @param leftMargin The new left margin
     * @param topMargin The new top margin
     */
    public void setViewDisplacement(int leftMargin,int topMargin) {
        // Layout params are reassigned only when a margin changes, which avoids a needless
        // relayout. The stored margins are updated either way. The cast requires a RelativeLayout
        // parent.
        if (leftMargin!=leftViewMargin || topMargin!=topViewMargin){
            RelativeLayout.LayoutParams newLayout  =   (RelativeLayout.LayoutParams)getLayoutParams();
            newLayout.leftMargin    =   leftMargin;
            newLayout.topMargin     =   topMargin;
            setLayoutParams(newLayout);
        }
        
        leftViewMargin = leftMargin; 
        topViewMargin = topMargin; 
    }
    
    public void setVisible(boolean value){
        if (value){
            setVisibility(View.VISIBLE);
        }
        else{
            setVisibility(View.INVISIBLE);
        }
        invalidate();
    }
    
    public void activateTileListener(){
        // The tile listener can only be switched on once a map is set and that map updates tiles
        // on the screen capture view.
        if(_map!=null && _map.getUpdateTilesOnScreenCaptureView())
            tileListenerActive = true;
    }
    
    public void deactivateTileListener(){
        tileListenerActive = false;
    }
    
    public boolean getTileListenerActive(){
        return tileListenerActive;
    }
    
    /**
     * A capture takes two passes. The outer pass, with updatePanel false, sets the flag and asks
     * for the drawing cache. Building the cache draws this view again, and that nested pass takes
     * the first branch: it paints the layers into the cache canvas and clears the flag. The outer
     * pass then copies the cached bitmap.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if(getTileListenerActive() && captureRequested){
            if (getUpdatePanel()){
                updateMatrix.reset();
                // While the Google Maps view is visible, no layers are painted into the capture.
                if(_map.googleMapsViewVisible()==false){
                    int l = _map.getNumLayers();
                    for(int i=0;i<l;i++){
                        try{
                            // Vector layers are left out. A failing layer is logged and skipped so
                            // the remaining layers still draw.
                            if(_map.getLayers().get(i).getVisibility() && _map.getLayers().get(i).getType().compareTo("Vector")!=0){ // Only non-vector layers
                                // Max extent constraints are relaxed only for this capture draw
                                // and restored right after it.
                                _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                try{
                                    _map.getLayers().get(i).draw(canvas,0,0);
                                }
                                finally{
                                    _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                                }
                            }
                        }
                        catch(Exception e){
                            Log.e("[BitmapPanel]","Exception (onDraw): "+e.getMessage());
                        }
                    }

                    updateMatrix.postTranslate(leftViewMargin,topViewMargin);
                }
                
                setUpdatePanel(false);
            }
            else{
                setDrawingCacheEnabled(true);
                setUpdatePanel(true);
                
                try{
                    Bitmap cacheBitmap  =   getDrawingCache();
                    if(cacheBitmap != null && _map != null && _map.getMainScreenCaptureView()!=null){
                        _map.getMainScreenCaptureView().clearCurrentScreen();
                        // The cache bitmap is copied because the drawing cache is released once
                        // caching is disabled below.
                        _map.getMainScreenCaptureView().setScreenBitmap(Bitmap.createBitmap(cacheBitmap));
                    }
                }
                catch(OutOfMemoryError e){
                    e.printStackTrace();
                    if(_map != null && _map.getMainScreenCaptureView() != null){
                        System.gc();
                        _map.getMainScreenCaptureView().clearCurrentScreen();
                    }
                }
                setDrawingCacheEnabled(false);
                // One capture per request. The panel stays hidden until the next "tileloaded" asks
                // again.
                captureRequested = false;
                setVisibility(View.INVISIBLE);
            }
        }
    }    

    /**
     * Set the current Background image as source image
     * to be painted repeatedly
     **/    
    public void setBackgroundRepeat(){
        Drawable bg =   getBackground();
        if ( bg != null && (bg instanceof BitmapDrawable) ){
            BitmapDrawable bmp  =   (BitmapDrawable) bg;
            // Mutating first keeps the tile mode change from reaching other drawables that share
            // the same bitmap state.
            bmp.mutate();   // make sure that we aren't sharing state anymore
            bmp.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        }
    }    
    
    /**
     * When a map update is required, this flag is set to true. It is set back to false once the map has been updated in the screen.
     */
    public void setUpdatePanel(boolean value){
        updatePanel    =   value;
    }    
    
    /**
     * Return if the bitmap panel needs to be updated.
     * @return the value of the boolean updatePanel
     */
    public boolean getUpdatePanel(){
        return updatePanel;
    }    
    
    /**
     * Resets the update flag and hides this panel.
     */
    public void clear(){
        setUpdatePanel(false);
        setVisibility(View.INVISIBLE);
    }
    
    /**
     * After this, activateTileListener has no effect until setMap is called again.
     */
    public void destroy(){
        clear();
        _map = null;
    }
}
