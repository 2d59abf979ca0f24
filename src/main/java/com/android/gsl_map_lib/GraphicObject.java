package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.IntBuffer;

/**
 * Class to encapsulate Bitmap object, this way it can track visibility, position, etc.
 *
 */
public class GraphicObject {

	/**
	 * Graphic object.
	 */
	protected Bitmap _bitmap;
	
	/**
	 * New objects are visible by default.
	 */
	protected boolean _visibility = true;
	
	/**
	 * Pixel coordinate of graphic object.
	 */
	protected Pixel _pixel;
	
	/**
	 * True while a draw call runs; clear waits on it before releasing the bitmap.
	 */
	protected volatile boolean _drawing = false;
	/**
	 * All draw overloads check this and skip the bitmap while it is set.
	 */
	protected volatile boolean _clearing = false;
	
	/**
	 * Constructs an object with the graphic.
	 * @param bitmap Graphic to be added
	 */
	public GraphicObject(Bitmap bitmap){
		_bitmap = bitmap;
		_pixel = new Pixel();
	}
	
	/**
	 * Constructs an object with the graphic and initial pixel coordinate.
	 * @param bitmap Graphic to be added
	 * @param pX Pixel X coordinate
	 * @param pY Pixel Y coordinate
	 */
	public GraphicObject(Bitmap bitmap, int pX, int pY){
		_bitmap = bitmap;
		_pixel = new Pixel(pX, pY);
	}
	
	/**
	 * Set graphic for the object.
	 * @param bitmap Graphic 
	 * @param destroy Indicates whether it should destroy old bitmap object being replaced by this new bitmap.
	 */
	public void setBitmap(Bitmap bitmap, boolean destroy){
		// The old bitmap is cleared before the swap, and it is recycled when destroy is true, even
		// if something else still uses it.
		if(_bitmap != null){
			clear(destroy);
		}	
		 
		_bitmap = bitmap;
	}
	
	/**
	 * Creates a copy of the bitmap for this graphic.
	 */
	public Bitmap copyBitmap(){
		
		Bitmap nBitmap = null;
		
		// Returns null when there is no bitmap, when it is recycled, or when allocation or copying
		// fails, including OutOfMemoryError.
		if(_bitmap != null && !_bitmap.isRecycled()){
		
			int width = _bitmap.getWidth();
			int height = _bitmap.getHeight();
	
			
			try {		        
		        nBitmap = Bitmap.createBitmap(width, height, _bitmap.getConfig());		  
		        
		        // One int per pixel, which fits 4 bytes per pixel; e.g. 256x256 gives 65,536 ints,
		        // or 256 KB.
		        int pixels[] = new int[width * height];  
		        IntBuffer buf = IntBuffer.wrap(pixels);
		        _bitmap.copyPixelsToBuffer(buf);		 
		        
		        // Reading back has to start at the beginning of the buffer.
		        buf.rewind();
				nBitmap.copyPixelsFromBuffer(buf);
		        
		        // Resets position and limit only; the pixel data stays in the array.
		        buf.clear();
		        
		    } catch (OutOfMemoryError e) {		    	
		    	nBitmap = null;
		    } catch (Exception e) {
		    	nBitmap = null;
		    }					
		}
		
		return nBitmap;
	}
	
	/**
	 * Returns the graphic object.
	 * @return Graphic object.
	 */
	public Bitmap getGraphic(){
		return _bitmap;
	}
	
	/**
	 * Gets the pixel coordinates of the graphic object.
	 * @return The pixel coordinates of the graphic object.
	 */
	public Pixel getPixel(){
		return _pixel;
	}
	
	/**
	 * Sets the new pixel coordinates of the graphic object.
	 * @param px New pixel coordinates.
	 */
	public void setPixel(Pixel px){
		_pixel = px;
	}
	
	/**
	 * Sets the new pixel coordinates of the graphic object.
	 * @param pX New X pixel in the coordinates.
	 * @param pY New Y pixel in the coordinates.
	 */
	public void setPixel(int pX, int pY){
		// Reuses the existing Pixel, so anyone holding the result of getPixel sees the change.
		// After destroy the Pixel is recreated here.
		if(_pixel == null){
			_pixel = new Pixel(pX, pY);
		}else{
			_pixel.setValues(pX, pY);
		}
	}
	
	/**
	 * Returns the visibility of this graphic object.
	 * @return The visibility of this graphic object.
	 */
	public boolean getVisibility(){
		return _visibility;
	}
	
	/**
	 * Sets the visibility of graphic object in the map.
	 * @param value True or false indicating whether this object should be visible.
	 */
	public void setVisibility(boolean value){
		_visibility = value;
	}
	
	/**
	 * Draws the bitmap graphic using the pixel position for {@link GraphicObject}.
	 * @param canvas Canvas where it's is drawn the graphic.
	 */
	public void draw(Canvas canvas) {
		_drawing = true;

		if(_visibility && !_clearing){
			// Read once into a local so the bitmap checked for recycling is the same one that gets
			// drawn.
			Bitmap bitmap = getGraphic();
			Pixel pixel = getPixel();
			
			if(bitmap != null && !bitmap.isRecycled()){
				// Locks the canvas and then the bitmap; other code taking both locks must keep
				// that order.
				synchronized(canvas){
					synchronized(bitmap){
					canvas.drawBitmap(bitmap, pixel.getX(), pixel.getY(), null);
				    }
				}
			}
		}
		
		_drawing = false;
	}
	
	/**
	 * Draws the bitmap graphic using the pixel position for {@link GraphicObject} and a displacement in 
	 * X or Y pixel axis.
	 * @param canvas Canvas where it's is drawn the graphic.
	 * @param dispX Displacement in X axis.
	 * @param dispY Displacement in Y axis.
	 */
	public void draw(Canvas canvas, int dispX, int dispY) {
		_drawing = true;

		if(_visibility && !_clearing){
			Bitmap bitmap = getGraphic();
			Pixel pixel = getPixel();
			
			if(bitmap != null && !bitmap.isRecycled()){
				synchronized(canvas){
					synchronized(bitmap){
						canvas.drawBitmap(bitmap, pixel.getX()+dispX, pixel.getY()+dispY, null);
				    }
				}
			}
		}
		
		_drawing = false;
	}
	
	/**
	 * Draws the bitmap graphic using the m matrix.
	 * @param canvas Canvas where it's is drawn the graphic.
	 * @param m Matrix object with new position in X and Y coordinates.
	 */
	public void draw(Canvas canvas, Matrix m) {
		draw(canvas, m, null);
	}
	
	/**
	 * Draws the bitmap graphic using the m matrix.
	 * @param canvas Canvas where it's is drawn the graphic.
	 * @param m Matrix object with new position in X and Y coordinates.
	 * @param paint Paint object for drawing.
	 */
	public void draw(Canvas canvas, Matrix m, Paint paint) {		
		_drawing = true;

		if(_visibility && !_clearing){
			Bitmap bitmap = getGraphic();
			
			if(bitmap != null && !bitmap.isRecycled()){
				synchronized(canvas){
					synchronized(bitmap){
						canvas.drawBitmap(bitmap, m, paint);
					}
				}
			}
		}
		
		_drawing = false;
	}
	
	/**
	 * Clear out the important variables from the graphic object.
	 * @param destroy Indicates whether should destroy the bitmap if exists.
	 */
	public void clear(boolean destroy){
		// Set before waiting so that new draws skip the bitmap while it is
		// being released.
		_clearing = true;
		if(_bitmap != null && !_bitmap.isRecycled()){
			// Waits until no draw is in progress before recycling or dropping the bitmap.
			while(_drawing){}
			
			if(destroy){
				_bitmap.recycle();
			}
			// The reference is dropped even without destroy; the bitmap then stays with whoever
			// else holds it.
			_bitmap = null;
		}
		
		_clearing = false;
	}
	
	/**
	 * Clear out the important variables from the graphic object.
	 */
	public void clear(){
		clear(true);
	}
	
	/**
	 * Destroy the graphic object.
	 */
	public void destroy(){
		// After this, draws are no-ops until setBitmap. The pixel must then be set with
		// setPixel(int, int) or setPixel(Pixel) before drawing.
		clear(true);
		_pixel = null;
	}
}
