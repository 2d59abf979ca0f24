package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class of the OverlayPanel which manages the vectorial layers (which require more interactions
 * with the map view over the whole process, like updating the layer views).
 */
public class VectorOverlayPanel extends OverlayPanel {

	/**
	 * Handler that makes a runnable code with a single parameter.
	 */
	protected interface GenericHandler {
        public void onHandle(Object param);
    }

	/**
	 * Task that runs a handler in background and another one when done,
	 * registered in the panel while it is running.
	 */
	static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {
		WeakReference<VectorOverlayPanel> panelReference;

        GenericHandler handlerProcess;
        GenericHandler handlerDone;

        PanelAsyncTask(VectorOverlayPanel overlayPanel, GenericHandler pHandlerProcess, GenericHandler pHandlerDone) {
        	this.panelReference = new WeakReference<VectorOverlayPanel>(overlayPanel);
        	this.handlerProcess = pHandlerProcess;
        	this.handlerDone = pHandlerDone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        	// Runs on the UI thread before the background work, so the task is listed before it
        	// can finish or be cancelled.
        	if (this.panelReference != null) {
        		VectorOverlayPanel panel = this.panelReference.get();
        		if(panel != null) {
        			panel.registerTask(this);
        		}
        	}
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// Execute the defined function (handler).
        	if (this.handlerProcess != null) {
        		// Runs off the UI thread with a null argument.
        		this.handlerProcess.onHandle(null);
        	}
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Runs on the UI thread; the task leaves the panel's list before handlerDone runs.
        	if (this.panelReference != null) {
        		VectorOverlayPanel panel = this.panelReference.get();
        		if(panel != null) {
        			panel.removeTask(this);
        		}
        	}
        	// Execute the defined function (handler).
        	if (this.handlerDone != null) {
        		this.handlerDone.onHandle(null);
        	}
        }

		@Override
		protected void onCancelled() {
			// A cancelled task is removed from the list, but handlerDone is not run.
			super.onCancelled();
        	if (this.panelReference != null) {
        		VectorOverlayPanel panel = this.panelReference.get();
        		if(panel != null) {
        			panel.removeTask(this);
        		}
        	}
		}
    }

	/**
	 * Tasks being processed by the panel
	 */
	List<PanelAsyncTask> mTasks;
	/** Indicates if the panel has been moved (zoomed or panned) so it has to refresh the drawn panel */
	protected boolean setMoved = false;

    protected int asyncTasksCounter = 0;

	String _centerProjection;
	/**
	 * Boxed so that null means no center is recorded. _centerY and _centerProjection are only
	 * meaningful while this is non-null.
	 */
	Double _centerX;
	double _centerY;

	/**
	 * Constructor.
	 * @param context Context in which the overlay panel will be used
	 */
	public VectorOverlayPanel(Context context) {
		super(context);
	}

	/**
	 * Constructor for VectorOverlayPanel
	 * @param context Context in which the overlay panel will be used
	 * @param attrs Set of attributes to apply to the OverlayPanel
	 */
	public VectorOverlayPanel(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Constructor for XML declared instances
	 * @param context Context in which the overlay panel will be used
	 * @param attrs Set of attributes to apply to the OverlayPanel
	 * @param defStyle Default style attribute
	 */
	public VectorOverlayPanel(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the value that indicates if the panel has been moved
	 * @param value indicating if the panel has been moved
	 */
	private void setMoved(boolean value){
		this.setMoved = value;
	}

	/**
	 * Gets the value that indicates if the panel has been moved
	 * @return indicating if the panel has been moved
	 */
	private boolean getMoved(){
		return this.setMoved;
	}

	/**
	 * Registers a new AsyncTask running for the VectorOverlayPanel
	 * @param task PanelAsyncTask to add to the list of pending AsyncTasks
	 */
    void registerTask(PanelAsyncTask task) {
        // Created lazily; the field is null until the first task registers, and again after
        // clearPendingTasks.
        if (this.mTasks == null) {
            this.mTasks = new ArrayList<PanelAsyncTask>();
        }
        this.mTasks.add(task);
    }

    /**
     * Removes an AsyncTask from the running tasks list (finished or cancelled)
     * @param task PanelAsyncTask to remove from the list of pending AsyncTasks
     */
    void removeTask(PanelAsyncTask task) {
        if (this.mTasks != null && !this.mTasks.isEmpty()) {
            this.mTasks.remove(task);
        }
    }

    /**
     * Clears the list of running AsyncTasks after cancelling all of them.
     */
    void clearPendingTasks() {
        if (this.mTasks != null && !this.mTasks.isEmpty()) {
            // Iterates a copy with the field already null, so removeTask calls from cancelled
            // tasks find nothing to change.
            List<PanelAsyncTask> list = new ArrayList<PanelAsyncTask>(this.mTasks);
            this.mTasks.clear();
            this.mTasks = null;
            for (PanelAsyncTask task : list) {
                // true interrupts the background thread if it is already running.
                task.cancel(true);
            }
        }
    }
    
    /**
	 *  Reinitializes information for recalculating the Vector layers on the panel.
	 */
    @Override
    public void resetPanel(){
    	// Clearing the recorded center forces the next draw to recalculate Vector points.
    	this._centerX = null;
    }

    /** 
  	 * Draws the visible overlay layers and the graphic objects of the map; points of the
     * Vector layers are recalculated only when the map center changed.
  	 */
    private void updateDraw(Canvas canvas) {
        // Proceeds with a map, if drawing is enabled or graphic objects exist. With drawing
        // disabled, only the moved flag is cleared below.
        if (this._map != null && (!this.isDrawingDisabled() || this._map.getNumGraphicObjects() > 0)) {
			// After a move, only Vector layers and non-base Image layers are drawn, always
			// recalculating points.
			if(this.getMoved()){
                if(!this.isDrawingDisabled()) {
    	    		Layer lyr = null;
    				int l = this._map.getNumLayers();
    				for(int i=0; i < l; i++){
    					try{
    						if(((Layer)this._map.getLayers().get(i)).getVisibility() &&
    								(((Layer)this._map.getLayers().get(i)).getType().compareTo("Vector") == 0 ||
    								(((Layer)this._map.getLayers().get(i)).getType().compareTo("Image") == 0
    										&& !((Layer)this._map.getLayers().get(i)).getIsBaseLayer()))) {
    							lyr = (Layer)this._map.getLayers().get(i);
		    					if (lyr.getType().compareTo("Vector") == 0) {
		    						((Vector)lyr).draw(canvas, _displacementX, _displacementY, updateMatrix, true);
		    					}else {
		    						lyr.draw(canvas, _displacementX, _displacementY, updateMatrix);
		    					}
    						}
    					} catch (Exception ex) {
    						Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ex.getMessage());
    					}
    	        	}
    	    		l = this._map.getNumGraphicObjects();
    		    	for(int i=0; i < l ; i++){
    		    		this._map.getGraphicObject(i).draw(canvas);
    		    	}
                }
				this.setMoved(false);
			} else {
				boolean calculatePoints;
				// Points are reused only when a center was recorded and the map center still
				// matches it in x, y and projection.
				if(this._centerX != null && this.getMap().getCenter() != null && this.getMap().getCenter().equal(this._centerX, this._centerY, this._centerProjection)){
					calculatePoints = false;
				}
				else{
					calculatePoints = true;
				}
				// The center is recorded after the comparison, so the next draw compares against
				// this one. A null map center clears the record and forces recalculation next
				// time.
				if(this.getMap().getCenter() != null){
					this._centerX = this.getMap().getCenter().getX();
					this._centerY = this.getMap().getCenter().getY();
					this._centerProjection = this.getMap().getCenter().getProjection();
				} else {
					this._centerX = null;
				}
				this.updateMatrix.reset();	
				if(!this.isDrawingDisabled()) {
					Layer lyr = null;
					int l = this._map.getNumLayers();
					for(int i=0; i < l; i++){
						try{
							if(((Layer)this._map.getLayers().get(i)).getVisibility() && !((Layer)this._map.getLayers().get(i)).getIsBaseLayer()){
								lyr = (Layer)this._map.getLayers().get(i);
								if (lyr.getType().compareTo("Vector") == 0) {
									((Vector)lyr).draw(canvas, _displacementX, _displacementY, updateMatrix, calculatePoints);
								} else {
									lyr.draw(canvas, _displacementX, _displacementY, updateMatrix);
								}
							}
						} catch (Exception ex) {
							Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ex.getMessage());
						}
					}
					int m = this._map.getNumGraphicObjects();
					for(int j= 0; j < m; j++){
						this._map.getGraphicObject(j).draw(canvas);
					}
				}
				this.setMoved(false);	
			}
        }
  	}
    
	/** 
	 * Callback method for a draw over the object, to reimplement so
     * we can draw the geometries over any type of background (actuating above it). 
	 */
    @Override
    protected void onDraw(Canvas canvas) {
        this.updateDraw(canvas);
    }
    
    public int getAsyncTaskCount() {
        return this.asyncTasksCounter;
    }

    @Override
    public void destroy() {
        // Pending tasks are cancelled and unlisted before the superclass destroy runs.
        clearPendingTasks();
    	super.destroy();
    }

}
