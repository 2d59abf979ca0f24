package com.android.gsl_map_lib.tool;

import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * Class which represent a button
 *
 */
public class Button extends GraphicTool implements ActionListener {
	/**
	 * Each image resource stays null until its setter runs.
	 */
	protected Integer _stableImageResource = null;
	protected Integer _selectedImageResource = null;
	protected Integer _disabledImageResource = null;
	protected boolean _selected = false;
	protected boolean _deactivateOnTabChange = false;

	/**
	 * Button constructor Create a button
	 */
	public Button() {

	}

	/**
	 * The stable image goes to the superclass first, then each state image is recorded. If the
	 * control is already active, the selected setter runs last, so its image is the one shown.
	 */
	public Button(int stable, int selected) {
		super(stable);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
	}

	public Button(int stable, int selected, int disabled) {
		super(stable);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
		this.setDisabledImageResource(disabled);
	}

	public Button(int stable, int selected, int disabled, RelativeLayout.LayoutParams params) {
		super(stable, params);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
		this.setDisabledImageResource(disabled);
	}

	public Button(int stable, int selected, int disabled, Control control) {
		super(stable, control);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
		this.setDisabledImageResource(disabled);
	}

	public Button(int stable, int selected, int disabled, Control control, RelativeLayout.LayoutParams params) {
		super(stable, control, params);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
		this.setDisabledImageResource(disabled);
	}

	public Button(int stable, int selected, RelativeLayout.LayoutParams params) {
		super(stable, params);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
	}

	public Button(int stable, int selected, Control control) {
		super(stable, control);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
	}

	public Button(int stable, int selected, Control control, RelativeLayout.LayoutParams params) {
		super(stable, control, params);
		this.setStableImageResource(stable);
		this.setSelectedImageResource(selected);
	}

	public Button(Control control) {
		super(control);
	}

	/**
	 * Set the image to put when the button is in the stable state
	 *
	 * @param resource
	 */
	public void setStableImageResource(int resource) {
		this._stableImageResource = resource;

		if (!this.isControlActivated()) {
			this.setResource(resource);
		}
	}

	/**
	 * Set image to put when the button is in the selected state
	 *
	 * @param resource
	 */
	public void setSelectedImageResource(int resource) {
		this._selectedImageResource = resource;

		if (this.isControlActivated()) {
			this.setResource(resource);
		}
	}

	/**
	 * Set image to put when the button is in the disabled state
	 *
	 * @param resource
	 */
	public void setDisabledImageResource(int resource) {
		this._disabledImageResource = resource;

		// The disabled image is shown at once only while the tool is not active.
		if (!this._active) {
			this.setResource(resource);
		}
	}

	/**
	 * Put selected image when the button is activated
	 */
	@Override
	public void onControlActivate() {
		// _selected follows the image choice and is set after the image is swapped.
		if (this._selectedImageResource != null) {
			this.setResource(this._selectedImageResource);
		}
		this._selected = true;
	}

	/**
	 * Put normal image when the button is deactivated
	 */
	@Override
	public void onControlDeactivate() {
		if (this._stableImageResource != null) {
			this.setResource(this._stableImageResource);
		}
		this._selected = false;
	}

	/**
	 * The button is deactivated when its tab gets unselected.
	 */
	@Override
	public boolean actionPerformed(Event event) {
		// Event types are matched by exact string, and any other type is ignored.
		if (event.getType().compareTo("tabselected") == 0) {
			// Nothing to do when the tab is selected
		} else if (event.getType().compareTo("tabunselected") == 0) {
			// Only an active control is deactivated, so unselecting a tab with an idle button does
			// nothing.
			if (this.isControlActivated()) {
				this.deactivateControls();
			}
		}

		// Always returns false, whatever the event type.
		return false;
	}
}
