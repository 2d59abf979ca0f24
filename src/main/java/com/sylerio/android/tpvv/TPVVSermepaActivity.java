/*
 * Hosts TPVVSermepa in a plain Activity. The anonymous subclass forwards progress calls and
 * default key handling to this activity, and onCreate and onKeyDown delegate to the wrapper.
 */
package com.sylerio.android.tpvv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * TPVVSermepaActivity
 * 
 * Base activity for TPV virtual implementation
 * 
 */
public class TPVVSermepaActivity extends Activity {
	TPVVSermepa tpvvSermepa = null;
	
    public TPVVSermepaActivity() {
		super();
		
		// Built in the constructor; the wrapper only stores this reference and does nothing with
		// it until onCreate.
		tpvvSermepa = new TPVVSermepa(this) {
			
			@Override
			protected void setProgressBarVisibility(boolean visible) {
				TPVVSermepaActivity.this.setProgressBarVisibility(visible);
			}
			
			@Override
			protected void setProgressBarIndeterminateVisibility(
					boolean visible) {
				TPVVSermepaActivity.this.setProgressBarIndeterminateVisibility(visible);
			}
			
			@Override
			protected void setProgress(int progress) {
				TPVVSermepaActivity.this.setProgress(progress);
			}
			
			@Override
			protected boolean superOnKeyDown(int keyCode, KeyEvent event) {
				return TPVVSermepaActivity.super.onKeyDown(keyCode, event);
			}
		};
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs after super.onCreate; the wrapper requests window features itself before it sets
    	// the content view.
    	tpvvSermepa.onCreate(savedInstanceState);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return tpvvSermepa.onKeyDown(keyCode, event);
	}
}
