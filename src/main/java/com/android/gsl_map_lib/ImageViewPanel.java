/*
 * Stands in for the map while the user pans or zooms: updateView copies the view's drawing cache
 * into currentScreen, and displaceImage and updateScale rebuild updateMatrix on a background
 * PanelAsyncTask and then post an invalidate. onDraw applies that matrix and draws the screenshot
 * plus the chosen layers. The branch onDraw takes is picked by flags, checked in order: _onClear,
 * then clearAndDraw (skipped while captureRequested), then updatePanel, then the default. Map
 * events registered in setMap move the view's margins, drop the screenshot on zoom taps, or
 * replace it with a tile-load bitmap. Moves are throttled by moveTimeStamp, and updateMatrix is
 * written by worker threads and read by onDraw under the panel's monitor.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends ImageView in order to:<br>
 * <ul>
 *  <li>Keep a screenshot of the main panel.</li>
 *  <li>Update the 'region of interest' that is translated and scaled over the screenshot panel.</li>
 *  <li>Draw the visible vector and overlay image layers over the screenshot.</li>
 *  <li>Manage the overlay drawing when proceeding with zoom or translation events.</li>
 * </ul>
 * <br><br>
 * It must be considered, that during the user projection manipulation (zoom or translations), the user never sees the final rendered content of the target.
 * Instead, he sees the overlay projection, that is the result of scaling and translating the screenshot panel.
 */
public class ImageViewPanel extends ImageView {

    /**
     * Minimum time in milliseconds between two screenshot panel movements
     */
    static int MOVEMENT_DELAY = 41;

    /**
     * Keeps a reference to the current map
     */
    Map _map = null;
    
    /**
     * Flag set to true when the behavior of draw method must update the content of the screenshot
     * panel and draw new content according to the current projection
     */
    boolean updatePanel = false;
    
    /**
     * Flag set to true when the behavior of draw method must draw the screenshot content panel
     * according to the current projection.
     */
    boolean clearAndDraw = false;
    
    /**
     * Current 'screenshot' image.
     */
    protected Bitmap currentScreen = null;
    
    /**
     * Current left margin of the view with respecto to the 'main' map panel
     */
    protected int leftViewMargin = 0;
    
    /**
     * Current top margin of the view with respecto to the 'main' map panel
     */
    protected int topViewMargin = 0;
    
    float _scaleFactor = 0;
    
    /**
     * Matrix used to manipulate the current 'screenshot'
     */
    protected Matrix updateMatrix  = new Matrix();
    
    /**
     * Screenshot offset in pixels, set by setImageDisplacement as the view margin plus the rounded
     * move distance.
     */
    protected int displacementX = 0;
    protected int displacementY = 0;
    
    /**
     * Flag set to true when the size of the map view must be ignored when managing
     * a resized event.
     */
    protected boolean ignoreMapSizeChange = false;
    
    protected boolean processingZoomAction = false;
    
    /**
     * When true, "updatescreenshotview" events replace the screenshot with the bitmap carried by
     * the event.
     */
    protected boolean updateOnTileLoad = false;
    
    /**
     * Set by clear(); while true, onDraw draws nothing between its save and restore, so only the
     * view background shows. It stays true until setOnClear(false) is called.
     */
    protected boolean _onClear = false;
    
    /**
     * True only while updateView reads the drawing cache. The cache build calls onDraw, and this
     * flag keeps that call out of the clearAndDraw branch so it reaches the updatePanel branch and
     * renders fresh content instead of the old screenshot.
     */
    protected boolean captureRequested = false;
    
    /**
     * Raised and lowered around the matrix rebuild in the move and scale background handlers;
     * getAsyncTaskCount reports it.
     */
    protected int asyncTasksCounter = 0;
    
    /**
     * Gates Vector layers in the overlay branches of onDraw; clearPanel sets it back to true.
     */
    protected boolean drawOverlays = true;
    
    /**
     * Tasks join this list in onPreExecute and leave it on completion or cancellation. It is
     * created on the first registration and set to null by clearPendingTasks.
     */
    List<PanelAsyncTask> mTasks;
    
    /**
     * When not null, Vector overlays are drawn with Vector.draw(canvas, _extent, 0, 0, false)
     * instead of their plain draw(canvas).
     */
    protected Extent _extent = null;
    
    /**
     * Each constructor delegates to ImageView and then calls init.
     */
    public ImageViewPanel(Context context) {
        super(context);
        init();
    }
    
    public ImageViewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ImageViewPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Empty here; it is the hook that every constructor runs after the ImageView setup.
     */
    protected void init() {
        
    }
    
    /**
     * Assigns the current map
     * @param map - the current map
     */
    public void setMap(Map map) {
        // The map must not be null, because its event manager is used right away to register the
        // listener.
        _map = map;
        
        // One listener serves four event types and returns false for each of them.
        final ActionListener listener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event e) {
        
                // The resize event carries the map view's RelativeLayout.LayoutParams. Copying its
                // margins keeps this panel aligned with the map view unless ignoreMapSizeChange is
                // set.
                if (
                        e.getType().compareTo("mapviewresized") == 0 &&
                        !ignoreMapSizeChanges()) {
                    RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) e.getObject();
                    setViewDisplacement(lay.leftMargin, lay.topMargin);
                } else if (e.getType().compareTo("doubletapzooming") == 0) {
                    currentScreen = null;
                } else if (e.getType().compareTo("tapzooming") == 0) {
                    currentScreen = null;
                    invalidate();
                }  else if (e.getType().compareTo("updatescreenshotview") == 0) {
                    // The tile-load bitmap is applied only outside Google Maps mode and only when
                    // updateOnTileLoad is set. setScreenBitmapCopy does not recycle the screenshot
                    // it replaces.
                    if (_map != null && !_map.googleMapsViewVisible()) {
                        if (getUpdateOnTileLoad()) {
                            Bitmap b    = (Bitmap) e.getObject();
                            setScreenBitmapCopy(b);
                            invalidate();
                        }
                    }
                } 
                
                return false;
            }
        };
        
        _map.getEvents().register(listener, "mapviewresized");
        _map.getEvents().register(listener, "doubletapzooming");
        _map.getEvents().register(listener, "tapzooming");
        _map.getEvents().register(listener, "updatescreenshotview");
        
        // When the map disables hardware acceleration, the view is drawn with a software layer.
        if (_map.getDisableHardwareAcceleration()) {
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } 
    }
    
    public boolean ignoreMapSizeChanges() {
        return ignoreMapSizeChange;
    }
    
    public void setIgnoreMapSizeChanges(boolean value) {
        ignoreMapSizeChange = value;
    }

    public void setUpdateOnTileLoad(boolean value) {
    	updateOnTileLoad = value;
    }
    
    public boolean getUpdateOnTileLoad() {
    	return updateOnTileLoad;
    }
    
    /**
     * Sets the displacement for this view with respect to its parent.
     * @param x - horizontal displacement
     * @param y - vertical displacement
     */
    public void setViewDisplacement(int x, int y) {
    
        // This avoid calling setDisplacement if the x or y coordinates did not change
        if (x != leftViewMargin || y != topViewMargin) {
            // The cast requires the view to sit in a RelativeLayout. Layout is requested only when
            // a margin changes; for example, margins (10,20) with a call of (10,20) skip this
            // block, but the fields below are still written.
            RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) getLayoutParams();
            lay.leftMargin  = x;
            lay.topMargin   = y;
            this.setLayoutParams(lay);
        }
        
        leftViewMargin = x;
        topViewMargin = y;
    }
    
    /**
     * Counts layers that are visible, not of type "Vector" or "Image", and not base layers. It
     * returns 0 when no map is set.
     */
    private int getNonBaseNonVectorialLayersNumber() {
        
        int counter = 0;
        
        if (_map != null)   {
            
            int l = _map.getNumLayers();
            
            for (int i=0; i<l; i++) {
                if (
                        _map.getLayer(i).getVisibility() && 
                        _map.getLayer(i).getType().compareTo("Vector") != 0 &&
                        _map.getLayer(i).getType().compareTo("Image") != 0 && 
                        !_map.getLayer(i).getIsBaseLayer()) {
                    counter ++;
                }
            }
        }
        
        return counter;
    }

    /**
     * Updates the view and takes a screenshot of its content when the
     * Google Maps view is not visible
     */
    public void updateView() {
    
        // Outside Google Maps mode, the map's bitmap panel is activated before the capture.
        if (
                _map != null && 
                !_map.googleMapsViewVisible()) {
            _map.activateBitmapPanel();
        }
        
        if (getVisibility() == View.INVISIBLE) {
            setVisibility(View.VISIBLE);
        }
         
        try {
            
            // In Google Maps mode no capture is taken: the matrix becomes the identity and the
            // screenshot is recycled through setScreenBitmap.
            if (_map.googleMapsViewVisible()) {
                updateMatrix.reset();
                setScreenBitmap(null);
            } else {
                
                // The order matters. The cache is enabled and updatePanel and captureRequested are
                // set before getDrawingCache, so the draw that builds the cache takes the
                // updatePanel branch of onDraw. The flags are cleared and the cache disabled only
                // after the cache has been copied into currentScreen.
                setDrawingCacheEnabled(true);
                setUpdatePanel(true);
                captureRequested = true;
                
                Bitmap bitmap = null;
                
                try {
                    // On OutOfMemoryError the bitmap stays null, so the current screenshot is kept
                    // unchanged.
                    bitmap = getDrawingCache();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    System.gc();
                }
                
                
                if (bitmap != null) {
                    
                    // The old screenshot is recycled before the new copy is taken, which frees its
                    // memory first. If the copy then fails, currentScreen ends up null.
                    clearCurrentScreen();
                    
                    try {
                        currentScreen = Bitmap.createBitmap(bitmap);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        currentScreen = null;
                    }
                } 
                
                captureRequested = false;
                setUpdatePanel(false);
                setDrawingCacheEnabled(false);
            }
        } catch(Exception e) {
            // Resets the capture flags so later draws do not stay in capture mode after a failure.
            captureRequested = false;
            setUpdatePanel(false);
            Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
        }
    }
    
    /**
     * Called from PanelAsyncTask.onPreExecute on the UI thread; the list is created on first use.
     */
    void registerTask(PanelAsyncTask task) {
        
        if (mTasks == null) {
            mTasks = new ArrayList<PanelAsyncTask>();
        }
        
        mTasks.add(task);
    }
    
    /**
     * Called when a task completes or is cancelled; it does nothing once clearPendingTasks has
     * emptied the list.
     */
    void removeTask(PanelAsyncTask task) {
        
        if (mTasks != null && !mTasks.isEmpty()) {
            mTasks.remove(task);
        }
    }
    
    /**
     * Cancels every registered task but leaves it in the list. Each task removes itself later
     * through onCancelled or onPostExecute.
     */
    void cancelPendingTasks() {

        if (mTasks != null && !mTasks.isEmpty()) {

            for (PanelAsyncTask task:mTasks) {
                task.cancel(true);
            }
        }
    }
    
    void clearPendingTasks() {
        
        if (mTasks != null && !mTasks.isEmpty()) {
            
            // The list is copied and mTasks cleared and set to null before cancelling. Removals
            // triggered by the cancellations then find no list, and the loop runs over the copy.
            List<PanelAsyncTask> list = new ArrayList<ImageViewPanel.PanelAsyncTask>(mTasks);
            mTasks.clear();
            mTasks = null;
            
            for (final PanelAsyncTask task:list) {
                task.cancel(true);
            }
        }
    }
    
    /**
     * Hiding the panel also runs clearPanel, which recycles the screenshot and resets the matrix
     * and flags.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
            clearPanel();
        }
        
        invalidate();
    }

    /**
     * Updates the matrix in order to set the given translation.
     * 
     * @param dx - displacement in X direction
     * @param dy - displacement in Y direction
     */
    public void displaceImage(final double dx, final double dy){
        
        // Throttle: a move is dropped unless MOVEMENT_DELAY ms have passed since the last accepted
        // one. For example, with the last move at 1000 ms, a call at 1030 is dropped and a call at
        // 1041 is accepted. The first call always passes because moveTimeStamp starts at 0.
        long currentTimeStamp = getMoveTimeStamp();
        final long timeStamp  = new Date().getTime();
        
        if ((timeStamp - currentTimeStamp) >= MOVEMENT_DELAY) {
            
            // Cancels any older move or scale task so that only the newest transform is applied.
            cancelPendingTasks();
            
            // updateMoveTimeStamp runs while the constructor arguments are built, so the time
            // stamp is recorded when the task is scheduled, not when it finishes.
            new PanelAsyncTask(
                    this, 
                    new GenericHandler() {
                        
                        @Override
                        public void onHandle(long timeStamp) {
                                             
                            // Runs on the AsyncTask worker thread and does nothing once the map is
                            // being destroyed or the panel has been destroyed.
                            if (_map != null && !_map.isDestroyingMap()) {
                                 
                                if (updateMatrix != null) {
                                     
                                    asyncTasksCounter ++;
                                    	
                                    synchronized (ImageViewPanel.this) {
                                        // Checked again inside the lock because destroy may null
                                        // the matrix between the outer check and this point.
                                        if (updateMatrix != null) {
                                            updateMatrix.reset();
                                            // The matrix becomes a pure translation by margin plus
                                            // drag. For example, margins (0,0) with dx=15 and
                                            // dy=-8 translate the screenshot by (15,-8).
                                            updateMatrix.postTranslate((float) (leftViewMargin + dx), (float) (topViewMargin + dy));
                                    
                                            // With movement disabled, the matrix still changes,
                                            // but clearAndDraw and the displacement are left as
                                            // they are.
                                            if (_movementEnabled) {
                                                setClearAndDrawImage(true);
                                        
                                                setImageDisplacement(dx, dy);
                                            } 
                                        }
                                    }
                                    
                                    asyncTasksCounter --;
                                 } 
                            }
                        }
                },
                new GenericHandler() {
                    
                    @Override
                    public void onHandle(long timeStamp) {
                         
                        if (_map != null && !_map.isDestroyingMap()) {
                            refreshPanel();
                        }
                    }
                }, updateMoveTimeStamp(timeStamp)).execute();
        }
    }
    
    public void setImageDisplacement(double dx, double dy) {
        // The fractional move is rounded before the margin is added; for example, leftViewMargin
        // 10 with dx 2.6 gives 13.
        this.displacementX = leftViewMargin + (int)Math.round(dx);
        this.displacementY = topViewMargin + (int)Math.round(dy); 
    }
    
    /**
     * Updates the matrix in order to set the given translation and scale
     * @param centerX - center of scaling in X direction
     * @param centerY - center of scaling in Y direction
     * @param scale - scale amount
     */
    public void updateScale(final int centerX, final int centerY, final float scale) {

        // Uses the same MOVEMENT_DELAY throttle and shared time stamp as displaceImage, so moves
        // and scales also throttle each other.
        long currentTimeStamp   = getMoveTimeStamp();
        final long timeStamp    = new Date().getTime();
        
        if ((timeStamp - currentTimeStamp) >= MOVEMENT_DELAY) {
            
            cancelPendingTasks();
            
            new PanelAsyncTask (
                    this,
                    new GenericHandler() {
                        
                        @Override
                        public void onHandle(long timeStamp) {
                             
                            if (_map != null && !_map.isDestroyingMap()) {
                                    
                                if (updateMatrix != null) {
                                     
                                    asyncTasksCounter ++;
                                    
                                    synchronized (ImageViewPanel.this) {
                                        if (updateMatrix != null) {
                                            // The matrix is built as a translate by the margins,
                                            // then a scale about the origin, then a translate of
                                            // -(scale-1)*(center+margin), which keeps the center
                                            // point fixed on screen. For example, with scale 2,
                                            // centerX 100 and margin 0, x maps to 2x-100, so x=100
                                            // stays at 100 and x=0 moves to -100.
                                            updateMatrix.reset();
                                            updateMatrix.postTranslate(leftViewMargin, topViewMargin);
                                    
                                            // Both branches build the same transform; the only
                                            // difference is below, where the displacement is
                                            // recorded only outside Google Maps mode.
                                            if (_map.googleMapsViewVisible()) {
                                                updateMatrix.postScale(
                                                        scale, 
                                                        scale);
                                        
                                                updateMatrix.postTranslate(
                                                        -((scale - 1) * (centerX + leftViewMargin)),
                                                        -((scale - 1) * (centerY + topViewMargin)));
                                     
                                            } else {
                                        
                                                updateMatrix.postScale(
                                                        scale, 
                                                        scale);
                                        
                                                updateMatrix.postTranslate(
                                                        (-((scale - 1) * (centerX + leftViewMargin))),
                                                        (-((scale - 1) * (centerY + topViewMargin))));
                                            }
                                    
                                            if (_movementEnabled) {
                                                setClearAndDrawImage(true);
                                                if (!_map.googleMapsViewVisible()) {
                                                    // The scale's compensating shift is stored as the
                                                    // displacement, with the margin added again by
                                                    // setImageDisplacement. For example, scale 2,
                                                    // centerX 100 and margin 0 give displacementX -100.
                                                    setImageDisplacement(-((scale - 1) * (centerX + leftViewMargin)),
                                                    -((scale - 1) * (centerY + topViewMargin)));
                                                }
                                            }
                                        }
                                    }
                                     
                                    asyncTasksCounter --;
                                 } 
                            }
                        }
                },
                new GenericHandler() {
                    
                    @Override
                    public void onHandle(long timeStamp) {
                         
                        if (_map != null && !_map.isDestroyingMap()) {
                            refreshPanel();
                        }
                    }
                }, updateMoveTimeStamp(timeStamp)).execute();
        }
    }
    
    /**
     * Stores the given image bitmap as the current screenshot with no-review<br>
     * @param bitmap - the image to be set as the current screenshot
     */
    public void setScreenBitmap(Bitmap bitmap) {
        
        // Swaps in the new bitmap and then recycles the old one, so the panel takes over the given
        // bitmap. The argument must not be the current screenshot itself, or the bitmap just
        // stored would be recycled.
        Bitmap bmp  = currentScreen;
        currentScreen = bitmap;

        if (bmp != null) {
            bmp.recycle();
            System.gc();
        }
    }
    
    public void setScreenBitmapCopy(Bitmap bitmap) {
        
        try {
            // Unlike setScreenBitmap, the previous screenshot is not recycled here. If the copy
            // runs out of memory, the panel is left with no screenshot.
            currentScreen = Bitmap.createBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            currentScreen = null;
        }
    }
    
    public void setExtent(Extent extent) {
        _extent = extent;
    }
    
    public void setExtent(
            double minx, double miny, 
            double maxx, double maxy,
            String projection) {
        
        // An existing Extent is updated in place, so callers that got it from getExtent see the
        // new values.
        if (_extent == null) {
            _extent = new Extent(minx, miny, maxx, maxy, projection);
        } else {
            _extent.setValues(minx, miny, maxx, maxy, projection);
        }
    }
    
    public Extent getExtent() {
        return _extent;
    }
    
    /**
     * When false, move and scale tasks rebuild the matrix but do not switch onDraw to the
     * clearAndDraw branch.
     */
    protected boolean _movementEnabled = true;
    public void enableMovement(boolean value) {
        _movementEnabled = value;
    }
    
    public boolean getMovementEnabled() {
        return _movementEnabled;
    }
    
    /**
     * Time in ms of the last accepted move or scale; it is compared against MOVEMENT_DELAY.
     */
    protected long moveTimeStamp = 0;
    protected long getMoveTimeStamp() {
        return moveTimeStamp;
    }
    
    protected long updateMoveTimeStamp(Long value) {
        
        // A null value stamps the current time; either way the stored value is returned.
        if (value == null) {
            moveTimeStamp = new Date().getTime();
        } else {
            moveTimeStamp = value;
        }
        
        return moveTimeStamp;
    }
    
    /**
     * Draws the screenshot and the layers according to the current matrix
     * @param canvas - the canvas instance to use for drawing
     */
    @Override
    public void onDraw(Canvas canvas) {
    
        setClearComputedPixels(false);
        // Everything below is drawn through updateMatrix and undone by the restore at the end.
        canvas.save();
        synchronized (this) {
            // The matrix is applied under the panel's monitor because background tasks rebuild it
            // under the same lock.
            canvas.concat(updateMatrix);
        }
        getMoveTimeStamp();
        
        // Empty on purpose: while clearing, nothing is drawn, so only the background remains.
        if (getOnClear()) {
            
        } else if (getClearAndDrawImage() && !captureRequested) {
            
            if (updateMatrix != null) {
                
                if (currentScreen != null) {
                    canvas.drawBitmap(currentScreen, 0, 0, null);
                }
            
                // Overlays are drawn on top of the screenshot only when the main panel's drawing
                // is disabled or the Google Maps view is shown.
                if (
                        (!_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled()) ||
                        _map.googleMapsViewVisible()) {
                             
                    int l = _map.getNumLayers();
                    
                    for (int i=0; i<l; i++) {
                        
                        try {
                            
                            // Overlays are visible Vector layers (only while drawOverlays is set)
                            // and visible non-base Image layers. This is the complement of the
                            // background set drawn in the updatePanel branch.
                            if (
                                    _map.getLayers().get(i).getVisibility() &&
                                    ((_map.getLayers().get(i).getType().compareTo("Vector") == 0 && drawOverlays) ||
                                    (_map.getLayers().get(i).getType().compareTo("Image") == 0 && !_map.getLayers().get(i).getIsBaseLayer())))  {
                                
                                // Sets the ignoreMaxExtentConstraints property to true to prevent
                                // the Layer.draw method to return before completing
                                _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                // Vector layers are drawn against the panel's own extent when one
                                // is set, so they match the captured screenshot.
                                if (
                                        _extent != null &&
                                        _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                    ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                                } else {
                                    _map.getLayers().get(i).draw(canvas);
                                }
                                
                            
                                // Restores the ignoreMaxExtentConstraints property to false to restore its original value
                                _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                            }
                        } catch (Exception e) {
                            Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                            // The flag is reset after a failure too, so a layer that throws does
                            // not keep ignoring its extent limits.
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                        }
                    }
                
                    setClearComputedPixels(false);
                }
            }
        } else if (getUpdatePanel()) {
            
            // Resets the updateMatrix to avoid 'current transformations'
            updateMatrix.reset();
            
            if (!_map.googleMapsViewVisible()) {
                
                // Background layers are painted here only when the main panel's drawing is
                // disabled.
                if (_map.getMainPanel().isDrawingDisabled()) {
                    
                    // Draws the background layers over the canvas to capture its content
                    int l = _map.getNumLayers();
                    
                    for (int i=0; i<l; i++) {
                        
                        try {
                            
                            // The background set is the visible layers that are not Vector and are
                            // either not Image or are base layers.
                            if (
                                    _map.getLayers().get(i).getVisibility() &&
                                    (
                                            _map.getLayers().get(i).getType().compareTo("Vector") != 0 &&
                                            (
                                                    _map.getLayers().get(i).getType().compareTo("Image") != 0 ||
                                                    _map.getLayers().get(i).getIsBaseLayer()
                                            )
                                    ))  {
                            
                                // Sets the ignoreMaxExtentConstraints property to true to prevent
                                // the Layer.draw method to return before completing
                                _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                                _map.getLayers().get(i).draw(canvas);
                                
                            
                                // Restores the ignoreMaxExtentConstraints property to false to restore its original value
                                _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                            }
                        } catch (Exception e) {
                            Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                        }
                    }
                    
                    setClearComputedPixels(false);
                }
                
                updateMatrix.postTranslate(
                        leftViewMargin, 
                        topViewMargin);
            } else {
                // In Google Maps mode, the capture also draws the current screenshot before the
                // background layers.
                updateMatrix.postTranslate(
                        leftViewMargin, 
                        topViewMargin);
                
                if (currentScreen != null && updateMatrix != null) {
                    canvas.drawBitmap(currentScreen, 0, 0, null);
                }
                
                // Draws the background layers over the canvas to capture its content
                int l = _map.getNumLayers();
                
                for (int i=0; i<l; i++) {
                    
                    try {
                        
                        if (
                                _map.getLayers().get(i).getVisibility() &&
                                (
                                        _map.getLayers().get(i).getType().compareTo("Vector") != 0 &&
                                        (
                                                _map.getLayers().get(i).getType().compareTo("Image") != 0 ||
                                                _map.getLayers().get(i).getIsBaseLayer()
                                        )
                                ))  {
                        
                            // Sets the ignoreMaxExtentConstraints property to true to prevent
                            // the Layer.draw method to return before completing
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                            if (
                                    _extent != null &&
                                    _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                            } else {
                                _map.getLayers().get(i).draw(canvas);
                            }
                            
                        
                            // Restores the ignoreMaxExtentConstraints property to false to restore its original value
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                        }
                    } catch (Exception e) {
                        Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                    }
                }
                
                setClearComputedPixels(false);
            }
            
            // Ends the capture pass so the clearAndDraw branch can run again.
            captureRequested = false;
            
        } else if (updateMatrix != null) {
            
            if (currentScreen != null) {
                canvas.drawBitmap(currentScreen, 0, 0, null);
            }
        
            if (
                    _map != null ? 
                            (
                                (!_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled()) ||
                                _map.googleMapsViewVisible()
                            ): false) {
                         
                int l = _map.getNumLayers();
                
                for (int i=0; i<l; i++) {
                    
                    try {
                        
                        if (
                                _map.getLayers().get(i).getVisibility() &&
                                (
                                        (_map.getLayers().get(i).getType().compareTo("Vector") == 0 && drawOverlays) ||
                                        (_map.getLayers().get(i).getType().compareTo("Image") == 0 && !_map.getLayers().get(i).getIsBaseLayer())
                                )) {
                            
                            // Sets the ignoreMaxExtentConstraints property to true to prevent
                            // the Layer.draw method to return before completing
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
                            if (
                                    _extent != null &&
                                    _map.getLayers().get(i).getType().compareTo("Vector") == 0) {
                                ((Vector) _map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
                            } else {
                                _map.getLayers().get(i).draw(canvas);
                            }
                        
                            // Restores the ignoreMaxExtentConstraints property to false to restore its original value
                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                        }
                    } catch (Exception e) {
                        Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                        _map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
                    }
                }
                
                setClearComputedPixels(false);
            }
        }
        
        canvas.restore();
    }
    
    /**
     * onDraw sets it to false at the start of each frame and after each layer pass; other code can
     * read it through the getter.
     */
    boolean _clearComputedPixels = false;
    public void setClearComputedPixels(boolean clear) {
        _clearComputedPixels = clear;
    }
    
    public boolean getClearComputedPixels() {
        return _clearComputedPixels;
    }
    
    /**
     * Cleanups the panel content
     */
    public void clearPanel() {
        
        // Recycles the screenshot, returns the matrix to the identity and clears both draw flags,
        // so the next onDraw takes the default branch with no screenshot.
        setScreenBitmap(null);
        updateMatrix.reset();
        setUpdatePanel(false);
        setClearAndDrawImage(false);
        drawOverlays = true;
        _extent = null;
        
        invalidate();
    }
    
    public Bitmap getBackgroundImage() {
        
        Bitmap screenShot = null;
        
        try {
            // Unlike updateView, no flags are set, so the cache shows whatever the current flags
            // make onDraw draw. The caller receives the returned bitmap, or null on failure.
            setDrawingCacheEnabled(true);
            
            Bitmap bitmap = null;
            
            try {
                bitmap = getDrawingCache();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
            
            if (bitmap != null) {
                
                try {
                    screenShot = Bitmap.createBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    screenShot = null;
                }
            } 
                
            setDrawingCacheEnabled(false);
        } catch(Exception e) {
            Log.e("[ImageViewPanel]", "Exception (getBackgroundImage): " + e.getMessage());
        }
        
        return screenShot;
    }
    
    /**
     * Sets the updatePanel flag to indicate that the panel 
     * must be updated
     * @param value - the updatePanel to set
     */
    public void setUpdatePanel(boolean value) {
        updatePanel = value;
    }

    /**
     * @return the updatePanel flag<br>
     * Flag set to true when the behavior of draw method must update the content of the screenshot
     * panel and draw new content according to the current projection
     */
    public boolean getUpdatePanel() {
        return updatePanel;
    }
    /**
     * @param value the clearAndDraw to set
     */
    public void setClearAndDrawImage(boolean value) {
        clearAndDraw = value;
    }

    /**
     * @return the clearAndDraw<br>
     * Flag set to true when the behavior of draw method must draw the screenshot content panel
     * according to the current projection.
     */
    public boolean getClearAndDrawImage() {
        return clearAndDraw;
    }
    
    public void setOnClear(boolean value) {
        _onClear = value;
    }
    
    public boolean getOnClear() {
        return _onClear;
    }
    
    public void clear() {
    
        // onClear stays set after this call, so onDraw keeps drawing nothing until
        // setOnClear(false).
        setOnClear(true);
        setVisibility(View.INVISIBLE);
        clearCurrentScreen();
    }
    
    public void refreshPanel() {
        
        // The invalidate is posted to the view's message queue, which lets background task
        // handlers request a redraw.
        post(new Runnable() {
            
            @Override
            public void run() {
                invalidate();
            }
        });
    }
    
    public void clearCurrentScreen() {
        
        // A collection is requested only when a bitmap was actually recycled.
        boolean recicled = false;
        
        if (currentScreen != null) {
            currentScreen.recycle();
            recicled = true;
        }
        
        currentScreen = null;
        
        if (recicled) {
            System.gc();
        }
    }
    
    public int getAsyncTaskCount() {
    
        return asyncTasksCounter;
    }
    
    public void setBackgroundRepeat() {
        
        Drawable bg = getBackground();
        
        // Tiles a bitmap background in both directions.
        if (bg != null && bg instanceof BitmapDrawable) {
            BitmapDrawable bmp = (BitmapDrawable) bg;
            bmp.mutate(); // make sure that we aren't sharing state anymore
            bmp.setTileModeXY(Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
        }
    }
    
    /**
     * The callback receives the task's time stamp; the handlers shown here do not use it.
     */
    protected interface GenericHandler {
        void onHandle(long timeStamp);
    }
    
    /**
     * Holds the panel only through a weak reference. On the UI thread, onPreExecute registers the
     * task. doInBackground runs handlerProcess on a worker thread. On the UI thread again,
     * onPostExecute unregisters the task and runs handlerDone, while onCancelled only unregisters
     * it.
     */
    static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {
        
        WeakReference<ImageViewPanel> panelReference;
        GenericHandler handlerProcess;
        GenericHandler handlerDone;
        long timeStamp = -1;
        
        PanelAsyncTask (
                ImageViewPanel panel, 
                GenericHandler handlerProcess,
                GenericHandler handlerDone,
                long timeStamp) {
            panelReference              = new WeakReference<ImageViewPanel>(panel);
            this.handlerProcess         = handlerProcess;
            this.handlerDone            = handlerDone;
            this.timeStamp              = timeStamp;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        
            // The task registers itself so that cancelPendingTasks and clearPendingTasks can reach
            // it.
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                
                if (panel != null) {
                    panel.registerTask(this);
                }
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
          
            if (handlerProcess != null) {
                handlerProcess.onHandle(timeStamp);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                if (panel != null) {
                    panel.removeTask(this);
                }
            }
            
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
            // cancelled move never posts its redraw.
            if (handlerDone != null) {
                handlerDone.onHandle(timeStamp);
            }
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            
            if (panelReference != null) {
                ImageViewPanel panel = panelReference.get();
                
                if (panel != null) {
                    panel.removeTask(this);
                }
            }
        }
    }
    
    public void destroy() {
        
        // Pending tasks are cancelled first. _map and updateMatrix are then set to null, which
        // makes handlers that are still running skip their work. The matrix is nulled under the
        // same lock those handlers use.
        clearPendingTasks();
        clear();
        _map = null;
        currentScreen = null;
        synchronized (this) {
            updateMatrix = null;
        }
        _extent = null;
    }
}
