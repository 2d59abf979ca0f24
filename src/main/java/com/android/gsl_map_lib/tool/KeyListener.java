/*
 * Activates the tool's controls when a key with the configured code is released. onKey returns
 * false, so the key event is not reported as consumed.
 */
package com.android.gsl_map_lib.tool;

import android.view.KeyEvent;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Tool;

public class KeyListener extends Tool {
	private int _keycode;

	public KeyListener(int keycode) {
		this._keycode = keycode;
	}

	public KeyListener(int keycode, Control control) {
		super(control);
		this._keycode = keycode;
	}

	public boolean onKey(int keycode, KeyEvent keyevent) {
		// Key-down events are ignored, so one press activates the controls once.
		if (keyevent.getAction() == KeyEvent.ACTION_UP && this._keycode == keycode) {
			this.activateControls();
		}

		return false;
	}

	/**
	 * Method which destroy the current tool
	 */
	@Override public void destroy() {
		super.destroy();
	}
}
