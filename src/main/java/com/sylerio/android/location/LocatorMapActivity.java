package com.sylerio.android.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Forwards lifecycle calls to the LocatorMap. This class never calls onInit; subclasses call it to
 * attach the map listener and run the first check.
 */
public abstract class LocatorMapActivity extends FragmentActivity {

	/** The location enabled flag. */
	boolean mLocationEnabled = true;

	/** The locator map. */
	LocatorMap mLocatorMap;

	/**
	 * Builds and returns the locator map.
	 * 
	 * @return the locator map
	 */
	public abstract LocatorMap getLocatorMap();

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once here. Returning null turns off all forwarding.
		mLocatorMap = getLocatorMap();

		if (mLocatorMap != null) {
			mLocatorMap.onCreate(savedInstanceState);
		}
	}

	/**
	 * On init.
	 */
	protected void onInit() {
		if (mLocatorMap != null) {
			mLocatorMap.onInit();
		}
	};

	/**
	 * On activity result.
	 * 
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mLocatorMap != null) {
			mLocatorMap.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * On start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// With mLocationEnabled false, updates are not started, but onStop still forwards.
		if (mLocatorMap != null && mLocationEnabled) {
			mLocatorMap.onStart();
		}
	}

	/**
	 * On stop.
	 */
	@Override
	protected void onStop() {

		// Updates are removed before the activity finishes stopping.
		if (mLocatorMap != null) {
			mLocatorMap.onStop();
		}
		super.onStop();
	}

}
