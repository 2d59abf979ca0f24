// Stand-in for Google Play services' com.google.android.gms.location.LocationResult
// (only the members this project calls).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

	private final List<Location> mLocations;

	LocationResult(List<Location> locations) {
		mLocations = locations;
	}

	/** The newest fix of the batch (the last one), or null for an empty batch. */
	public Location getLastLocation() {
		return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
	}
}
