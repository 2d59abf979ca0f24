package com.android.gsl_map_lib.control;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.dialog.LoadingDialog;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import java.util.ArrayList;

/**
 * The class represents the control for displaying a loading indicator while
 * the map's layers are loading. When a custom icon is used, its position is
 * calculated so that it is centered in the map.
 * 
 * The LoadingMap constructor can use Android loading dialogs or an icon given
 * by the developer. In the latter case, the developer must provide the
 * ArrayList of images used by the AnimatedGraphicObject that displays the
 * icon.
 * 
 * By default, LoadingMap uses a LoadingDialog and the default loading message
 * "Loading. Please wait...". When LoadingMap(String message) is used, the
 * passed message is used as loading dialog message.
 * 
 * LoadingMap control displays the indicator when a layer starts loading and
 * hides it when the layer completes, also in case of error or timeout.
 */
public class LoadingMap extends Control implements ActionListener {

	/**
	 * This is a flag, which indicates if the control should use the default
	 * Android Loading (true) or the custom icon (false)
	 */
	private boolean _useAndroidLoading;

	/**
	 * Type of Android loading: 0 uses a ProgressDialog, 1 uses a LoadingDialog
	 */
	private int _androidLoadingType = 1;

	private ProgressDialog _androidProgressDialog;

	private LoadingDialog _androidLoadingDialog;

	/**
	 * field indicates if a layer load should pull loadingcontrol off (true) or
	 * should wait for all back layers loaded (false)
	 */
	private boolean _hideOnFirstLoad = true;

	/**
	 * If set to true, the loading screen becomes visible only when the map
	 * is in a loading state.
	 * If set to false, the loading screen becomes visible every time a layer
	 * starts loading.
	 * 
	 * Default: true
	 */
	private boolean _showOnLoadOnly = true;

	private String _loadingMessage = "Loading. Please wait...";

	/**
	 * This icon is active if the developer doesn't wants to use the Android
	 * loading icon
	 */
	private GraphicObject _loadingIcon;
	/**
	 * This field is used for the creation of animated image to be set up in the
	 * loadingIcon
	 */
	private ArrayList<Bitmap> _loadingBitmapList;

	/**
	 * Default constructor: initialises the array to null and sets the property
	 * _useAndroidLoading to true, so that the LoadingDialog is used
	 */
	public LoadingMap() {
		_useAndroidLoading = true;
		_androidLoadingType = 1;
		_loadingBitmapList = null;
	}

	/**
	 * Allows to choose the type of Android loading.
	 * 
	 * @param androidLoadingType 0 for a ProgressDialog; any other value
	 *        selects the LoadingDialog.
	 */
	public LoadingMap(int androidLoadingType) {
		_useAndroidLoading = true;
		// Any value other than 0 is stored as 1.
		if (androidLoadingType == 0) {
			_androidLoadingType = 0;
		} else {
			_androidLoadingType = 1;
		}
		_loadingBitmapList = null;
	}

	/**
	 * Constructor that uses a custom message instead of the 'Loading. Please
	 * wait...' message.
	 * 
	 * @param message The string message that will be displayed in the loading
	 *        dialog
	 */
	public LoadingMap(String message) {
		_useAndroidLoading = true;
		_loadingBitmapList = null;
		// _androidLoadingType keeps its field default of 1, so a LoadingDialog is used.
		// Concatenating with an empty string turns a null message into the text "null".
		_loadingMessage = "" + message;
	}

	public LoadingMap(String message, int androidLoadingType) {
		_useAndroidLoading = true;
		if (androidLoadingType == 0) {
			_androidLoadingType = 0;
		} else {
			_androidLoadingType = 1;
		}
		_loadingBitmapList = null;
		_loadingMessage = "" + message;
	}

	/**
	 * This builder method allows the developer to customize the loading icon:
	 * initialises the array with the sent images and sets the property
	 * _useAndroidLoading to false
	 */
	public LoadingMap(ArrayList<Bitmap> imgList) {
		// The list is kept by reference, not copied. A null list is passed on to
		// AnimatedGraphicObject when setMap runs.
		this._loadingBitmapList = imgList;
		_useAndroidLoading = false;
	}

	/**
	 * This method is the 'get' for the array of images used to animate the
	 * loading icon. Use of an imageList with only one element is possible
	 * 
	 * @return The array of images that will be shown in a sequence to create an
	 *         animated icon
	 */
	public ArrayList<Bitmap> getLoadingBitmapList() {
		return _loadingBitmapList;
	}

	/**
	 * Creates the custom loading icon, hidden, and adds it to the map if one
	 * is set
	 */
	private void createLoadingIcon() {
		_loadingIcon = new AnimatedGraphicObject(_loadingBitmapList);
		_loadingIcon.setVisibility(false);
		// Without a map the icon stays unattached; it is added and centred only once a map is
		// present.
		if (getMap() != null)
			this.addIconToMap();
	}

	/**
	 * Registers the control for the map and layer events and prepares the
	 * loading dialog or the custom loading icon
	 */
	public void setMap(Map map) {
		super.setMap(map);
		// Needs a non-null map, because _map is dereferenced right after super.setMap stores it.
		_map.getEvents().register(this, "addlayer");
		_map.getEvents().register(this, "removelayer");
		_map.getEvents().register(this, "resize");
		_map.getEvents().register(this, "timeout");
		// Layers already on the map are registered here, and later ones through the addlayer
		// event. Layers that have not enabled the loading icon control never drive the indicator.
		for (int i = 0, l = _map.getNumLayers(); i < l; i++) {
			Layer layer = _map.getLayer(i);
			if (layer.getActiveLoadingIconControl()) {
				layer.getEvents().register(this, "layerloaded");
				layer.getEvents().register(this, "alltilesloaded");
				layer.getEvents().register(this, "layerloading");
				layer.getEvents().register(this, "loadingerror");
			}
		}
		// The dialogs are built here rather than in a constructor because they need the map's
		// Context. Until setMap has run, showIcon and hideIcon find null dialogs and do nothing.
		if (_useAndroidLoading) {
			if (_androidLoadingType != 0) {
				this._androidLoadingDialog = new LoadingDialog(getMap()
						.getContext());
				this._androidLoadingDialog.setCancelable(true);
				this._androidLoadingDialog.setTitle("");
			} else {
				this._androidProgressDialog = new ProgressDialog(getMap()
						.getContext());
				this._androidProgressDialog.setMessage(_loadingMessage);
				this._androidProgressDialog.setIndeterminate(true);
				this._androidProgressDialog.setCancelable(true);
				this._androidProgressDialog.setTitle("");
			}
		} else
			this.createLoadingIcon();
	}

	/**
	 * Adds the loading icon to the map and centers it
	 */
	private void addIconToMap() {
		_map.addGraphicObject(_loadingIcon);
		centerIconInMap();
	}

	/**
	 * This method sets the icon position with a pixel whose coordinates are
	 * valued in order to center the icon itself, according to the width and
	 * height of the image that represents the inner loading icon
	 */
	protected void centerIconInMap() {
		int iconWidth = 101;
		int iconHeight = 13;
		if (_loadingBitmapList != null && !_loadingBitmapList.isEmpty()) {
			iconWidth = _loadingBitmapList.get(0).getWidth();
			iconHeight = _loadingBitmapList.get(0).getHeight();
		}
		// Worked example with the default 101x13 icon on a 480x800 map: left = (480-101)/2 = 189
		// and bottom = (800-13)/2 - 13 = 393 - 13 = 380. The icon therefore sits one icon height
		// above the exact centre, and integer division drops the half pixel.
		int leftMargin = (_map.getWidth() - iconWidth) / 2;
		int bottomMargin = (_map.getHeight() - iconHeight) / 2 - iconHeight;
		this._loadingIcon.setPixel(new Pixel(leftMargin, bottomMargin));
	}

	/**
	 * This method is an internal service method to show the loading icon
	 */
	protected void showIcon() {

		if (_useAndroidLoading) {
			if (_androidLoadingType != 0) {
				if (this._androidLoadingDialog != null
						&& !this._androidLoadingDialog.isShowing()) {
					// LoadingDialog.show returns a new dialog, which replaces the one built in
					// setMap. Storing it is what lets hideIcon dismiss the dialog actually on
					// screen; the setMap instance only makes the null check pass.
					this._androidLoadingDialog = LoadingDialog.show(getMap()
							.getContext(), "", this._loadingMessage, true,
							true, null);
				}
			} else {
				if (this._androidProgressDialog != null
						&& !this._androidProgressDialog.isShowing()) {
					this._androidProgressDialog.show();
				}
			}

		} else if (_loadingIcon != null) {
			this._loadingIcon.setVisibility(true);
		}
	}

	/**
	 * This method is an internal service method to hide the loading icon
	 */
	protected void hideIcon() {

		if (_useAndroidLoading) {
			if (_androidLoadingType != 0) {
				if (this._androidLoadingDialog != null
						&& this._androidLoadingDialog.isShowing()) {
					this._androidLoadingDialog.dismiss();
				}
			} else {
				if (this._androidProgressDialog != null
						&& this._androidProgressDialog.isShowing()) {
					this._androidProgressDialog.dismiss();
				}
			}

		} else if (_loadingIcon != null) {
			this._loadingIcon.setVisibility(false);
		}
	}

	/**
	 * This method implements the execution point of the actions, in agreement
	 * with the ActionListener interface.
	 * 
	 * It handles the following types of event:
	 * <ul>
	 * <li>addlayer - registers the control for the loading events of the added layer</li>
	 * <li>layerloading - shows the loading icon when a layer starts loading,
	 * depending on the parameter <code>_showOnLoadOnly</code></li>
	 * <li>layerloaded - hides the loading icon if <code>_hideOnFirstLoad</code> is set</li>
	 * <li>resize - centers the custom loading icon if the map is resized</li>
	 * <li>alltilesloaded - hides the loading icon if <code>_hideOnFirstLoad</code> is not set</li>
	 * <li>loadingerror, timeout - hide the loading icon</li>
	 * </ul>
	 * 
	 * @param e
	 *            An Event instance
	 * @return always false, so the event propagation is not blocked
	 */
	public boolean actionPerformed(Event e) {
		if (e != null) {
			if (e.getType().equals("addlayer")) {
				if (e.getObject() != null && e.getObject() instanceof Layer) {
					// Layers added after setMap get the same opt-in check as those registered in
					// setMap.
					if (((Layer) e.getObject()).getActiveLoadingIconControl()) {
						((Layer) e.getObject()).getEvents().register(this,
								"layerloaded");
						((Layer) e.getObject()).getEvents().register(this,
								"layerloading");
						((Layer) e.getObject()).getEvents().register(this,
								"alltilesloaded");
						((Layer) e.getObject()).getEvents().register(this,
								"loadingerror");
					}
				}
			} else if (e.getType().equals("layerloading")) {
				// With _showOnLoadOnly set, a layer starting to load shows the indicator only
				// while the map reports a loading state. Otherwise every layerloading event shows
				// it.
				if (!_showOnLoadOnly || getMap().isMapLoading()) {
					this.showIcon();
				}
			} else if (e.getType().equals("resize")) {
				// Only the custom icon has a map position, so Android dialogs are never
				// re-centred.
				if (!_useAndroidLoading) {
					this.centerIconInMap();
				}
			} else if (e.getType().equals("loadingerror")
					|| e.getType().equals("timeout")
					|| (!_hideOnFirstLoad && e.getType().equals(
							"alltilesloaded"))
					|| (_hideOnFirstLoad && e.getType().equals("layerloaded"))) {

				// Errors and timeouts always hide the indicator. Of the two success events only
				// one hides it: layerloaded when _hideOnFirstLoad is set, alltilesloaded when it
				// is not. The other is ignored.
				this.hideIcon();

			}
		}
		return false;
	}
}
