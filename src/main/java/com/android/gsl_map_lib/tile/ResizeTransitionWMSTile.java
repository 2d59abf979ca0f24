package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.WMS;

/**
 * This WMSTile implements a Tile with scaling when layer goes to a shallower
 * zoom level. It also screen blank and temporal transparent tiles.
 * 
 * 
 */
public class ResizeTransitionWMSTile extends WMSTile {

	/**
	 * Holds a copy of the last bitmap at the previous resolution. It is shown rescaled while tiles
	 * for the new zoom load.
	 */
	protected WMSTile _backBufferTile = null;

	protected double _lastRatio = 1.0;

	protected boolean _backBufferActive = false;

	/**
	 * Creates a new resize and effect transition WMSTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public ResizeTransitionWMSTile(int width, int height, Pixel pixel,
			WMS layer) {
		super(width, height, pixel, layer);
		// The super constructor has already run init(). These layer events are handled in
		// actionPerformed, which then delegates to WMSTile.
		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		// _beforeUpdate reads _layer.getMap(), so the layer must already belong to a map.
		_beforeUpdate();
	}

	/**
	 * Creates a new resize and effect transition WMSTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public ResizeTransitionWMSTile(int width, int height, WMS layer) {
		super(width, height, layer);
		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		_beforeUpdate();
	}

	/**
	 * Create a new resize and effect transition WMSTile with specified layer
	 * 
	 * @param layer
	 */
	public ResizeTransitionWMSTile(Layer layer) {
		super(layer);
		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		_beforeUpdate();
	}

	/**
	 * Creates a new resize and effect transition WMSTile at specified pixel and
	 * layer
	 * 
	 * @param pixel
	 *            The position where the WMSTile will be placed
	 * @param layer
	 *            The Layer where the WMSTile belongs
	 */
	public ResizeTransitionWMSTile(Pixel pixel, WMS layer) {
		super(pixel, layer);
		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		_beforeUpdate();
	}

	/**
	 * Method triggered when an event occurs and this is listening
	 * 
	 * @param e
	 *            The Event object with all the information
	 */
	public boolean actionPerformed(Event e) {
		// Once every tile has arrived, the back buffer is hidden and deactivated, so load errors
		// may again fall back to the default image.
		if (e.getType().compareTo("alltilesloaded") == 0) {
			if (_backBufferTile != null)
				_backBufferTile.hide();
			_backBufferActive = false;
		} else if (e.getType().compareTo("beforetilematrixload") == 0)
			_beforeUpdate();
		return super.actionPerformed(e);
	}

	@Override
	protected void _onLoadingSuccess(Event e) {
		super._onLoadingSuccess(e);
		if (_backBufferTile != null) {
			if (_extent != null) {
				// The back buffer is reset to the newly loaded extent, size and resolution, and
				// the ratio is reset to 1. The next zoom is then measured from this state.
				_backBufferTile.setExtent(_extent.clone());
			}
			_backBufferTile.setWidth(_tileWidth);
			_backBufferTile.setHeight(_tileHeight);
			_backBufferTile.setResolution(getResolution());
			_lastRatio = 1.0;
		}
	}

	@Override
	protected void _onLoadingError(Event e) {
		if ((_lastRequest != null)
				&& (_lastRequest.compareTo((String) e.getObject()) == 0))
			_layer.getEvents().trigger(new Event("loadingerror", this));
		// While the rescaled back buffer is showing, the default image is not applied, so the old
		// content stays visible.
		if (((WMS) _layer).getDefaultTileImage() != null && !_backBufferActive) {
			_isDefaultTileImageLoaded = true;
			setGraphicObject(((WMS) _layer).getDefaultTileImage());
		}
	}

	protected void _beforeUpdate() {
		if (_backBufferTile == null) {
			_backBufferTile = new WMSTile(_tileWidth, _tileHeight, _pixel,
					(WMS) _layer);
			_backBufferTile.setResolution(_layer.getMap().getResolution());
			if (_extent != null) {
				_backBufferTile.setExtent(_extent.clone());
			}
			if (_graphicObject != null) {
				_backBufferTile.setGraphicObject(_graphicObject.copyBitmap(),
						false);
			}
		} else {
			_backBufferTile.setPixel(_pixel);
		}
		startTransition();
	}

	public void startTransition() {
		if (_backBufferTile != null) {
			double tileResolution = _backBufferTile.getResolution();
			double ratio = 1.0;
			// Old resolution over new resolution. For example, 2.0 / 1.0 = 2 after zooming in, so
			// a 256 px back buffer is drawn at 512 px. A zero or negative back buffer resolution
			// keeps the ratio at 1.
			if (tileResolution > 0)
				ratio = _backBufferTile.getResolution()
						/ _layer.getMap().getResolution();
			// If the scale has not changed, there is nothing to rescale. Single-tile layers keep
			// the back buffer shown, and tiled layers hide it.
			if ((ratio == 1.0) || (ratio == _lastRatio)) {
				if (((WMS) _layer).isSingleTile()) {
					_backBufferTile.show();
				} else {
					_backBufferTile.hide();
				}
			} else if (_layer.getTransitionEffect().compareTo("resize") == 0) {
				Extent tileExtent = _backBufferTile.getExtent();
				Extent mapExtent = _layer.getMap().getExtent();
				if ((tileExtent != null) && (mapExtent != null)) {
					if (mapExtent.contains(tileExtent)
							|| tileExtent.contains(mapExtent)
						    || mapExtent.intersects(tileExtent) ) {
						double width = _backBufferTile.getWidth()
								* ratio;
						double height = _backBufferTile.getHeight() * ratio;
						// Caps the rescaled buffer below 1024 x 1024 pixels. A 256 px tile at
						// ratio 4 gives exactly 1048576 and is not resized.
						if (width * height < 1048576) {
							// Set position of tile
							Coordinates tileCoord = new Coordinates(tileExtent
									.getMinX(), tileExtent.getMaxY());
							Pixel tilePx = _layer.getMap().getPixelFromCoord(
									tileCoord);
							_backBufferTile.setPixel(tilePx);
							_backBufferTile.setHeight((int) height);
							_backBufferTile.setWidth((int) width);
							// WMSTile.setSize also resamples the bitmap to the new size, not just
							// the dimensions.
							_backBufferTile.setSize((int) width, (int) height);
							_backBufferTile.show();
							// The current tile's graphic is cleared so only the rescaled back
							// buffer shows until the new image loads.
							_backBufferActive = true;
							// Tile clear graphic object
							this.clear();
						} else {
							_backBufferActive = false;
						}
					} else {
						_backBufferTile.hide();
					}
				}
			}
			// The ratio is recorded even when no branch acted, so a repeat of the same ratio is
			// treated as unchanged.
			_lastRatio = ratio;
		}
	}

	@Override
	public void setGraphicObject(Bitmap img) {
		super.setGraphicObject(img);
		if ((_graphicObject != null) && (_graphicObject.getGraphic() != null)) {
			if (_backBufferTile != null) {
				// Only this one-argument setter copies the new bitmap into the back buffer. Calls
				// to setGraphicObject(img, false) leave the back buffer untouched.
				_backBufferTile.setGraphicObject(_graphicObject.copyBitmap(),
						false);
			}
		}
	}

	@Override
	public void draw(Canvas c, int dx, int dy) {
		super.draw(c, dx, dy);
		// Draw back buffer
		if ((_backBufferTile != null)
				&& (_backBufferTile.getGraphicObject() != null)
				&& (_backBufferTile.getGraphicObject().getVisibility())) {
			// The back buffer is drawn after this tile's own image, so it paints over it.
			_backBufferTile.draw(c, dx, dy);
		}
	}
}
