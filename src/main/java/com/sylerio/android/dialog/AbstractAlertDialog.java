/*
 * Declares the alert dialog operations that callers configure before calling show: title, message,
 * negative and positive buttons, and a cancel listener. init supplies the Activity; AlertDialog
 * implements the operations through the platform builder.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class AbstractAlertDialog {

	public abstract void init(Activity activity);

	public abstract void setTitle(String title);

	public abstract void setMessage(CharSequence message);

	public abstract void setNegativeButton(CharSequence negativeButtonLabel, DialogInterface.OnClickListener listener);

	public abstract void setPositiveButton(CharSequence positiveButtonLabel, DialogInterface.OnClickListener listener);

	public abstract void setOnCancelListener(DialogInterface.OnCancelListener cancelListener);

	public abstract void show();

}
