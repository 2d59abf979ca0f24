/*
 * Wraps a drawable resource id for a tool that is shown as an ImageView in the map container, and
 * marks the tool as graphic. Each constructor gives the tool a pseudo-random id, then optionally
 * stores layout params, applies a starting image and adds a control. setResource always remembers
 * the id but pushes it to the ImageView only when _image is already set. destroy runs the base
 * teardown first and then detaches the ImageView from its parent.
 */
package com.android.gsl_map_lib.tool;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Tool;

/**
 * Class which represent a generic graphic tool. A graphic tool is added/removed
 * to/from the mapcontainer
 *
 */
public class GraphicTool extends Tool {
	private int _imageId;
	/**
	 * Stays -1 until a resource is set, so getResource returns -1 for a tool built without an
	 * image.
	 */
	private int _imageResource = -1;
	private RelativeLayout.LayoutParams _layoutParams;
	protected ImageView _image;

	public GraphicTool() {
		this._isGraphic = true;
		this._generateRandomId();
	}

	public GraphicTool(int stable) {
		this._isGraphic = true;
		this._generateRandomId();
		this.setResource(stable);
	}

	public GraphicTool(int stable, RelativeLayout.LayoutParams params) {
		this._isGraphic = true;
		this._generateRandomId();
		this._layoutParams = params;
		this.setResource(stable);
	}

	public GraphicTool(int stable, Control control) {
		this._isGraphic = true;
		this._generateRandomId();
		this.setResource(stable);
		this.addControl(control);
	}

	public GraphicTool(int stable, Control control, RelativeLayout.LayoutParams params) {
		this._isGraphic = true;
		this._generateRandomId();
		this._layoutParams = params;
		this.setResource(stable);
		this.addControl(control);
	}

	public GraphicTool(Control control) {
		this._isGraphic = true;
		this._generateRandomId();
		this.addControl(control);
	}

	/**
	 * Return the unique id of the current graphic tool
	 *
	 * @return int
	 */
	public int getId() {
		return this._imageId;
	}

	private void _generateRandomId() {
		// Math.random() is in [0, 1), so the id falls in 0 to 9,999,999; for example 0.12345678
		// gives 1234567.
		this._imageId = (int) (Math.random() * 10000000);
	}

	public RelativeLayout.LayoutParams getParams() {
		return this._layoutParams;
	}

	public int getResource() {
		return this._imageResource;
	}

	public void setResource(int resource) {
		this._imageResource = resource;

		if (this._image != null) {
			this._reloadImage();
		}
	}

	public ImageView getImageView() {
		return this._image;
	}

	private void _reloadImage() {
		this._image.setImageResource(this._imageResource);
	}

	/**
	 * Method which destroy the current graphic tool
	 */
	@Override public void destroy() {
		super.destroy();

		// The parent is read before the check; a view with no parent is left as it is.
		ViewGroup container = (ViewGroup) this._image.getParent();

		if (this._image.getParent() != null) {
			container.removeView(this._image);
		}
	}

	public boolean getVisibility() {
		// Only VISIBLE counts, so INVISIBLE and GONE both return false.
		return this._image.getVisibility() == android.view.View.VISIBLE;
	}
}
