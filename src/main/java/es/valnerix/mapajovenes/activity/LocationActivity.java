/*
 * Base class for activities that host a MapFragment in a pager adapter; subclasses supply the
 * adapter and the fragment class. checkLocationPermissions runs the fine-location check through
 * AppUtils.checkPermissions: when already granted it calls onLocationPermissionGranted at once,
 * otherwise the system result comes back through onRequestPermissionsResult, and either outcome is
 * forwarded to the map fragment if the adapter currently holds one. Separately, onMapConfigured
 * and onMapSizeUpdated each set a flag in a shared token, and whichever arrives second tells the
 * fragment the map is ready, so their order does not matter.
 */
package es.valnerix.mapajovenes.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import es.valnerix.mapajovenes.AppUtils;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.adapter.BasePagerAdapter;
import es.valnerix.mapajovenes.fragment.MapFragment;

public abstract class LocationActivity extends AppCompatActivity {

    final MapConfigurationToken mapConfigurationToken = new MapConfigurationToken();

    protected void checkLocationPermissions() {
        // Request code 99 must match the case in onRequestPermissionsResult, or the system's
        // answer would be ignored.
        AppUtils.checkPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                99, getString(R.string.location_permission_request),
                getString(R.string.location_permission_message), new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object result) {
                        onLocationPermissionGranted();
                    }
                }, new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object result) {
                        // Runs when the user taps the deny button in the rationale dialog shown
                        // before the system request.
                        onLocationPermissionDenied();
                    }
                });
    }

    protected void onLocationPermissionGranted() {
        if(getAdapter() != null) {
            MapFragment mapFragmentReference = (MapFragment) getAdapter().getFragmentReference(getMapFragmentClass());
            if (mapFragmentReference != null) {
                mapFragmentReference.onLocationPermissionGranted();
            }
        }
    }

    protected abstract Class getMapFragmentClass();

    protected void onLocationPermissionDenied() {
        if(getAdapter() != null) {
            MapFragment mapFragmentReference = (MapFragment) getAdapter().getFragmentReference(getMapFragmentClass());
            if (mapFragmentReference != null) {
                mapFragmentReference.onLocationPermissionDenied();
            }
        }
    }

    protected abstract BasePagerAdapter getAdapter();

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationPermissionGranted();
                } else {
                    onLocationPermissionDenied();
                }
                break;
            }
        }
    }

    public void onMapConfigured() {

        // Setting one flag and reading the other under one lock means that if both callbacks race,
        // the later one still sees the earlier flag and onMapReady is not missed. The flags are
        // never reset here, so any later call of either method signals ready again.
        synchronized (mapConfigurationToken) {
            mapConfigurationToken.configured = true;
            if(mapConfigurationToken.sizeUpdated) {
                if(getAdapter() != null && getMapFragmentClass() != null) {
                    MapFragment mapFragmentReference = (MapFragment) getAdapter().getFragmentReference(getMapFragmentClass());
                    if (mapFragmentReference != null) {
                        mapFragmentReference.onMapReady();
                    }
                }
            }
        }
    }

    public void onMapSizeUpdated() {

        synchronized (mapConfigurationToken) {
            mapConfigurationToken.sizeUpdated = true;
            if(mapConfigurationToken.configured) {
                if(getAdapter() != null && getMapFragmentClass() != null) {
                    MapFragment mapFragmentReference = (MapFragment) getAdapter().getFragmentReference(getMapFragmentClass());
                    if (mapFragmentReference != null) {
                        mapFragmentReference.onMapReady();
                    }
                }
            }
        }
    }

    static class MapConfigurationToken {
        boolean configured = false;
        boolean sizeUpdated = false;
    }
}
