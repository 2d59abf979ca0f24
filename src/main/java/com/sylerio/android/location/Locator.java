package com.sylerio.android.location;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.sylerio.android.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Wraps the fused location client. Fixes that pass the accuracy limit and isBetterLocation go to
 * the LocatorListener, and the listener's answer decides whether they become mLocation.
 */
public class Locator implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Guarded by synchronizing on the counter instance itself.
	 */
	static class LocationCounter {
		/** The pendingLocations. */
		int pendingLocations = 0;
	}

	public interface LocatorListener {

		/**
		 * Called when location has changed.
		 * 
		 * @param location
		 *            the location
		 * 
		 * @return true, if location is handled, false otherwise
		 */
		boolean onLocationChanged(Location location);
	}

	public interface GenericHandler {

		public void onHandle(Object o);
	};

	/** The fused location provider client. */
	FusedLocationProviderClient mFusedLocationClient;

	/** The location callback. */
	LocationCallback mLocationCallback;

	/** The location request. */
	LocationRequest mLocationRequest;

	/** The location request priority. */
	int mLocationRequestPriority;

	/** The location. */
	Location mLocation;

	/** The activity. */
	Activity mActivity;

	/** The locator listener. */
	LocatorListener mLocatorListener;

	/** The location client connection failed flag. */
	boolean mLocationClientConnectionFailed = false;

	/** The update location started. */
	boolean mUpdateLocationStarted = false;

	/** The pending location counter. */
	final LocationCounter mPendingLocationCounter = new LocationCounter();

	/** The location newer time. */
	long mLocationNewerTime; // milliseconds

	/** The max last known location age. */
	long mMaxLastKnownLocationAge; // milliseconds

	/** The max location accuracy in meters. */
	int mMaxLocationAccuracy; // meters

	/** The update location interval. */
	int mUpdateInterval;

	/** The fastest interval. */
	int mFastestInterval;

	/**
	 * Instantiates a new locator.
	 * 
	 * @param activity
	 *            the activity
	 * @param locationRequestPriority
	 *            the location request priority
	 */
	public Locator(Activity activity, final int locationRequestPriority) {
		this.mActivity = activity;
		this.mLocationRequestPriority = locationRequestPriority;
		// Config values are in seconds and are turned into milliseconds here; for example, 120
		// becomes 120000. The multiplication is done in int, so values above 2147483 seconds
		// overflow. Accuracy stays in meters.
		mLocationNewerTime = Utils.getIntegerResourceByName(mActivity,
				"config_location_locationNewerTime") * 1000;
		mMaxLastKnownLocationAge = Utils.getIntegerResourceByName(mActivity,
				"config_location_maxLastKnownLocationAge") * 1000;
		mMaxLocationAccuracy = Utils.getIntegerResourceByName(mActivity,
				"config_location_maxLocationAccuracy");
		mUpdateInterval = Utils.getIntegerResourceByName(mActivity,
				"config_location_updateInterval") * 1000;
		mFastestInterval = Utils.getIntegerResourceByName(mActivity,
				"config_location_fastestInterval") * 1000;
	}

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	public void onCreate(Bundle savedInstanceState) {

		// Must run before onStart. startLocationUpdates does nothing while the request, client or
		// callback is null.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(mUpdateInterval);
		mLocationRequest.setFastestInterval(mFastestInterval);
		mLocationRequest.setPriority(mLocationRequestPriority);

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
		mLocationCallback = new LocationCallback() {

			@Override
			public void onLocationResult(LocationResult locationResult) {
				// Only the most recent fix of a batch is evaluated.
				onLocationChanged(locationResult.getLastLocation());
			}

			@Override
			public void onLocationAvailability(
					LocationAvailability locationAvailability) {
			}
		};

	}

	/**
	 * Used to indicate that location updating has been started.
	 */
	protected void startLocationUpdates() {

		try {
			if (!mUpdateLocationStarted && mFusedLocationClient != null
					&& mLocationRequest != null && mLocationCallback != null) {

				// Set before the request so a repeated start cannot register twice. It is reset if
				// permission is missing, so a later start can retry.
				mUpdateLocationStarted = true;
				mFusedLocationClient.requestLocationUpdates(mLocationRequest,
						mLocationCallback, null);
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
			mUpdateLocationStarted = false;
		}
	}

	/**
	 * Used to stop updating location.
	 */
	protected void stopLocationUpdates() {

		if (mUpdateLocationStarted && mFusedLocationClient != null
				&& mLocationCallback != null) {

			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			mUpdateLocationStarted = false;

		}
	}

	/**
	 * On start.
	 */
	public void onStart() {
		startLocationUpdates();
	}

	/**
	 * On stop.
	 */
	public void onStop() {
		stopLocationUpdates();
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 * @return the boolean
	 */
	boolean isBetterLocation(final Location location,
			final Location currentBestLocation) {
		// Rules: no current fix means the new fix wins. With mLocationNewerTime 120000, a fix more
		// than 120 s newer wins and one more than 120 s older loses. Inside that window, a more
		// accurate fix wins, and so does a newer one that is not less accurate. A newer one at
		// most 200 m worse from the same provider also wins.
		boolean ret = false;

		if (location == null) {
			ret = false;
		} else if (currentBestLocation == null) {
			ret = true;
		} else {
			/*
			 * Check whether the new location fix is newer or older
			 */
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > mLocationNewerTime;
			boolean isSignificantlyOlder = timeDelta < -mLocationNewerTime;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				ret = true;
			} else if (isSignificantlyOlder) {
				ret = false;
			} else {
				/*
				 * Check whether the new location fix is more or less accurate
				 */
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				/*
				 * Check if the old and new location are from the same provider
				 */
				boolean isFromSameProvider = location.getProvider() == null ? currentBestLocation
						.getProvider() == null
						: location.getProvider().equals(
								currentBestLocation.getProvider());

				if (isMoreAccurate) {
					ret = true;
				} else if (isNewer && !isLessAccurate) {
					ret = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					ret = true;
				}
			}
		}
		return ret;
	}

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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 9000 must match the request code passed to startResolutionForResult below.
		switch (requestCode) {
		case 9000: // play services recovery request
			if (resultCode == Activity.RESULT_OK) {
				startLocationUpdates();
			} else {
				mLocationClientConnectionFailed = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On connection failed.
	 * 
	 * @param connectionResult
	 *            the connection result
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		if (connectionResult.hasResolution()) {
			try {
				// The Google Play services error can be resolve. Start an
				// activity to resolve it.
				connectionResult.startResolutionForResult(mActivity, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			mLocationClientConnectionFailed = true;
		}
	}

	/**
	 * On connected.
	 * 
	 * @param connectionHint
	 *            the connection hint
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	/**
	 * On connection suspended.
	 * 
	 * @param cause
	 *            the cause
	 */
	@Override
	public void onConnectionSuspended(int cause) {

		// Only cause 2 leads to onDisconnected. Other causes are ignored.
		if (cause == 2) {
			onDisconnected();
		}
	}

	/**
	 * On disconnected.
	 */
	public void onDisconnected() {
	};

	/**
	 * Checks if is connected.
	 * 
	 * @return true, if is connected
	 */
	public boolean isConnected() {
		// Reports whether updates were requested, not the state of a client connection.
		// getLastLocation and checkLocation depend on it.
		return mUpdateLocationStarted;
	}

	/**
	 * On location changed.
	 * 
	 * @param location
	 *            the location
	 */
	@Override
	public void onLocationChanged(final Location location) {
		if (mLocatorListener != null) {
			// Fixes without accuracy pass. Fixes with accuracy must be strictly below the limit;
			// with a limit of 50, 49.9 passes and 50 is dropped. mLocation changes only when the
			// listener accepts, so rejected fixes never become the baseline.
			if (!location.hasAccuracy()
					|| location.getAccuracy() < mMaxLocationAccuracy) {
				if (isBetterLocation(location, mLocation)
						&& mLocatorListener.onLocationChanged(location)) {
					mLocation = location;
				}
			}
		}
	}

	/**
	 * Sets the locator listener.
	 * 
	 * @param locatorListener
	 *            the new locator listener
	 */
	public void setLocatorListener(LocatorListener locatorListener) {
		mLocatorListener = locatorListener;
	}

	public void getLastLocation(final GenericHandler onSuccess,
			final GenericHandler onFail) {

		try {
			// When updates are not started, neither handler is called.
			if (isConnected()) {
				mFusedLocationClient.getLastLocation()
						.addOnSuccessListener(mActivity,
								new OnSuccessListener<Location>() {
									@Override
									public void onSuccess(Location location) {
										// A null location or a null onSuccess skips both the
										// update and the success handler. The counter is still
										// decremented.
										if (location != null
												&& onSuccess != null) {
											onLocationChanged(location);
											onSuccess.onHandle(location);
										}
										synchronized (mPendingLocationCounter) {
											--mPendingLocationCounter.pendingLocations;
										}
									}
								}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								if (onFail != null) {
									// last known location failed
									onFail.onHandle(-2);
								}
								synchronized (mPendingLocationCounter) {
									--mPendingLocationCounter.pendingLocations;
								}

							}
						});
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
			if (onFail != null) {
				// permission denied
				onFail.onHandle(-1);
			}
		}
	}

	/**
	 * Gets the last known location.
	 * 
	 * @return the last known location
	 */
	public Location getLastKnownLocation() {
		return mLocation;
	}

}
