/*
 * Builds a plain Dialog whose content is a horizontal row with a spinning ProgressBar followed by
 * a TextView, laid out in code with no layout resource. The static show method creates one,
 * applies the title, message, indeterminate mode, cancelability and cancel listener, then shows it
 * and returns it so the caller can later dismiss it.
 */
package com.android.gsl_map_lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog showing a spinning progress indicator beside a message, used while the map loads.
 */
public class LoadingDialog extends Dialog {
	private ProgressBar _progress;
	private TextView _message;

	public LoadingDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Converts 16 density-independent pixels to physical pixels so the margin looks alike on
		// any screen; at a density of 2.0 this gives 32 px.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		_progress = new ProgressBar(context);
		_message = new TextView(context);
		// Left padding only, which makes the gap between the spinner and the text.
		_message.setPadding(pad, 0, 0, 0);
		layout.addView(_progress);
		layout.addView(_message);
		setContentView(layout);
	}

	public void setMessage(CharSequence message) {
		_message.setText(message);
	}

	public void setIndeterminate(boolean indeterminate) {
		_progress.setIndeterminate(indeterminate);
	}

	/**
	 * Builds, shows and returns a new loading dialog.
	 */
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
