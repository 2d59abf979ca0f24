// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest
// (only the members this project calls).
package com.google.android.gms.location;

public class LocationRequest {

	long mInterval;
	long mFastestInterval;
	int mPriority;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}
}
