package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;

/**
 * Class which represents an Marker.
 *
 */
public class Marker extends GraphicObject  implements View.OnTouchListener{
	private Pixel _gravityPoint = null; // The gravity point is the point over which the bitmap will be placed (e.g. for an icon this is often the middle bottom point)
	private EventsManager _events = new EventsManager();
	private MarkerPositioning _position = MarkerPositioning.CENTER;
	/** Possible Values:
	 * Custom: when user defines his position by its own parameters.
	 * Center: center of the bitmap.
	 * Top: top of the bitmap.
	 * Bottom: bottom of the bitmap.
	 * Left: left side of the bitmap.
	 * Right: right side of the bitmap.
	 */
	public enum MarkerPositioning{
		CUSTOM,
		CENTER,
		TOP,
		BOTTOM,
		LEFT,
		RIGHT,
		TOPLEFT,
		TOPRIGHT,
		BOTTOMLEFT,
		BOTTOMRIGHT
	}
	
	/**
	 * Constructor : creates a new marker with a custom gravity point.
	 * @param xOffset : gravity point x coordinate.
	 * @param yOffset : gravity point y coordinate.
	 * @param bitmap : marker bitmap.
	 */
	public Marker(int xOffset, int yOffset, Bitmap bitmap) {
		// The same two values go to the superclass constructor and become the gravity point.
		super(bitmap, xOffset, yOffset);
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = new Pixel(xOffset, yOffset);
	}
	
	public Marker(Bitmap bitmap){
		super(bitmap);
		_position = MarkerPositioning.CENTER;
		int x;
		int y;
		// The integer division happens before Math.round, so odd sizes are truncated: a width of
		// 25 gives 12.
		x = Math.round(_bitmap.getWidth() / 2);
		y = Math.round(_bitmap.getHeight() /2);
		_gravityPoint = new Pixel(x,y);
		
	}

	/**
	 * Constructor : creates a new marker, placed at x;y.
	 * @param bitmap : marker bitmap.
	 * @param x : x position coordinate
	 * @param y : y position coordinate 
	 */
	public Marker(Bitmap bitmap, int x, int y) {
		super(bitmap, x, y);
		_position = MarkerPositioning.CENTER;
		int xOffest;
		int yOffset;
		xOffest = Math.round(_bitmap.getWidth() / 2);
		yOffset = Math.round(_bitmap.getHeight() /2);
		_gravityPoint = new Pixel(xOffest,yOffset);
	}
	
	public EventsManager getEvents(){
		return _events;
	}

	
	public Pixel getGravityPoint(){
		return 	_gravityPoint;
	}
	
	public void setGravityPoint(Pixel gravitypoint){
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = gravitypoint;
	}
	
	public void setCenterGravityPoint(){
		_position = MarkerPositioning.CENTER;
		int x;
		int y;
		x = Math.round(_bitmap.getWidth() / 2);
		y = Math.round(_bitmap.getHeight() /2);
		_gravityPoint = new Pixel(x, y);
	}
	
	public void setTopGravityPoint(){
		_position = MarkerPositioning.TOP;
		int x;
		int y;
		x = Math.round(_bitmap.getWidth() / 2);
		// With y equal to the height, draw puts the bitmap's bottom edge on the anchor pixel, so
		// the image sits above it.
		y = _bitmap.getHeight();
		_gravityPoint = new Pixel(x, y);
	}
	
	public void setBottomGravityPoint(){
		_position = MarkerPositioning.BOTTOM;
		int x;
		int y;
		x = Math.round(_bitmap.getWidth() / 2);
		// With y at 0, the bitmap's top edge is on the anchor pixel and the image hangs below it.
		y = 0;
		_gravityPoint = new Pixel(x, y);
	}
	
	public void setLeftGravityPoint(){
		_position = MarkerPositioning.LEFT;
		int x;
		int y;
		// With x at 0, the left edge is on the anchor pixel and the image extends to the right.
		x = 0;
		y = Math.round(_bitmap.getHeight() /2);
		_gravityPoint = new Pixel(x, y);
	}
	
	public void setRightGravityPoint(){
		_position = MarkerPositioning.RIGHT;
		int x;
		int y;
		// With x equal to the width, the right edge is on the anchor pixel.
		x = _bitmap.getWidth();
		y = Math.round(_bitmap.getHeight() /2);
		_gravityPoint = new Pixel(x, y);
	}
			
	/**
	 * Function that provides the drawing of the current graphicObject onto the (on main) screen canvas.
	 *	@param c <b>Canvas</b> attribute of the graphic object.
	 */
	public void draw(Canvas c){
		_drawing = true;
		if(_visibility && (!_clearing)){
			Bitmap bitmap = getGraphic();
			Pixel px = getPixel();
			if (bitmap != null && !bitmap.isRecycled()) {
				// The canvas is locked before the bitmap. Any other code that takes both locks
				// must use the same order to avoid deadlock.
				synchronized (c) {
					synchronized (bitmap) {
						// The top-left corner is the anchor pixel minus the gravity point. Pixel
						// (100,200) with gravity (12,40) draws at (88,160).
						c.drawBitmap(bitmap, px.getX()-_gravityPoint.getX(), (px.getY())-_gravityPoint.getY(), null);
					}
				}
			} 
		}
		_drawing = false;
	}
	
	public void draw(Canvas c, int dispX, int dispY){
		_drawing = true;
		if(_visibility && (!_clearing)){
			Bitmap bitmap = getGraphic();
			Pixel px = getPixel();
			if (bitmap != null && !bitmap.isRecycled()) {
				synchronized (c) {
					synchronized (bitmap) {
						c.drawBitmap(bitmap, px.getX()-_gravityPoint.getX()+dispX, (px.getY())-_gravityPoint.getY()+dispY, null);
					}
				}
			} 
		}
		_drawing = false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// get the touch event X and Y
		int x = (int) arg1.getX();
		int y = (int) arg1.getY();
		
		// The hit box matches the undisplaced draw position. Both ends are inclusive, so a
		// 24-pixel-wide bitmap accepts 25 x values.
		int xMinRef = getPixel().getX()-_gravityPoint.getX();
		int yMinRef = getPixel().getY()-_gravityPoint.getY();
		int xMaxRef = xMinRef + _bitmap.getWidth();
		int yMaxRef = yMinRef + _bitmap.getHeight();
		
		// the touch hits the marker if it falls within the bitmap bounds
		if(xMinRef <= x && xMaxRef >= x){
			if(yMinRef <= y && yMaxRef >= y){
				// Returning true consumes the touch, so the view gets no further handling of it.
				_events.trigger(new Event("ontouch", new Pixel(x,y)));
				return true;
			}
		}
	
		return false;
		
	}

	/**
	 * Matching ignores case. Any other string, including corner names and "CUSTOM", falls back to
	 * the center. A null position throws NullPointerException.
	 */
	public void setMarkerPosition(String position){
				if(position.toUpperCase().compareTo(("RIGHT")) == 0){
					setRightGravityPoint();
				}else if(position.toUpperCase().compareTo(("LEFT")) == 0){
					setLeftGravityPoint();
				}else if(position.toUpperCase().compareTo(("TOP")) == 0){
					setTopGravityPoint();
				}else if(position.toUpperCase().compareTo(("BOTTOM")) == 0){
					setBottomGravityPoint();
				}else{
					setCenterGravityPoint();
				}
			
	}
	
	public MarkerPositioning getMarkerPosition(){
		return _position;
	}
	
	@Override
	public void destroy(){
		super.destroy();
		// After destroy the gravity point is null, so draw and onTouch must not be called again.
		if(_events != null) _events.destroy();
		_events = null;
		_gravityPoint = null;
		_position = null;
	}

}
