// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability
// (passed to LocationCallback when a provider is switched on or off).
package com.google.android.gms.location;

public final class LocationAvailability {

	LocationAvailability() {
	}
}
