// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
// (only the members this project calls). Without the Play services app there is no fused
// provider: fixes come from Android's LocationManager, GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final Map<LocationCallback, android.location.LocationListener> mListeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known fix of the providers (null when none); SecurityException without permission. */
	public Task<Location> getLastLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return new Task<Location>(best, null);
	}

	/**
	 * In this stub only the request's interval reaches LocationManager, with a minimum distance of
	 * 0, and fixes come from the GPS and network providers. The Play services client fuses its
	 * sources and also honours the request's priority.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback,
			Looper looper) {
		removeLocationUpdates(callback);
		if (looper == null) {
			looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		}
		android.location.LocationListener listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
			}

			@Override
			public void onProviderEnabled(String provider) {
				// Enabling or disabling a provider reports an argument-less LocationAvailability
				// here, whatever the providers' state.
				callback.onLocationAvailability(new LocationAvailability());
			}

			@Override
			public void onProviderDisabled(String provider) {
				callback.onLocationAvailability(new LocationAvailability());
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		mListeners.put(callback, listener);
		for (String provider : PROVIDERS) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				mLocationManager.requestLocationUpdates(provider, request.mInterval, 0, listener,
						looper);
			}
		}
	}

	public void removeLocationUpdates(LocationCallback callback) {
		android.location.LocationListener listener = mListeners.remove(callback);
		if (listener != null) {
			mLocationManager.removeUpdates(listener);
		}
	}
}
