/*
 * Places one non-selectable map feature on a layer named "userLocation" to mark the user's
 * position, and supplies the icon for it. The constructors call init, which gets the map through
 * the facade's map facade, reuses or creates that layer, sets the optional style handler, then
 * creates the feature, stores the icon id and position, and adds the feature. If the facade, map
 * facade or map is null, no layer or feature is made, so the instance stays disabled. Position
 * updates and reads only take effect while the feature is visible.
 */
package es.valnerix.mapajovenes.mapviewer;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.mapajovenes.activity.BaseMapActivity;

public class UserLocation {

	protected BaseMapActivity mMain;

	protected Facade mFacade;

	protected Map mMap;

	/**
	 * Boxed so that null means no id has been stored yet, which setResourceId treats as a change.
	 */
	protected Integer mResourceId;

	protected String mResourcePosition;

	// layer with the user location
	protected Vector vectorLayer;

	protected Feature feature;

	/**
	 * Drops the references without removing the feature from the layer; afterwards isEnabled is
	 * false, so setEnabled and onLocationChanged do nothing and getLocation returns null.
	 */
	public void destroy() {

		this.vectorLayer = null;
		this.feature = null;
		this.mMain = null;
		this.mFacade = null;

		this.mResourceId = null;

	}

	protected Facade.IconFactory mIconFactory;

	/**
	 * Built once and cached. The factory reads mResourceId and mResourcePosition on each call, so
	 * later setter calls change what it returns, and it ignores the category and mouse-over
	 * arguments.
	 */
	public Facade.IconFactory getIconFactory() {

		if (mIconFactory == null) {
			mIconFactory = new Facade.IconFactory() {

				@Override
				public int getIcon(final String category, boolean mouseOver) {

					return mResourceId;
				}

				@Override
				public String getIconPosition(String category, boolean mouseOver) {

					return mResourcePosition;
				}

			};
		}

		return mIconFactory;
	}

	public UserLocation(BaseMapActivity mainActivity, Facade facade,
			int resourceId, String resourcePosition, final Vector.StyleHandler styleHandler) {

		init(mainActivity, facade, resourceId, resourcePosition, styleHandler);
	}

	public UserLocation(final BaseMapActivity mainActivity,
			final Facade facade, final int resourceId, final Vector.StyleHandler styleHandler) {

		// Same as the other constructor, with the icon position fixed to "TOP".
		init(mainActivity, facade, resourceId, "TOP", styleHandler);
	}

	protected void init(final BaseMapActivity mainActivity,
			final Facade facade, final int resourceId,
			final String resourcePosition, final Vector.StyleHandler styleHandler) {

		this.mMain = mainActivity;

		this.mFacade = facade;

		if (this.mFacade != null) {

			com.android.gsl_map_lib.Facade mapFacade = this.mFacade
					.getMapFacade();

			if (mapFacade != null) {

				// get the map
				this.mMap = mapFacade.getMap();

				if (this.mMap != null) {

					// get UserLocation layer or create a new one
					Layer layer = this.mMap.getLayerByName("userLocation");
					if (layer != null) {
						// A layer already registered under this name must be a Vector, or this
						// cast throws ClassCastException.
						this.vectorLayer = (Vector) layer;
					} else {
						this.vectorLayer = new Vector("userLocation");
						this.mMap.addLayer(this.vectorLayer);
					}

					// With a null handler, the layer keeps whatever style handler it already had.
					if (styleHandler != null) {
						this.vectorLayer.setStyleHandler(styleHandler);
					}

					// create the feature and add it to the layer
					this.feature = new Feature(null);
					this.feature.setSelectable(false);
					setResourceId(resourceId);

					setResourcePosition(resourcePosition);
					this.vectorLayer.addFeature(feature);

				}

			}
		}

	}

	public void setResourceId(final int resourceId) {
		// A null current id counts as different, so the first call always stores the value.
		if (this.mResourceId == null || this.mResourceId.intValue() != resourceId) {
			this.mResourceId = resourceId;
		}
	}

	public void setResourcePosition(final String resourcePosition) {
		if (this.mResourcePosition == null
				|| !this.mResourcePosition.equals(resourcePosition)) {
			this.mResourcePosition = resourcePosition;
		}
	}

	public void setEnabled(final boolean enable) {
		if (this.feature != null) {
			this.feature.setVisibility(enable);
		}
	}

	public boolean isEnabled() {
		return this.feature != null && this.feature.getVisibility();
	}

	public void onLocationChanged(double lon, double lat) {

		// Updates are dropped while the feature is hidden, so on re-enabling, the marker stays at
		// its last point until the next update arrives.
		if (isEnabled()) {
			feature.setGeometry(new Point(lon, lat));
		}
	}

	public Point getLocation() {
		// Returns null when disabled or destroyed; otherwise it returns the geometry last set by
		// onLocationChanged.
		return isEnabled() ? (Point) this.feature.getGeometry() : null;
	}

	public Vector getLayer() {
		return this.vectorLayer;
	}

}
