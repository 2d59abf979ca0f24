/*
 * Tracks the device location for one activity through the Android LocationManager. checkLocation
 * first takes the best acceptable cached fix across enabled providers; failing that, it registers
 * a FirstLocationListener on every active provider and waits for the first live fix. Either way
 * handleFirstLastKnownLocation drops the first-fix listeners, records the fix and starts
 * continuous updates from the best fine-accuracy provider through a CustomLocationListener. That
 * listener keeps only improving fixes and chains alternate listeners onto other providers when its
 * own becomes unavailable. Outcomes reach the LocatorListener when one is set, failures show
 * numbered dialogs offering the location settings screen, and the host activity is expected to
 * forward onStop, onRestart, onDestroy, onActivityResult and onCreateDialog here.
 */
package es.valnerix.mapajovenes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that manages location updates from an
 * activity.
 */
public class ActivityLocator {

    /**
     * Each constant's ordinal is the dialog id passed to Activity.showDialog and decoded by
     * onCreateDialog through values()[id], so reordering the constants changes the ids the host
     * sees.
     */
    public enum DIALOG_IDS {

        UNABLE_LOCATE,

        LOCATION_OUT_OF_EXTENT,

        UNABLE_LOCATE_NOCONNECTION
    }

    /**
     * Callbacks for location events and for the location dialog buttons.
     */
    public interface LocatorListener {

        void handleLastKnownLocation(Location location, boolean userRequested);

        /**
         * Consulted only when a user-requested check ends with no location; returning false keeps
         * handleLastKnownLocation from calling onLocationLost.
         */
        boolean callOnLocationLostOnHandleLastKnownLocation();

        /**
         * Called from CustomLocationListener before an accepted fix replaces the stored location;
         * the argument is the new fix.
         */
        void onBeforeLocationChanged(Location newLocation);

        /**
         * Called after the stored location has been replaced; the shown code passes the new fix
         * here too, not the previous one.
         */
        void onAfterLocationChanged(Location oldLocation);

        void onNotAvailableProvider(String provider);

        void onLocationOk(Location location);

        void onLocationLost();

        /**
         * The id is the DIALOG_IDS ordinal; it is called after the dialog is dismissed and before
         * the location settings screen is started.
         */
        void onLocationDialogOk(int id);

        void onLocationDialogCancel(int id);
    }

    /**
     * Called to determine if the new location reading is better than the current one.
     * We take into consideration the accuracy of the locations, but also the
     * age of the new location.
     *
     * @param location The new location. If it is null, {@code false} is returned.
     * @param currentBestLocation The current best location. If it is null, {@code true} is returned.
     *
     * @return {@code true} if this location is better than the old location.
     */
    protected boolean isBetterLocation(final Location location, final Location currentBestLocation) {

        if (location == null) {
            return false;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // With mLocationNewerInterval at 60000 ms, a fix 90 s newer than the current one wins
        // outright and one 90 s older loses outright, whatever their accuracy.
        boolean isSignificantlyNewer = timeDelta > mLocationNewerInterval;
        boolean isSignificantlyOlder = timeDelta < -mLocationNewerInterval;
        boolean isNewer = timeDelta > 0;

        // If the new location is more than this interval newer, return true
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than this interval older, return false
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The float difference is truncated toward zero, so 10.4 m against 10.9 m gives 0 and
        // counts as not more accurate. Within the one-minute window any newer fix still wins, e.g.
        // one 30 s newer at 500 m beats one at 20 m.
        boolean isMoreAccurate = accuracyDelta < 0;

        // Determine location quality using a combination
        // of timeliness and accuracy
        return isMoreAccurate || isNewer;
    }

    /**
     * Starts true and is cleared the first time a fix not requested by the user is reported
     * through handleLastKnownLocation; readable through getFirstLocationChanged.
     */
    protected boolean mFirstLocationChanged = true;
    /**
     * Remembers whether the pending first-fix search came from the user, so FirstLocationListener
     * can pass that on when its fix arrives.
     */
    protected boolean mFirstLocationUserRequested;

    /**
     * Last accepted fix, set only by onLocationOK; checkLocation re-reports it instead of
     * searching while mLocationLost is false.
     */
    protected Location mLocation = null;
    /**
     * Set only when a stored location exists at the moment a loss is reported, and cleared again
     * by the next onLocationOK.
     */
    protected boolean mLocationLost = false;
    /**
     * Continuous-update listener, created once in handleFirstLastKnownLocation and unregistered in
     * onStop and onDestroy.
     */
    protected CustomLocationListener mLocationListener;
    /**
     * Provider chosen by getBestProvider, or null when none qualifies; CustomLocationListener
     * clears it when the provider fails and restores it when it returns, and onStop and onRestart
     * act on the main listener only while it is non-null.
     */
    protected String mLocationProvider;
    protected LocationManager mLocationManager;

    /**
     * Parallel to mFirstLocationProviders: entry i is registered on provider i, which onRestart
     * relies on. Both are non-null only while a first-fix search is pending.
     */
    protected ArrayList<FirstLocationListener> mFirstLocationListeners;
    protected ArrayList<String> mFirstLocationProviders;

    protected Activity mMain;
    protected LocatorListener mLocatorListener;

    /**
     * Request code for the location settings screen started from the dialogs.
     */
    protected int mActivityForResultRequestCode;

    protected long mMinUpdateTime;
    protected float mMinUpdateDistance;
    protected long mMaxAge;
    protected long mMaxLastKnownLocationAge;
    /**
     * Meters; fixes whose reported accuracy is this large or larger are rejected.
     */
    protected int mMaxLocationAccuracy;

    /**
     * Held as given by the constructor, exposed through getWasUserLocated and cleared only in
     * onDestroy.
     */
    protected Boolean mWasUserLocated;

    /**
     * Milliseconds within which isBetterLocation weighs accuracy; beyond that window age alone
     * decides.
     */
    protected long mLocationNewerInterval;

    public long getMinUpdateTime() {
        return mMinUpdateTime;
    }

    public float getMinUpdateDistance() {
        return mMinUpdateDistance;
    }

    public long getMaxAge() {
        return mMaxAge;
    }

    public long getLocationNewerInterval() {
        return mLocationNewerInterval;
    }

    public long getMaxLastKnownLocationAge() {
        return mMaxLastKnownLocationAge;
    }

    public int getMaxLocationAccuracy() {
        return mMaxLocationAccuracy;
    }

    public LocatorListener getLocatorListener() {
        return mLocatorListener;
    }

    public Boolean getWasUserLocated() {
        return mWasUserLocated;
    }

    public boolean getFirstLocationChanged() {
        return mFirstLocationChanged;
    }

    public Location getLocation() {
        return mLocation;
    }

    public Activity getActivity() {
        return mMain;
    }

    public ActivityLocator(final Activity main, final Boolean wasUserLocated, final int activityForResultRequestCode) {
        super();

        mMain = main;
        mWasUserLocated = wasUserLocated;
        mActivityForResultRequestCode = activityForResultRequestCode;

        // Zero time and distance ask each provider for updates as often as it delivers them.
        mMinUpdateTime = 0L;
        // Minimum distance change in meters
        mMinUpdateDistance = 0.0F;

        // The last two minutes
        mMaxAge = 1000 * 60 * 2;

        // The last minute
        mLocationNewerInterval = 1000 * 60;

        // Five minutes
        mMaxLastKnownLocationAge = 5 * 60 * 1000;

        mMaxLocationAccuracy = 2 * 1000; // 2 Km
    }

    /**
     * Returns the provider's cached fix, or null when the provider is null, nothing is cached or
     * the permission check throws. Unless the user asked, the fix must also be under five minutes
     * old and either lack accuracy or report under 2000 m: a fix 3 minutes old at 150 m is kept,
     * one 6 minutes old is dropped.
     */
    protected Location getLastKnownLocation(final String locationProvider, final boolean userRequested) {

        Location currentLoc = null;

        if (locationProvider != null) {
            try {
                if ((currentLoc = mLocationManager.getLastKnownLocation(locationProvider)) != null) {
                    if (userRequested || ((System.currentTimeMillis() - currentLoc.getTime()) < mMaxLastKnownLocationAge && (!currentLoc.hasAccuracy() || (currentLoc.getAccuracy() < mMaxLocationAccuracy)))) {
                        // Requested by the user, or recent and accurate enough: keep it
                    } else {
                        currentLoc = null;
                    }
                }
            } catch (SecurityException ex) {
                // A missing permission is only logged; currentLoc stays null because the
                // assignment never completed.
                ex.printStackTrace();
            }
        }

        return currentLoc;
    }

    /**
     * Reports a fix to the LocatorListener, first storing it through onLocationOK when
     * callOnLocationOK is set.
     */
    protected void handleLastKnownLocation(final Location location, final boolean userRequested, final boolean callOnLocationOK) {

        if (location != null) {

            if (callOnLocationOK) {
                onLocationOK(location);
            }

            if (userRequested) {
                if (mLocatorListener != null) {
                    mLocatorListener.handleLastKnownLocation(location, true);
                }
            } else {

                if (mLocatorListener != null) {
                    mLocatorListener.handleLastKnownLocation(location, false);
                }

                // Only reports not requested by the user count as the first location change.
                if (mFirstLocationChanged) {
                    mFirstLocationChanged = false;
                }
            }
        }

        // A null fix matters only for user requests: it is then reported lost unless the
        // LocatorListener vetoes it.
        if (userRequested && location == null) {
            if (mLocatorListener == null || mLocatorListener.callOnLocationLostOnHandleLastKnownLocation()) {
                onLocationLost();
            }
        }
    }

    /**
     * Re-registers the main listener on the current provider; both must already be set, as must
     * mLocationManager.
     */
    protected void startRequestLocation() {
        startRequestLocation(mLocationProvider, mLocationListener);
    }

    protected void startRequestLocation(final String locationProvider, final LocationListener listener) {

        // Without location permission the SecurityException is logged and the listener is simply
        // not registered.
        try {
            mLocationManager.requestLocationUpdates(locationProvider, mMinUpdateTime, mMinUpdateDistance, listener);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry point for the first usable fix, whether cached (from checkLocation) or live (from a
     * FirstLocationListener). Unregistering every first-fix listener and nulling both lists ends
     * the search, so checkLocation no longer treats it as pending.
     */
    protected void handleFirstLastKnownLocation(final Location location, final boolean userRequested) {

        if (mFirstLocationListeners != null) {
            for (FirstLocationListener firstLP : mFirstLocationListeners) {
                mLocationManager.removeUpdates(firstLP);
            }
            mFirstLocationListeners.clear();
            mFirstLocationListeners = null;

            mFirstLocationProviders.clear();
            mFirstLocationProviders = null;
        }

        // Passing true stores the fix in mLocation through onLocationOK before the listener sees
        // it.
        handleLastKnownLocation(location, userRequested, true);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Only enabled providers are considered; the result may be null.
        mLocationProvider = mLocationManager.getBestProvider(criteria, true);

        // The continuous listener is created only once; if no provider qualified this time, a
        // later call can still create it.
        if (mLocationListener == null) {
            if (mLocationProvider != null) {
                mLocationListener = new CustomLocationListener(this);
                startRequestLocation();
            }
        }
    }

    /**
     * Enabled providers minus the passive one, or an empty list when no manager exists yet;
     * callers such as onNotAvailable remove entries from the returned list.
     */
    protected List<String> getLocationProvidersActiveEnabled() {
        List<String> vResult = new ArrayList<String>();

        if (mLocationManager != null) {
            vResult = mLocationManager.getProviders(true);
            vResult.remove(LocationManager.PASSIVE_PROVIDER);
        }

        return vResult;
    }

    /**
     * Exact name match against all enabled providers, passive included; false when there is no
     * manager or no match.
     */
    protected boolean isLocationProvidersActiveEnabled(final String value) {
        boolean vResult = false;

        if (mLocationManager != null) {
            List<String> locationProviders = mLocationManager.getProviders(true);

            if (locationProviders.size() > 0) {
                for (int i = 0, iLen = locationProviders.size(); i < iLen; i++) {
                    if (locationProviders.get(i).compareTo(value) == 0) {
                        return true;
                    }
                }
            }
        }

        return vResult;
    }

    public void checkLocation(final boolean userRequested) {
        checkLocation(userRequested, false);
    }

    /**
     * appRequested forces a fresh search even when a stored location exists, and keeps the age and
     * accuracy filter on cached fixes.
     */
    public void checkLocation(final boolean userRequested, boolean appRequested) {
        // A stored, not-lost location is simply reported again; callOnLocationOK is false because
        // it is already stored.
        if (mLocation != null && !mLocationLost && !appRequested) {
            handleLastKnownLocation(mLocation, userRequested, false);
        } else if (mFirstLocationListeners != null) {
            mFirstLocationUserRequested = userRequested;

            if (userRequested) {
                for (FirstLocationListener firstLP : mFirstLocationListeners) {
                    mLocationManager.removeUpdates(firstLP);
                }
                mFirstLocationListeners.clear();
                mFirstLocationListeners = null;
                mFirstLocationProviders.clear();
                mFirstLocationProviders = null;
                mMain.showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal());
            }
        } else {
            if (mLocationManager == null) {
                // The manager is first obtained here, so the other methods that use it depend on a
                // prior call.
                mLocationManager = (LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE);
            }

            final List<String> locationProvidersEnabled = mLocationManager.getProviders(true);

            final List<String> locationProvidersActiveEnabled = getLocationProvidersActiveEnabled();

            // No non-passive provider is enabled: only a user request gets a dialog; otherwise the
            // check ends silently.
            if (locationProvidersActiveEnabled.size() == 0) {
                if (userRequested) {
                    mMain.showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal());
                }
            } else if (locationProvidersActiveEnabled.size() > 0
                    && !isLocationProvidersActiveEnabled(LocationManager.GPS_PROVIDER)
                    && userRequested
                    && !MapUtils.isOnline(mMain.getApplicationContext())) {

                if (mFirstLocationListeners != null) {
                    for (FirstLocationListener firstLP : mFirstLocationListeners) {
                        mLocationManager.removeUpdates(firstLP);
                    }

                    mFirstLocationListeners.clear();
                    mFirstLocationListeners = null;

                    mFirstLocationProviders.clear();
                    mFirstLocationProviders = null;
                }

                // Reached when active providers exist but GPS is not among them, the user asked
                // and the device is offline; the no-connection dialog replaces a search.
                mMain.showDialog(DIALOG_IDS.UNABLE_LOCATE_NOCONNECTION.ordinal());
            } else {
                Location currentLoc;
                Location bestKnownLoc = null;

                // Every enabled provider, passive included, offers its cached fix; user requests
                // skip the age and accuracy filter unless appRequested is set. The best one per
                // isBetterLocation is kept, e.g. a fix two minutes newer beats an older one of any
                // accuracy.
                for (String locationProvider : locationProvidersEnabled) {
                    currentLoc = getLastKnownLocation(locationProvider, userRequested && !appRequested);

                    if (isBetterLocation(currentLoc, bestKnownLoc)) {
                        bestKnownLoc = currentLoc;
                    }
                }

                // A usable cached fix ends the check at once and starts continuous updates.
                if (bestKnownLoc != null) {
                    handleFirstLastKnownLocation(bestKnownLoc, userRequested && !appRequested);
                } else {
                    // No usable last known location: listen on every active provider for a first fix
                    mFirstLocationUserRequested = userRequested;
                    // Both lists are filled in step so index i pairs a provider with its listener;
                    // whichever listener fires first ends the search.
                    mFirstLocationListeners = new ArrayList<FirstLocationListener>();
                    mFirstLocationProviders = new ArrayList<String>();

                    for (String locationProvider : locationProvidersActiveEnabled) {
                        mFirstLocationProviders.add(locationProvider);
                        final FirstLocationListener fListener = new FirstLocationListener(this);
                        mFirstLocationListeners.add(fListener);
                        startRequestLocation(locationProvider, fListener);
                    }
                }
            }
        }
    }

    /**
     * Unregisters all listeners and clears every reference, including the activity and the
     * LocatorListener.
     */
    public void onDestroy() {

        mLocatorListener = null;
        mMain = null;

        if (mLocationManager != null && mFirstLocationListeners != null) {
            for (FirstLocationListener firstLP : mFirstLocationListeners) {
                mLocationManager.removeUpdates(firstLP);
            }
            mFirstLocationListeners.clear();
            mFirstLocationListeners = null;

            if (mFirstLocationProviders != null) {
                mFirstLocationProviders.clear();
            }
            mFirstLocationProviders = null;
        }

        if (mLocationManager != null && mLocationListener != null) {
            // Alternate listeners chained below the main one are unregistered first, then the main
            // listener itself.
            mLocationListener.stopAlternate();
            mLocationManager.removeUpdates(mLocationListener);
        }

        mLocationManager = null;
        mLocationListener = null;
        mLocationProvider = null;
        mLocation = null;

        mWasUserLocated = null;
    }

    /**
     * Unregisters listeners but keeps the lists and the provider so onRestart can register the
     * same ones again.
     */
    public void onStop() {
        if (mFirstLocationListeners != null) {
            for (FirstLocationListener firstLP : mFirstLocationListeners) {
                mLocationManager.removeUpdates(firstLP);
            }
        }

        if (mLocationProvider != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Re-registers each pending first-fix listener on its paired provider, then the main listener
     * when a provider is set.
     */
    public void onRestart() {
        if (mFirstLocationListeners != null) {
            for (int i = 0, l = mFirstLocationListeners.size(); i < l; i++) {
                startRequestLocation(mFirstLocationProviders.get(i), mFirstLocationListeners.get(i));
            }
        }

        if (mLocationProvider != null) {
            startRequestLocation();
        }
    }

    /**
     * Called when a valid location is found.
     *
     * @param location the location object containing the location data
     */
    protected void onLocationOK(final Location location) {

        mLocation = location;

        if (mLocatorListener != null) {
            mLocatorListener.onLocationOk(location);
        }

        // The lost flag is cleared only after the LocatorListener has been notified.
        mLocationLost = false;
    }

    /**
     * The LocatorListener hears every loss, but the flag is set only when a location was stored,
     * so checkLocation then searches anew instead of re-reporting a stale fix.
     */
    protected void onLocationLost() {

        if (mLocatorListener != null) {
            mLocatorListener.onLocationLost();
        }

        if (mLocation != null) {
            mLocationLost = true;
        }
    }

    /**
     * Request code and result are ignored; any forwarded result reruns the check as a user
     * request, so returning from the settings screen retries location.
     */
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        checkLocation(true);
    }

    /**
     * Builds the dialog for a DIALOG_IDS ordinal; an id outside the enum's range throws
     * ArrayIndexOutOfBoundsException, and LOCATION_OUT_OF_EXTENT falls to default and yields null.
     */
    public MaterialDialog onCreateDialog(int id) {
        MaterialDialog vResult = null;

        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mMain);
        dialogBuilder.cancelable(true);

        DIALOG_IDS vCurrentDialogId;

        vCurrentDialogId = DIALOG_IDS.values()[id];

        switch (vCurrentDialogId) {
            case UNABLE_LOCATE_NOCONNECTION:
            case UNABLE_LOCATE:
                dialogBuilder.title(R.string.alert_dialog_title_unable_locate);

                // Both ids share the title and buttons; only the message differs.
                if (id == DIALOG_IDS.UNABLE_LOCATE_NOCONNECTION.ordinal()) {
                    dialogBuilder.content(R.string.alert_dialog_msg_unable_locate_no_connection);
                } else {
                    dialogBuilder.content(R.string.alert_dialog_msg_unable_locate);
                }

                dialogBuilder.negativeText(R.string.alert_dialog_button_no);
                dialogBuilder.positiveText(R.string.alert_dialog_button_yes);

                // Negative notifies the LocatorListener and then dismisses; positive dismisses,
                // notifies and opens the location settings with mActivityForResultRequestCode,
                // whose result comes back through onActivityResult when the host forwards it.
                dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        super.onNegative(dialog);

                        if (mLocatorListener != null) {
                            mLocatorListener.onLocationDialogCancel(id);
                        }

                        // User cancelled the dialog, do nothing
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);

                        dialog.dismiss();

                        if (mLocatorListener != null) {
                            mLocatorListener.onLocationDialogOk(id);
                        }

                        // User clicked OK, so go to location settings
                        mMain.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), mActivityForResultRequestCode);
                    }
                });

                // Cancelling by back press or outside touch only dismisses; the LocatorListener is
                // not told.
                dialogBuilder.cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                vResult = dialogBuilder.build();

                break;
            default:
                break;
        }

        return vResult;
    }

    /**
     * Custom location listener. It is used to track
     * changes in the current device location, changes in its location provider,
     * and changes of the status of the location providers.
     */
    protected static class CustomLocationListener implements LocationListener {

        /**
         * Providers already abandoned further up the alternate chain, so a fallback never picks
         * one of them again.
         */
        protected List<String> mParentProviders;
        /**
         * At most one child at a time, which can start its own child in turn; stopAlternate tears
         * the chain down recursively.
         */
        protected CustomLocationListener mAlternateLocationListener;
        protected ActivityLocator mLocator;

        public CustomLocationListener(final ActivityLocator locator) {
            mLocator = locator;
        }

        protected CustomLocationListener(final ActivityLocator locator, final List<String> parentProviders) {
            this(locator);

            mParentProviders = parentProviders;
        }

        /**
         * Called when location changes occurs.
         *
         * @param location The new location.
         */
        public void onLocationChanged(final Location location) {

            // Accepts a fix only if its accuracy is unknown or under mMaxLocationAccuracy and
            // isBetterLocation prefers it over the stored one.
            if (!location.hasAccuracy() || location.getAccuracy() < mLocator.mMaxLocationAccuracy) {
                if (mLocator.isBetterLocation(location, mLocator.mLocation)) {
                    if (location != null) {

                        // mLocation still holds the previous fix during onBeforeLocationChanged
                        // and already holds the new one during onAfterLocationChanged.
                        if (mLocator.mLocatorListener != null) {
                            mLocator.mLocatorListener.onBeforeLocationChanged(location);
                        }

                        mLocator.onLocationOK(location);

                        if (mLocator.mLocatorListener != null) {
                            mLocator.mLocatorListener.onAfterLocationChanged(location);
                        }
                    }
                }
            }
        }

        /**
         * Switches to another active provider, if any, not yet tried.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         */
        protected void onNotAvailable(final String provider) {
            // Clearing the provider keeps onStop and onRestart from acting on the main listener
            // until onAvailable restores it.
            mLocator.mLocationProvider = null;

            mLocator.onLocationLost();

            final List<String> locationProvidersActiveEnabled = mLocator.getLocationProvidersActiveEnabled();

            // Candidates exclude the failed provider and all its ancestors. E.g. gps fails with
            // network active: an alternate on network gets parents [gps]; if network then fails,
            // that alternate finds nothing left and reports onNotAvailableProvider for network.
            locationProvidersActiveEnabled.remove(provider);

            if (mParentProviders != null) {
                for (String parentLP : mParentProviders) {
                    locationProvidersActiveEnabled.remove(parentLP);
                }
            }

            if (locationProvidersActiveEnabled.size() > 0) {
                final List<String> parentProviders;
                if (mParentProviders != null) {
                    parentProviders = new ArrayList<String>(mParentProviders);
                } else {
                    parentProviders = new ArrayList<String>();
                }

                parentProviders.add(provider);

                // Any previous alternate is stopped first so this listener never owns more than
                // one.
                stopAlternate();
                mAlternateLocationListener = new CustomLocationListener(mLocator, parentProviders);
                mLocator.startRequestLocation(locationProvidersActiveEnabled.get(0), mAlternateLocationListener);
            } else {
                if (mLocator.mLocatorListener != null) {
                    mLocator.mLocatorListener.onNotAvailableProvider(provider);
                }
            }
        }

        /**
         * Depth-first: each alternate stops its own child before being unregistered.
         */
        protected void stopAlternate() {
            if (mAlternateLocationListener != null) {
                mAlternateLocationListener.stopAlternate();

                if (mLocator.mLocationManager != null) {
                    mLocator.mLocationManager.removeUpdates(mAlternateLocationListener);
                }

                mAlternateLocationListener = null;
            }
        }

        /**
         * Stops alternate listeners and uses the last known location of this provider.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         */
        protected void onAvailable(final String provider) {
            // Stops fallback listeners and makes this provider current again, then feeds its
            // cached fix through onLocationChanged, which still applies the accuracy and
            // isBetterLocation checks; no cached fix or no manager counts as a loss.
            stopAlternate();

            if (mLocator != null) {
                mLocator.mLocationProvider = provider;
                if (mLocator.mLocationManager != null) {
                    try {
                        final Location lastLoc = mLocator.mLocationManager.getLastKnownLocation(provider);

                        if (lastLoc != null) {
                            onLocationChanged(lastLoc);
                        } else {
                            mLocator.onLocationLost();
                        }
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    mLocator.onLocationLost();
                }
            }
        }

        /**
         * Called when the provider status changes. This method is called
         * when a provider is unable to fetch a location or if the provider has
         * recently become available after a period of unavailability.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         * @param status   OUT_OF_SERVICE if the provider is out of service, and this
         *                 is not expected to change in the near future; TEMPORARILY_UNAVAILABLE if
         *                 the provider is temporarily unavailable but is expected to be available
         *                 shortly; and AVAILABLE if the provider is currently available.
         * @param extras   an optional Bundle which will contain provider specific
         *                 status variables.
         */
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            // Out of service and temporarily unavailable are handled alike by switching to an
            // alternate provider.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    // Falls through
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    onNotAvailable(provider);
                    break;
                case LocationProvider.AVAILABLE:
                    onAvailable(provider);
                    break;
                default:
                    break;
            }
        }

        /**
         * Called when the provider is enabled by the user.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         */
        public void onProviderEnabled(final String provider) {
            onAvailable(provider);
        }

        /**
         * Called when the provider is disabled by the user.
         *
         * @param provider The name of the location provider associated with this
         *                 update.
         */
        public void onProviderDisabled(final String provider) {
            onNotAvailable(provider);
        }
    }

    /**
     * One per provider during a first-fix search. Provider events are ignored, and the first fix
     * is handed on without any accuracy or age check; handleFirstLastKnownLocation then
     * unregisters every instance.
     */
    protected static class FirstLocationListener implements LocationListener {

        ActivityLocator mLocator;

        public FirstLocationListener(final ActivityLocator locator) {
            mLocator = locator;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location newLocation) {
            mLocator.handleFirstLastKnownLocation(newLocation, mLocator.mFirstLocationUserRequested);
        }
    }
}
