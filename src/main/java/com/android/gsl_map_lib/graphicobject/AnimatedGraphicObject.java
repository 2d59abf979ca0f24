package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

/**
 * Class which represents an AnimatedGraphicObject.
 *
 */
public class AnimatedGraphicObject extends GraphicObject{

	private ArrayList<Bitmap> _bitmapList = new ArrayList<Bitmap>();
	/**
	 * -1 means no frame is selected; the first addAnimationFrame call sets it to 0.
	 */
	private int _selectedBitmap = -1;
	private int _delay = 100; //in ms
	private volatile boolean _stop = false;
	private Thread _animThread;
	
	/**
	 * Constructor : creates a new AnimatedGraphicObject and starts its animation.
	 * @param arrayList : an ArrayList<Bitmap> of animation frames.
	 */
	public AnimatedGraphicObject(ArrayList<Bitmap> arrayList) {
		super(null);
		int l = arrayList.size();
		for(int i = 0; i < l; i++){
			addAnimationFrame(arrayList.get(i));
		}
		createThread();
		start();
	}
	
	/**
	 * Constructor : creates a new AnimatedGraphicObject, placed at x;y, and starts its animation.
	 * @param arraylist : an ArrayList<Bitmap> of animation frames.
	 * @param x : x position coordinate
	 * @param y : y position coordinate 
	 */
	public AnimatedGraphicObject(ArrayList<Bitmap> arraylist, int x, int y){
		super(null, x, y);
		int l = arraylist.size();
		for(int i = 0; i < l; i++){
			addAnimationFrame(arraylist.get(i));
		}
		createThread();
		start();
	}
	
	/**
	 * Get delay.
	 * @return delay (in ms).
	 */
	public int getDelay(){
		return _delay;
	}
	
	/**
	 * Add a bitmap animation frame.
	 * @param b : the Bitmap to add to AnimatedGraphicObject.
	 */
	public synchronized void addAnimationFrame(Bitmap b){
		_bitmapList.add(b);
		// If the first step of the animation : 
		if(_bitmapList.size() == 1){
			// Select The First bitmap.
			_selectedBitmap = 0;
			_bitmap = b;
		}			
	}
	
	/**
	 * Select next frame
	 */
	public synchronized void selectNextFrame(){
		// With no frames there is nothing to select. With 3 frames, index 2 wraps back to 0.
		if(_bitmapList.size() == 0){
			return;
		}
		_selectedBitmap = (_selectedBitmap + 1)%_bitmapList.size();
		_bitmap =  _bitmapList.get(_selectedBitmap);
	}
	
	/**
	 * Create animation Thread
	 */
	public void createThread(){
		// Each new thread starts with the stop flag cleared; destroy sets it.
		_stop = false;
		_animThread = new Thread(){
			
			public void run(){
				while(!_stop){
					try {
						// _delay is read on every pass. An interrupt only cuts the current sleep
						// short, and the loop carries on.
						sleep(_delay);
						selectNextFrame();
					} catch (InterruptedException e) {
						// does nothing
					}

				}
				
			}
		};
		
	}
	
	/**
	 * Start animation Thread
	 */
	public void start(){
		// Daemon status must be set before start(). A thread can only be started once, and the
		// constructors already start it, so createThread() has to run again before any further
		// start().
		_animThread.setDaemon(true);
		_animThread.start();
	}

	/**
	 * Stops the animation thread, then destroys the object.
	 */
	@Override
	public void destroy(){
		_stop = true;
		super.destroy();
	}
}
