package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Defines a Tile object class, Tile object is used to divide a layer
 * object into small images.
 *
 */
public class Tile implements ActionListener
{
    /**
     * Tiles are 256 by 256 pixels with offset (0, 0) unless a constructor sets them. Row and
     * column stay -1 until setPosition() is called.
     */
    protected int _tileWidth = 256;
    protected int _tileHeight = 256;
    protected Pixel _pixel = new Pixel(0, 0);
    protected boolean _isLoaded = false;
    protected Extent _extent;
    protected int _dispX = 0;
    protected int _dispY = 0;
    protected boolean _drawingBlocked = false;
    protected Layer _layer;
    protected boolean _visibility = true;
    protected double _resolution = 0.0;

    protected EventsManager _events = new EventsManager();
    
    /**
    * Tile's Row Index on the set of tiles
    */
    protected int rowIndex = -1;
    
    /**
    * Tile's Column Index on the set of tiles
    */
    protected int colIndex = -1;


    /**
    *
    * Tile Constructor, requires the Tile Width, Tile Height and the Layer
    * to  determine the Resolution from the Map
    *
    * @param w Width of the Tile in pixels.
    * @param h Height of the Tile in pixels.
    * @param layer Layer to which the Tile belongs.
    */
    public Tile(int w, int h, Layer layer)
    {
        this._tileWidth = w;
        this._tileHeight = h;
        this._layer = layer;
    }

    /**
    *
    * Tile Constructor, requires the Tile's Width, Height, the Tile Offset Pixel
    * and the Layer to  determine the Resolution from the Map
    *
    * @param w Width of the Tile in pixels.
    * @param h Height of the Tile in pixels.
    * @param px Offset of the tile in Map-Pixels.
    * @param layer Layer to which the Tile belongs.
    */
    public Tile(int w, int h, Pixel px, Layer layer)
    {
        this._tileWidth = w;
        this._tileHeight = h;
        this._pixel = px;
        this._layer = layer;

    }

    /**
    *
    * Tile Constructor, requires only the Tile's Layer
    *
    * @param layer Layer to which the Tile belongs.
    */
    public Tile(Layer layer)
    {
        this._layer = layer;
    }

    /**
    *
    * Tile Constructor, requires only the Offset-Pixel and the Layer
    *
    * @param px Offset of the tile in Map-Pixels.
    * @param layer Layer to which the Tile belongs.
    */
    public Tile(Pixel px, Layer layer)
    {
        this._pixel = px;
        this._layer = layer;
    }


/**
 * Gets the Layer of the Tile to get access to Layer properties.
 * 
 * @return {@link Layer} Layer under the tile.
 */
    public Layer getLayer(){
    	return this._layer;
    }
    
/**
 * Gets the Tile's Width.
 * 
 * @return Width of the tile in pixels.
 */
    public int getWidth()
    {
        return this._tileWidth;
    }

/**
 * Gets the Tile's Height.
 * 
 * @return Height of the tile in pixels.
 */
    public int getHeight()
    {
        return this._tileHeight;
    }

/**
 * Sets the Tile's Width.
 * 
 * @param w The Width in pixels.
 */
    public void setWidth(int w)
    {
        this._tileWidth = w;
    }

/**
 * Sets the Tile's Height.
 * 
 * @param h The Height in pixels.
 */
    public void setHeight(int h)
    {
        this._tileHeight = h;
    }

/**
 * Sets the Tile's Width and Height.
 * 
 * @param w The Width in pixels.
 * @param h The Height in pixels.
 */
    public void setSize(int w, int h)
    {
        this._tileWidth = w;
        this._tileHeight = h;
    }


/**
 * Gets the offset of the tile in map-pixels.
 * 
 * @return {@link Pixel} Offset of the tile in map-pixels.
 */
    public Pixel getPixel()
    {
        return this._pixel;
    }

/**
 * Sets the offset of the tile in map-pixels.
 * 
 * @param value The {@link Pixel} Offset in map-pixels.
 */
    public void setPixel(Pixel value)
    {
        // The old displacement is dropped, so getX() and getY() equal the new offset. This always
        // leaves the tile unblocked, even after an earlier block().
        this._drawingBlocked = true;
        this._pixel = value;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
    }

/**
 * Gets the x-coordinate of the Tile.
 * 
 * @return The tile x-coordinate.
 */
    public int getX()
    {
        // Position is the offset plus the last drawn displacement. For example, pixel x 512 with
        // dispX -30 gives 482.
        return this.getPixel().getX() + this._dispX;
    }

/**
 * Gets the Y-coordinate of the Tile.
 * 
 * @return The tile Y-coordinate.
 */
    public int getY()
    {
        return this.getPixel().getY() + this._dispY;
    }


/**
 * Gets the Extent that bounds the Tile.
 * 
 * @return Extent that bounds the Tile.
 */
    public Extent getExtent()
    {
        return this._extent;
    }
   
/**
 * Sets the Extent that bounds the Tile.
 * 
 * @param value The {@link Extent}. 
 */
    public void setExtent(Extent value)
    {
        this._extent = value;
        // A new extent means the current image no longer matches, so the tile counts as not
        // loaded.
        this._isLoaded = false;
    }

     /** Moves the tile to a new extent and pixel offset */    
    public void moveTo(Extent extent, Pixel px)
    {
        this._extent = extent;
        // setPixel() also unblocks the tile.
        this.setPixel(px);
        this._isLoaded = false;
    }

/**
 * Gets the Events Handler of the Tile.
 * 
 * @return The Tile Events Handler.
 */
    public EventsManager getEvents()
    {
        return this._events;
    }

/**
 * Updates the Tile Resolution from its Layer.
 * 
 */
    public void update()
    {
        if (this._layer != null){
            if (this._layer.getMap() != null){
                // Without a layer or map, the previous resolution is kept.
                this._resolution = this._layer.getMap().getResolution();
            }
        }
    }

/**
 * Stores the new displacement of the Tile unless drawing is blocked.
 * 
 * @param c Canvas Where the Tile shall be drawn. (Not used yet)
 * @param dispX X-Displacement of the Tile.
 * @param dispY Y-Displacement of the Tile.
 */
    public void draw(final Canvas c, final int dispX, final int dispY)
    {
        // Only the displacement is stored; the canvas is not drawn to. While blocked, the previous
        // displacement stays in effect.
        if (!this._drawingBlocked)
        {
        	this._dispX = dispX;
            this._dispY = dispY;
        }
    }

    /**
     * Stores the new displacement of the Tile unless drawing is blocked.
     * 
     * @param c Canvas Where the Tile shall be drawn. (Not used yet)
     * @param dispX X-Displacement of the Tile.
     * @param dispY Y-Displacement of the Tile.
     *
     * @param scaleMatrix Matrix to be used a result of the Map Update Mechanism
     */
        public void draw(final Canvas c, final int dispX, final int dispY, final Matrix scaleMatrix)
        {
            // Same as the three-argument draw(); scaleMatrix is not used.
            if (!this._drawingBlocked)
            {
            	this._dispX = dispX;
                this._dispY = dispY;
            }
        }

/**
 * Getter to know if the Tile has been loaded into memory.
 * 
 * @return If the Tile is currently loaded into memory.
 */
    public boolean isLoaded()
    {
        return this._isLoaded;
    }

    /**
     * Marks the tile as not loaded
     */
    public void clear()
    {
        this._isLoaded = false;
    }

    /**
     * blocks tile from rendering
     */
    public void block()
    {
        this._drawingBlocked = true;
    }

    /**
     * unlock lets tile render
     */
    public void unblock()
    {
        this._drawingBlocked = false;
    }

    /** 
     * Ignores the event.
     * @param e {@link Event}
     * @return representing status of event
     */
    public boolean actionPerformed(Event e) {
        // Always false, so the event is never reported as handled.
        return false;
    }

/**
* Marks the tile as visible.
*/
    public void show()
    {
        this._visibility = true;
    }

/**
* Implements the hiding of the tile, just a visibility flag update.
*/

    public void hide()
    {
        this._visibility = false;
    }
    
/**
 * Returns the Resolution of the Tile.
 */
    public double getResolution()
    {
    	return this._resolution;
    }
    
/**
 * Sets the Resolution of the Tile, for creation purposes.
 */
    public void setResolution(double value)
    {
        this._resolution = value;
    }
    
    
    /**
     * Sets the Tile's Position on the Composition
     */
        public void setPosition(int col, int row)
        {
            // Arguments come column first, then row.
            this.rowIndex = row;
            this.colIndex = col;
        }


    /**
     * Gets the Tile's Row Index
     */
        public int getRowIndex()
        {
            return this.rowIndex;
        }
        /**
         * Gets the Tile's Column Index
         */
            public int getColIndex()
            {
                return this.colIndex;
            }

    /**
     * Sets the Row Index of the Tile
     */
        public void setRowIndex(int index)
        {
            this.rowIndex = index;
        }
    /**
     * Sets the Column Index of the Tile
     */
        public void setColIndex(int index)
        {
            this.colIndex = index;
        }


/**
 * Destroys the events manager and releases
 * the references held by the Tile.
 * 
 */
public void destroyTile(){
	if(this._events != null)
	{
		this._events.destroy();
	}
	this._events = null;
	// The tile must not be used afterwards, because getX() and getY() read the now-null pixel.
	this._pixel = null;
	this._extent = null;
	this._layer = null;
}
    
}
