/*
 * Wraps android.app.ProgressDialog. init builds an indeterminate dialog with an empty title, and
 * every other method relies on the dialog built there. isDisplayableNow returns mVisible, which
 * starts true and is not changed in this class.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public class ProgressDialog extends AbstractProgressDialog {

	android.app.ProgressDialog mProgressDialog;
	boolean mVisible = true;
	
	public void init(Activity activity) {
		mProgressDialog = new android.app.ProgressDialog(activity);
		mProgressDialog.setTitle("");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		mProgressDialog.setOnCancelListener(cancelListener);
	}
	
	public void setMessage(String loadingMessage) {
		mProgressDialog.setMessage(loadingMessage);
	}
 	
    public void show() {
    	mProgressDialog.show();
    }
    
    public boolean isShowing() {
    	return mProgressDialog.isShowing();
    }
    
    public void dismiss() {
    	mProgressDialog.dismiss();
    }
    
    public boolean isDisplayableNow() {
    	return mVisible;
    }
    
}
