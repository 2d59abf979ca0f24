// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (only the members this project calls). There is no Play services app to resolve a failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
