/*
 * Adapts android.app.AlertDialog.Builder to AbstractAlertDialog. init must run first, because
 * every other method uses builder, which is null until then. Each show creates a new dialog from
 * the builder's current settings, so repeated calls show separate dialogs with the same content.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public class AlertDialog extends AbstractAlertDialog {
	
	android.app.AlertDialog.Builder builder;
	
	public void init (Activity activity) {
		builder = new android.app.AlertDialog.Builder(activity);
	}

	public void setTitle(String title) {
		builder.setTitle(title);
	}

	public void setMessage(CharSequence message) {
		builder.setMessage(message);
	}

	public void setNegativeButton(CharSequence negativeButtonLabel, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(negativeButtonLabel, listener);
	}

	public void setPositiveButton(CharSequence positiveButtonLabel, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(positiveButtonLabel, listener);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		// Registering a cancel listener also makes the dialog cancelable, so dismissing it with
		// back reaches the listener.
		builder.setCancelable(true);
		builder.setOnCancelListener(cancelListener);
	}

	public void show() {
		android.app.AlertDialog dlg = builder.create();
		dlg.show();
	}

}
