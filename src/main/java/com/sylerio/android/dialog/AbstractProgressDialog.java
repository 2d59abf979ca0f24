package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * LoadingDialogHandler builds subclasses through their public constructor with no arguments,
 * so each must declare one.
 */
public abstract class AbstractProgressDialog {

	public abstract void init(Activity activity);

	public abstract void setOnCancelListener(DialogInterface.OnCancelListener cancelListener);

	public abstract void setMessage(String message);

	public abstract void show();

	public abstract boolean isShowing();

	/**
	 * When this is false, the handler does not show the dialog, though it may still update the
	 * message.
	 */
	public abstract boolean isDisplayableNow();

	public abstract void dismiss();

}
