package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;

/**
 * This Tile displays an straight image.
 * 
 * 
 */
public class ImageTile extends Tile {

	protected GraphicObject _graphicObject = null;

	protected Float scaleX = null;

	protected Float scaleY = null;

	/**
	 * Instantiates an ImageTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public ImageTile(int width, int height, Layer layer) {
		super(width, height, layer);
	}

	/**
	 * Instantiates an ImageTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public ImageTile(int width, int height, Pixel pixel, Layer layer) {
		super(width, height, pixel, layer);
	}

	/**
	 * Instantiate an ImageTile with Layer
	 * 
	 * @param layer
	 */
	public ImageTile(Layer layer) {
		// The layer is cast to WMS, so passing any other Layer type throws ClassCastException.
		super((WMS) layer);
	}

	/**
	 * Instantiates an ImageTile at pixel with Layer
	 * 
	 * @param pixel
	 * @param layer
	 */
	public ImageTile(Pixel pixel, Layer layer) {
		super(pixel, layer);
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#setPixel(com.android.gsl_map_lib.Pixel)
	 */
	@Override
	public void setPixel(Pixel value) {
		super.setPixel(value);
		if (_graphicObject != null) {
			_graphicObject.setPixel(value);
		}
	}

	/**
	 * Gets the GraphicObject of the ImageTile
	 * 
	 * @return graphicObject The GraphicObject
	 */
	public GraphicObject getGraphicObject() {
		return _graphicObject;
	}

	/**
	 * Sets the GraphicObject of a TileImage
	 * 
	 * @param img
	 *            The Bitmap form wich the GraphicObject will be created
	 */
	public void setGraphicObject(Bitmap img) {
		setGraphicObject(img, true);
	}

	/**
	 * Sets the Bitmap of a GraphicObject
	 * 
	 * @param img
	 *            The Bitmap form wich the GraphicObject will be created
	 * @param throwEvent
	 *            True if should trigger tileloaded event False if not
	 */
	public void setGraphicObject(Bitmap img, boolean throwEvent) {
		if (img != null) {
			if (_graphicObject != null) {
				_graphicObject.setBitmap(img, false);
				if (_pixel != null) {
					_graphicObject.setPixel(_pixel);
				}
			} else {
				// This branch reads _pixel directly, so a first bitmap on a tile without a pixel
				// throws NullPointerException. The reuse branch above tolerates a null pixel.
				_graphicObject = new GraphicObject(img, _pixel.getX(), _pixel
						.getY());
			}
			// Scale Factors
			scaleX = (float) getWidth()
					/ _graphicObject.getGraphic().getWidth();
			scaleY = (float) getHeight()
					/ _graphicObject.getGraphic().getHeight();

			// The tile is marked loaded before the events fire, so listeners see it as loaded.
			_isLoaded = true;
			if (throwEvent) {
				getEvents().trigger(new Event("tileloaded", this));
				if ((_layer != null) && (_layer.getMap() != null))
					_layer.getMap().getEvents().trigger(
							new Event("tileloaded", this));
			}
			_graphicObject.setVisibility(_visibility);

		} else {
			if (_graphicObject != null) {
				_graphicObject.clear(false);
				_graphicObject = null;
			}
		}
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#update()
	 */
	@Override
	public void update() {
		super.update();
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#clear()
	 */
	@Override
	public void clear() {
		super.clear();
		if ((_graphicObject != null) && (_graphicObject.getGraphic() != null))
			_graphicObject.clear(false);
	}

	@Override
	public void show() {
		super.show();
		if (_graphicObject != null)
			_graphicObject.setVisibility(true);
	}

	@Override
	public void hide() {
		super.hide();
		if (_graphicObject != null)
			_graphicObject.setVisibility(false);
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#setSize(int, int)
	 */
	@Override
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
		if ((_graphicObject != null) && (_graphicObject.getGraphic() != null)) {
			try {
				// Only the scale factors change here. The bitmap itself is kept and stretched at
				// draw time.
				scaleX = (float) width / _graphicObject.getGraphic().getWidth();
				scaleY = (float) height / _graphicObject.getGraphic().getHeight();
			} catch (Exception e) {
				Log.e("[ImageTile]", "Error setting new tile size");
			}
		}
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#draw(android.graphics.Canvas, int, int)
	 */
	@Override
	public void draw(Canvas c, int dx, int dy) {
		super.draw(c, dx, dy);
		GraphicObject img = getGraphicObject();

		if (img != null) {
			Matrix mtx = new Matrix();
			mtx.reset();

			// Scaling is applied before translating, so the bitmap is scaled about its own origin
			// and only then moved to its pixel. Reversing the order would scale the position too.
			if (scaleX != null && scaleY != null)
				mtx.postScale(scaleX, scaleY);

			mtx.postTranslate(img.getPixel().getX() + dx, img
					.getPixel().getY() + dy);
			
			Paint paintStyle = new Paint();
			paintStyle.setDither(true);
			paintStyle.setAntiAlias(true);
			
			img.draw(c, mtx, paintStyle);
		}
	}

	/**
	 * @see com.android.gsl_map_lib.Tile#draw(android.graphics.Canvas, int,
	 *      int, android.graphics.Matrix)
	 */
	@Override
	public void draw(Canvas c, int dx, int dy, Matrix mtx) {
		super.draw(c, dx, dy);
		GraphicObject img = getGraphicObject();

		if (img != null) {
			Matrix matx = new Matrix();
			matx.reset();

			if (scaleX != null && scaleY != null)
				matx.postScale(scaleX, scaleY);

			// With no matrix or an identity matrix, the dx/dy screen offset is used. Otherwise
			// dx/dy are ignored and the caller's matrix is applied after the tile position.
			if (mtx == null || mtx.isIdentity()) {
				matx.postTranslate(img.getPixel().getX() + dx, img.getPixel().getY() + dy);
			} else {
				matx.postTranslate(img.getPixel().getX(),
						img.getPixel().getY());
				matx.postConcat(mtx);
			}
			img.draw(c, matx);
		}
	}
}
