package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.requesterthread.HTTPRequesterThread;
import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

/**
 * This Tile implements the WMS Tile interface.
 * 
 * 
 */
public class WMSTile extends Tile {
	
	/**
	 * Registered on the map's "timeout" event only when the layer shows a default tile on loading
	 * failure. destroyTile unregisters it under the same conditions.
	 */
	private ActionListener _listener = null;

	protected GraphicObject _graphicObject = null;

	protected String _lastRequest = null;

	private RequesterThread _thread;

	protected boolean _isDefaultTileImageLoaded = false;

	/**
	 * Creates a new WMSTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public WMSTile(int width, int height, Pixel pixel, WMS layer) {
		super(width, height, pixel, layer);
		init();
	}

	/**
	 * Creates a new WMSTile with width and height
	 * 
	 * @param width
	 * @param height
	 */
	public WMSTile(int width, int height, WMS layer) {
		super(width, height, layer);
		init();
	}

	/**
	 * Create a new WMSTile with specified layer
	 * 
	 * @param layer
	 */
	public WMSTile(Layer layer) {
		super((WMS) layer);
		init();
	}

	/**
	 * Creates a new WMSTile at specified pixel and layer
	 * 
	 * @param pixel
	 *            The position where the WMSTile will be placed
	 * @param layer
	 *            The Layer where the WMSTile belongs
	 */
	public WMSTile(Pixel pixel, WMS layer) {
		super(pixel, layer);
		init();
	}

	private void init()
	{
		if (getLayer()!=null)
			if (getLayer().getMap()!=null)
				if (getLayer().getShowDefaultTileOnLoadingFail()){
					_listener = new ActionListener(){
						public boolean actionPerformed(Event e) {
							// A timeout only affects a request thread that is still alive and not
							// done. In that case the default image is set without tile events, the
							// request is stopped, and the map gets both error events.
							if (e.getType().compareTo("timeout")==0){
								if (_thread!=null)
									if (_thread.isAlive())
										if (!_thread.isDone()){
											if (((WMS) _layer).getDefaultTileImage() != null) {
												_isDefaultTileImageLoaded = true;
												setGraphicObject(((WMS) _layer).getDefaultTileImage(),false);
											}
											stopRequest();
											if (_layer != null && _layer.getMap() != null){
												_layer.getMap().getEvents().trigger(new Event("tilerequestederror"));
												_layer.getMap().getEvents().trigger(new Event("tileloadingerror"));
											}
										}
							}
							return false;
						}
						
					};
					getLayer().getMap().getEvents().register(_listener, "timeout");
				}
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
	 * Gets the GraphicObject of the WMSTile
	 * 
	 * @return graphicObject The GraphicObject
	 */
	public GraphicObject getGraphicObject() {
		return _graphicObject;
	}

	/**
	 * Sets the GraphicObject of a WMSTile
	 * 
	 * @param img
	 *            The Bitmap form wich the GraphicObject will be created
	 */
	public void setGraphicObject(Bitmap img) {
		setGraphicObject(img, true);
	}

	/**
	 * Sets the Bitmap of a GraphicOjbect
	 * 
	 * @param img
	 *            The Bitmap form wich the GraphicObject will be created
	 * @param throwEvent
	 *            True if should trigger tileloaded event False if not
	 */
	public void setGraphicObject(Bitmap img, boolean throwEvent) {
		if (img != null) {
			if (_graphicObject != null) {
				// The flag is true only for requested images, never for the layer's default image.
				// The same rule governs the clear calls below and the recycle in update.
				_graphicObject.setBitmap(img, !_isDefaultTileImageLoaded);
				if (_pixel != null) {
					_graphicObject.setPixel(_pixel);
				}
			} else {
				_graphicObject = new GraphicObject(img, _pixel.getX(), _pixel.getY());
			}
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
				_graphicObject.clear(_isDefaultTileImageLoaded ? false : true);
				_graphicObject = null;
			}

		}
	}

	/**
	 * @return The specified request with the appropiate parameters
	 */
	public String getRequest() {
		return ((WMS) getLayer()).getRequest(getWidth(), getHeight(),
				getExtent());
	}

	/**
	 * Method to update the status and costumize variables
	 */
	public void update() {
		// Any previous request is stopped first, so an older thread's result is not acted on after
		// the new request starts.
		stopRequest();
		super.update();
		// Only visible tiles that are not yet loaded issue a request.
		if ((getLayer().getVisibility()) && (!_isLoaded)) {
			_lastRequest = getRequest();
			if (_layer.getType().compareTo("WMS") == 0) {
				if (((WMS) _layer).getClearOnRefresh())
					clear();
			} else if (_layer.getType().compareTo("WMSC") == 0) {
				if (((WMSC) _layer).getClearOnRefresh())
					clear();
			} else {
				clear();
			}
			getLayer().getEvents().trigger(new Event("layerloading", getLayer()));
			// Single-tile layers count a pending request on every update. Tiled layers count one
			// only when the layer is not already marked as loading tiles.
			if (getLayer().getType().contains("WMS") && 
					(((WMS)getLayer()).isSingleTile() || !((WMS)getLayer()).isLoadingTiles())){
				((WMS)getLayer()).setLoadingTiles(true);
				getLayer().getMap().addPendingLayerRequests();
			}
			// TODO Don't clear graphic object util is loaded or is default
			// image
			setGraphicObject((Bitmap) null);

			// The previous thread's bitmap is recycled unless it was the default image.
			if (_thread != null)
				if (_thread.getImg() != null) {
					if (!_isDefaultTileImageLoaded)
						_thread.getImg().recycle();
				}

			// Layers that are not WMSC always use requester type 0, the plain HTTP requester.
			int requestType = 0;

			if (_layer instanceof WMSC) {
				requestType = ((WMSC) _layer).getRequesterType();
			}
			final boolean debugModeOn = (getLayer() != null)
					&& (getLayer().getMap() != null) ? getLayer().getMap()
					.isDebugModeOn() : false;

			// 0: plain HTTP requester; 1, 2, 4: tile provider requesters;
			// any other type starts no request
			switch (requestType) {
			case 1:
			case 2:
			case 4:
				_thread = new TileProviderRequesterThread(_lastRequest,
						requestType, debugModeOn);
				_thread.registerEvent(this, "loadingerror");
				_thread.registerEvent(this, "loadingsuccess");
				// Daemon request threads do not keep the process alive on exit.
				_thread.setDaemon(true);
				_thread.start();
				break;
			case 0:
				_thread = new HTTPRequesterThread(_lastRequest, debugModeOn);
				_thread.registerEvent(this, "loadingerror");
				_thread.registerEvent(this, "loadingsuccess");
				_thread.setDaemon(true);
				_thread.start();
				break;
			default:
				break;
			}
 		}
	}

	public void stopRequest() {
		if (_thread != null) {
			_thread.cancelExecution();
			_thread.ignoreResponse();
		}
	}
	
	/**
	 * Method to clean the WMSTile
	 */
	public void clear() {
		super.clear();
		stopRequest();
		if ((_graphicObject != null) && (_graphicObject.getGraphic() != null))
			_graphicObject.clear(_isDefaultTileImageLoaded ? false : true);
	}

	/**
	 * Method triggered when an event occurs and this is listening
	 * 
	 * @param e
	 *            The Event object with all the information
	 */
	public boolean actionPerformed(Event e) {
		if (e.getType().compareTo("loadingerror") == 0)
			_onLoadingError(e);
		else if (e.getType().compareTo("loadingsuccess") == 0)
			_onLoadingSuccess(e);
		return false;
	}

	protected void _onLoadingSuccess(Event e) {
		// A success without an image falls back to the layer's default image if there is one. The
		// map receives "tileloaded" in every case.
		if (((RequesterThread) e.getObject()).getImg() != null) {
			_isDefaultTileImageLoaded = false;
			setGraphicObject(((RequesterThread) e.getObject()).getImg());
		} else if (((WMS) _layer).getDefaultTileImage() != null) {
			_isDefaultTileImageLoaded = true;
			setGraphicObject(((WMS) _layer).getDefaultTileImage());
		}
		if (_layer != null && _layer.getMap()!=null)
			_layer.getMap().getEvents().trigger(
					new Event("tileloaded"));
	}

	protected void _onLoadingError(Event e) {
		// A loading error is forwarded to the layer only when it belongs to the latest request.
		// The default image is still applied for stale errors.
		if ((_lastRequest != null)
			&& (_lastRequest.compareTo((String) e.getObject()) == 0)){
				_layer.getEvents().trigger(new Event("loadingerror", this));
			if (_layer != null && _layer.getMap()!=null)
				_layer.getMap().getEvents().trigger(
						new Event("tileloadingerror"));
		}
		// The default image is set without tile events. The map's "tileloaded" event below carries
		// no tile.
		if (((WMS) _layer).getDefaultTileImage() != null) {
			_isDefaultTileImageLoaded = true;
			// TODO Don't clear graphic used by WMSImageTile
			setGraphicObject(((WMS) _layer).getDefaultTileImage(), false);
			if (_layer != null && _layer.getMap()!=null)
				_layer.getMap().getEvents().trigger(
						new Event("tileloaded"));
		}
	}

	/**
	 * Method to show the WMSTile
	 */
	public void show() {
		super.show();
		if (_graphicObject != null)
			_graphicObject.setVisibility(true);
	}

	/**
	 * Method to hide the WMSTile
	 */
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
				// If scaling fails, the original GraphicObject is kept. OutOfMemoryError is an
				// Error, not an Exception, so it needs its own catch.
				Bitmap bitmap = Bitmap.createScaledBitmap(_graphicObject
						.getGraphic(), width, height, false);
				_graphicObject.clear(!_isDefaultTileImageLoaded ? true : false);
				_graphicObject = new GraphicObject(bitmap);
				if (_pixel != null)
					_graphicObject.setPixel(_pixel);
			} catch (OutOfMemoryError e) {
				Log.e("[WMSTile]", "Error setting new tile size");
			} catch (Exception e) {
				Log.e("[WMSTile]", "Error setting new tile size");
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
			// The image is drawn at _dispX/_dispY. dx and dy reach only the base draw.
			img.draw(c, _dispX, _dispY);
		}
		
	}	
	
	@Override
	public void destroyTile() {
		super.destroyTile();
		
		if (getGraphicObject()!=null)
		{
			getGraphicObject().clear();
		}
		
		// These checks must match the ones in init, so the listener is unregistered only if it was
		// registered.
		if (getLayer()!=null)
			if (getLayer().getMap()!=null)
				if (getLayer().getShowDefaultTileOnLoadingFail())
					getLayer().getMap().getEvents().unregister(_listener, "timeout");
		
	}
	

}
