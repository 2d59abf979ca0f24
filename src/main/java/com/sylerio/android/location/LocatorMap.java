package com.sylerio.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.sylerio.android.dialog.AbstractAlertDialog;
import com.sylerio.android.dialog.AlertDialog;
import com.sylerio.android.utils.Utils;

/**
 * Drives a map through LocatorMapFacade. It draws and centers the user, switches the location
 * button, and shows the unable-to-locate and out-of-extent dialogs.
 */
public class LocatorMap extends Locator {

	public interface LocatorMapFacade {
		/**
		 * Checks if the location is inside the max extent.
		 * 
		 * @return true, if the location is inside the max extent
		 */
		boolean isLocationInMaxExtent(Location location);

		/**
		 * Checks if is user location drawn.
		 * 
		 * @return true, if is user location drawn
		 */
		boolean isUserLocationDrawn();

		/**
		 * Draw user.
		 * 
		 * @param location
		 *            the location
		 * @param visible
		 *            the visible
		 */
		void drawUser(Location location, boolean visible);

		/**
		 * Center map.
		 * 
		 * @param location
		 *            the location
		 */
		void centerMap(Location location);

		void centerMap(Location location, int zoomLevel);

		/**
		 * Sets the location button status.
		 * 
		 * @param state
		 *            the new location button status
		 */
		void setLocationButtonStatus(boolean state);
	}

	/**
	 * Ordinals are passed to showDialog as ints, so reordering changes which dialog an id opens.
	 */
	enum DIALOG_IDS {
		/** The unable to locate dialog id. */
		UNABLE_LOCATE,
		/** The out of extext dialog id. */
		LOCATION_OUT_OF_EXTEXT
	}

	/**
	 * The alert dialog class, must have one construct without parameters at
	 * least.
	 * 
	 * @see com.sylerio.android.dialog.AbstractAlertDialog
	 * @see com.sylerio.android.dialog.AlertDialog
	 */
	@SuppressWarnings("rawtypes")
	Class<? extends AbstractAlertDialog> mAlertDialogClass = AlertDialog.class;

	/** The locator map facade. */
	LocatorMapFacade mLocatorMapFacade;

	/** The location lost flag. */
	boolean mLocationLost = false;

	/**
	 * Hides Locator.mLocatorListener and takes effect only after onInit hands it to
	 * setLocatorListener. Returning true makes Locator keep the fix. The first fix in extent
	 * centers at the configured first-location zoom.
	 */
	Locator.LocatorListener mLocatorListener = new LocatorListener() {

		@Override
		public boolean onLocationChanged(final Location location) {
			boolean ret = false;

			if (location != null && mLocatorMapFacade != null
					&& mLocatorMapFacade.isLocationInMaxExtent(location)) {
				if (!mLocatorMapFacade.isUserLocationDrawn()) {
					mLocatorMapFacade.centerMap(
							location,
							Utils.getIntegerResourceByName(mActivity,
									"config_zoomLevelFirstLocation"));
				}
				onLocationOK(location);
				ret = true;
			} else {
				onLocationLost();
			}
			return ret;
		}
	};

	private AbstractAlertDialog createAlertDialogInstance() {
		AbstractAlertDialog alertDialog = null;
		try {
			// Invokes the public constructor with no arguments. On failure it logs and
			// returns null, and showDialog then does nothing.
			alertDialog = (AbstractAlertDialog) mAlertDialogClass.getConstructor().newInstance();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
		return alertDialog;
	}

	/**
	 * Instantiates a new locator map.
	 * 
	 * @param activity
	 *            the activity
	 * @param locationRequestPriority
	 *            the location request priority
	 */
	public LocatorMap(Activity activity, int locationRequestPriority,
			LocatorMapFacade locatorMapFacade) {
		super(activity, locationRequestPriority);
		this.mLocatorMapFacade = locatorMapFacade;
	}

	/**
	 * On location ok.
	 * 
	 * @param location
	 *            the location
	 */
	protected void onLocationOK(Location location) {
		this.mLocation = location;
		if (mLocatorMapFacade != null) {
			mLocatorMapFacade.setLocationButtonStatus(true);
			mLocatorMapFacade.drawUser(location, true);
		}
		this.mLocationLost = false;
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
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls super first so 9000 is still handled. 10000 must match the code used by the
		// settings dialog's positive button.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10000: // location settings request
			checkLocation(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Show dialog.
	 * 
	 * @param id
	 *            the id
	 */
	public void showDialog(int id) {

		final AbstractAlertDialog alertDialog = createAlertDialogInstance();

		if (alertDialog != null) {
			alertDialog.init(mActivity);

			// id must be a valid ordinal of DIALOG_IDS, or the array lookup throws.
			switch (DIALOG_IDS.values()[id]) {

			// Bring up the system settings so the user can turn on location.
			case UNABLE_LOCATE: {
				alertDialog.setTitle(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_title_unable_locate"));
				alertDialog.setMessage(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_msg_unable_locate"));
				alertDialog.setNegativeButton(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_button_no"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// cancel
								dialog.dismiss();
							}
						});
				alertDialog.setPositiveButton(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_button_yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// 10000 must match the case in onActivityResult, which rechecks
								// the location on return.
								mActivity
										.startActivityForResult(
												new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS),
												10000);
							}
						});

				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel
						dialog.dismiss();
					}
				});

				alertDialog.show();
				break;
			}

			case LOCATION_OUT_OF_EXTEXT: {
				alertDialog.setTitle(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_title_outofextent"));
				alertDialog.setMessage(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_msg_outofextent"));
				alertDialog.setPositiveButton(Utils
						.getStringResourceByName(mActivity,
								"alert_dialog_button_ok"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// cancel
								dialog.dismiss();
							}
						});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel
						dialog.dismiss();
					}
				});
				alertDialog.show();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * On location lost.
	 */
	protected void onLocationLost() {
		if (mLocatorMapFacade != null) {
			mLocatorMapFacade.setLocationButtonStatus(false);
			// The marker is hidden and mLocationLost is set only when a location is already known.
			// Otherwise only the button changes.
			if (this.mLocation != null) {
				mLocatorMapFacade.drawUser(this.mLocation, false);
				mLocationLost = true;
			}
		}
	}

	/**
	 * Handle last known location.
	 * 
	 * @param location
	 *            the last known location
	 * @param userRequested
	 *            the user requested
	 * @param callOnLocationChanged
	 *            whether onLocationOK is called
	 */
	void handleLastKnownLocation(Location location, boolean userRequested,
			boolean callOnLocationChanged) {
		// Inside the extent, a user request keeps the current zoom and an automatic check uses the
		// configured zoom. Outside it, the dialog appears only for user requests. Afterwards, a
		// user request with a null or out-of-extent location marks a drawn user as lost.
		if (location != null) {
			if (mLocatorMapFacade != null
					&& mLocatorMapFacade.isLocationInMaxExtent(location)) {
				if (callOnLocationChanged) {
					onLocationOK(location);
				}

				if (userRequested) {
					mLocatorMapFacade.centerMap(location);
				} else {
					// centra utilizzando il livello di zoom di default.
					mLocatorMapFacade.centerMap(
							location,
							Utils.getIntegerResourceByName(mActivity,
									"config_zoomLevelFirstLocation"));
				}
			} else {
				if (userRequested) {
					showDialog(DIALOG_IDS.LOCATION_OUT_OF_EXTEXT.ordinal());
				}
			}
		}
		if (userRequested) {
			if (mLocatorMapFacade != null
					&& mLocatorMapFacade.isUserLocationDrawn()
					&& (location == null || !mLocatorMapFacade
							.isLocationInMaxExtent(location))) {
				onLocationLost();
			}
		}
	}

	/**
	 * Check location.
	 * 
	 * @param userRequested
	 *            the user requested
	 */
	public void checkLocation(final boolean userRequested) {

		// A known, not-lost fix is reused. Otherwise the fused client is asked, and nothing
		// happens while updates are not started.
		if (this.mLocation != null && !mLocationLost) {
			handleLastKnownLocation(this.mLocation, userRequested, false);
		} else {
			if (isConnected()) {

				getLastLocation(new GenericHandler() {

					@Override
					public void onHandle(Object o) {

						Location last = (Location) o;

						/*
						 * last location found
						 */
						if (last != null) {

							long positionLastTime = last.getTime();
							long locationAgeInMilliseconds = System
									.currentTimeMillis() - positionLastTime;

							// With a configured age of 300 s, a fix 299 s old is used and one 300
							// s old is not.
							if (locationAgeInMilliseconds < mMaxLastKnownLocationAge /* milliseconds */) {
								handleLastKnownLocation(last, userRequested,
										true);
								return;
							}
						}

						// Automatic checks without a known connection failure fall back silently,
						// because a null location with userRequested false does nothing. User
						// requests and failed connections get the dialog.
						if (!userRequested && !mLocationClientConnectionFailed) {
							handleLastKnownLocation(null, userRequested, true);
							return;
						}

						/*
						 * last location not found or too old
						 */
						showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal());
					}
				}, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						if (!userRequested
								&& !mLocationClientConnectionFailed) {
							handleLastKnownLocation(null, userRequested, true);
							return;
						}

						/*
						 * visualizza il messaggio
						 */
						showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal());
					}
				});
			}
		}
	}

	/**
	 * On init.
	 */
	protected void onInit() {
		// The listener must be set before the check so later fixes go through the map listener.
		setLocatorListener(mLocatorListener);
		checkLocation(false);
	}

	private boolean isAnyProviderEnabled() {
		LocationManager locationManager = (LocationManager) mActivity
				.getSystemService(Context.LOCATION_SERVICE);
		// True when either the network or the GPS provider is enabled.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after updates start. With both providers off, a shown location is marked lost.
		if (!isAnyProviderEnabled() && this.mLocation != null) {
			onLocationLost();
		}

	}
}
