package es.valnerix.mapajovenes.mapviewer;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import es.valnerix.mapajovenes.ActivityLocator;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.activity.BaseMapActivity;

/**
 * Localiza al usuario en el mapa para los GSL.
 */
public class MapLocator extends ActivityLocator {
    /**
     * Read from configuration; when false, activateNavigatorMode never changes the map.
     */
    private boolean mNavigatorModeEnabled = false;
    private boolean mCenterOnFirstLocation = true;
    private Facade mMapViewerFacade;
    private ImageView mLocationButton;

    public MapLocator(Activity main, Facade mapViewerFacade,
        ImageView locationButton, Boolean wasUserLocated, int activityForResultRequestCode) {
        super(main, wasUserLocated, activityForResultRequestCode);

        mNavigatorModeEnabled = main.getResources().getBoolean(
            R.bool.config_viewer_navigation_mode_enabled);

        mMapViewerFacade  = mapViewerFacade;

        mLocationButton = locationButton;
        // The button starts in the no-location state until a location arrives.
        if (mLocationButton != null) {
            mLocationButton.setImageResource(R.drawable.btn_nolocation);
            mLocationButton.setClickable(true);
            mLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In navigator mode a tap only recenters on a fresh location; otherwise a tap
                    // turns navigator mode on if a fresh location exists and always asks for a
                    // location check.
                    if (mMapViewerFacade != null && mMapViewerFacade.isNavigatorModeActive()) {
                        if (!mLocationLost && mLocation != null && mMapViewerFacade != null) {
                            mMapViewerFacade.centerMap(mLocation);
                        }
                    } else {
                        if (!mLocationLost && mLocation != null) {
                            activateNavigatorMode(true);
                        }
                        checkLocation(true);
                    }
                }
            });
        }

        mLocatorListener = new LocatorListener() {
            /** Indica si en esta localización ya hemos centrado el mapa. */
            boolean mCentered = false;

            @Override
            public void onLocationOk(Location location) {
                // En cualquier caso pintamos la nueva localización, esté antigua, nueva,
                // posicionada o en modo navegación.
                if (mLocationButton != null) {
                    if (mMapViewerFacade.isNavigatorModeActive()) {
                        mLocationButton.setImageResource(R.drawable.btn_mylocation);
                    } else {
                        mLocationButton.setImageResource(R.drawable.btn_mylocation);
                    }
                }

                // The user marker is drawn on every good fix; the last argument is true only
                // outside navigator mode.
                mMapViewerFacade.drawUser((BaseMapActivity) getActivity(), location,
                        R.drawable.ic_user_normal,
                        !mMapViewerFacade.isNavigatorModeActive());
            }

            @Override
            public void onLocationLost() {
                // En cualquier caso pintamos la última localización conocida.

                if (mLocationButton != null) {
                    mLocationButton.setImageResource(R.drawable.btn_nolocation);
                }

                // A lost location still shows the last known one, with the stale icon.
                Location lastKnownLocation = getLocation();
                if (lastKnownLocation != null) {
                    mMapViewerFacade.drawUser((BaseMapActivity) mMain,
                        lastKnownLocation, R.drawable.ic_user_stale,
                        !mMapViewerFacade.isNavigatorModeActive());

                    // In navigator mode the map is centered on the last known location once and
                    // navigator mode is then turned off.
                    if (mMapViewerFacade.isNavigatorModeActive()) {
                        mMapViewerFacade.centerMap(lastKnownLocation);

                        // Que ya no estamos en modo navegación:
                        activateNavigatorMode(false);
                    }
                }
            }

            @Override
            public boolean callOnLocationLostOnHandleLastKnownLocation() {
                return (mMapViewerFacade != null &&
                    mMapViewerFacade.isUserLocationDrawn());
            }

            @Override
            public void handleLastKnownLocation(Location lastKnownLocation,
                boolean addAsLastKnownLocationPlus) {
                if (mMapViewerFacade != null) {
                    // A location passed as the plus variant is always centered on, without the
                    // first-location rules.
                    if (addAsLastKnownLocationPlus) {
                        mMapViewerFacade.centerMap(lastKnownLocation);
                    } else {
                        // Queremos centrar en el primer cambio de localización?
                        boolean doCentering = getCenterOnFirstLocation();

                        // Es el primer cambio de localización?
                        if (getFirstLocationChanged()) {
                            // En el pasado el usuario habia sido posicionado?
                            Boolean bWasUserLocated = getWasUserLocated();

                            // Solo se centra si el usuario no habia sido
                            // localizado antes y se quiere centrar en la primera
                            // localización; se activa el modo navegación.
                            if (bWasUserLocated != null) {
                                doCentering = !bWasUserLocated && getCenterOnFirstLocation();
                                activateNavigatorMode(true);
                            }
                        }

                        // Centramos y comprobamos si estamos en la primera
                        // posición:
                        if (doCentering) {
                            mMapViewerFacade.centerMap(lastKnownLocation);

                            // Lanzamos el evento de primera localización para que pueden hacer otras
                            // cosas.
                            if (wasUserLocated == null || !wasUserLocated) {
                                onFirstLocationCentered(lastKnownLocation);
                            }
                        }
                    }
                }
            }

            @Override
            public void onBeforeLocationChanged(Location lastKnownLocation) {
                Facade fc = mMapViewerFacade;
                mCentered = false;

                // Centering here happens only while the user marker is not yet drawn, so later
                // updates do not move the map through this path.
                if (lastKnownLocation != null && (!fc.isUserLocationDrawn())) {
                    // Queremos centrar en el primer cambio de localización?
                    boolean doCentering = getCenterOnFirstLocation();

                    // En el pasado el usuario habia sido posicionado?
                    Boolean bWasUserLocated = getWasUserLocated();

                    // Es el primer cambio de localización?
                    if (getFirstLocationChanged() && bWasUserLocated != null) {
                        // Solo se centra si el usuario no habia sido localizado
                        // antes y se quiere centrar en la primera localización.
                        doCentering = !bWasUserLocated && getCenterOnFirstLocation();
                    }

                    // Centramos y comprobamos si estamos en la primera posición:
                    if (doCentering) {
                        fc.centerMap(lastKnownLocation);
                        mCentered = true;

                        // Lanzamos el evento de primera localización para saber la
                        // primera vez que se pone la localización.
                        if (bWasUserLocated == null || !bWasUserLocated) {
                            onFirstLocationCentered(lastKnownLocation);
                        }
                    }
                }
            }

            @Override
            public void onAfterLocationChanged(Location lastKnownLocation) {
                Facade fc = mMapViewerFacade;

                // Si estamos en modo navegador centramos el mapa en la nueva
                // localización. En otro caso no se hace nada:
                if (lastKnownLocation != null && mMapViewerFacade.isNavigatorModeActive() && !mCentered) {
                    fc.centerMap(lastKnownLocation);
                }
                // Reset so the next update starts without a pending center.
                mCentered = false;
            }

            @Override
            public void onNotAvailableProvider(String lastKnownProvider) {
                // Si tiene activado el modo navegador y se va el GPS se quita el
                // modo navegación.
                if (mMapViewerFacade.isNavigatorModeActive()) {
                    // Goes straight to the facade, so the location button image is not changed
                    // here.
                    mMapViewerFacade.navigatorMode(false);
                }
            }

            @Override
            public void onLocationDialogOk(int resultLocation) {
                onLocationDialogOkPressed(resultLocation);
            }

            @Override
            public void onLocationDialogCancel(int resultLocation) {
                onLocationDialogCancelPressed(resultLocation);
            }
        };

        // Configured in seconds and stored in milliseconds, e.g. "30" becomes 30000; a non-numeric
        // value throws NumberFormatException.
        mLocationNewerInterval = Integer.valueOf(mMain.getString(R.string
            .config_locationNewerInterval)).intValue() * 1000;

        mMaxLastKnownLocationAge = Integer.valueOf(mMain.getString(R.string
            .config_maxLastKnownLocationAge)).intValue() * 1000;

        // Used as configured, with no unit conversion.
        mMaxLocationAccuracy = Integer.valueOf(mMain.getString(R.string
            .config_maxLocationAccuracy)).intValue();
    }

    /** Permite redefinir en una heredada que pasa una vez se ha centrado por
        primera vez.

        \return None

        \collaboration None.
    */
    protected void onFirstLocationCentered (Location location) {
    }

    /** Handler llamado cuando se ha pulsado el botón a true del diaógo lanzado
        para localizar. Si se hereda y redefine se podra realizar una gestón
        cuando el usuario ha aceptado localizarse.

        \return None

        \collaboration None.
    */
    protected void onLocationDialogOkPressed(int locateRequestType) {
    }

    /** Handler llamado cuando se ha pulsado el botón a false del diaógo lanzado
        para localizar. Si se hereda y redefine se podra realizar una gestón
        cuando el usuario no acepta la localización.

        \return None

        \collaboration None.
    */
    protected void onLocationDialogCancelPressed(int locateRequestType) {
    }

    /** Asigna el valor de que cuando la primera localización se centre en ella. A true por defecto.

        \param value El nuevo valor para la variable.

        \return None
     */
    public void setCenterOnFirstLocation(boolean value) {
        mCenterOnFirstLocation = value;
    }

    /** Retorna si hay auto centrado la primera vez que se obtiene una
        posición válida.

        \return Si se realiza auto centrado la primera vez que se localiza al
        user.

        \collaboration None.
    */
    public boolean getCenterOnFirstLocation() {
        return mCenterOnFirstLocation;
    }

    /** Activa o desactiva el modo navegación del mapa, si está habilitado, y
        actualiza el botón de localización.

        \param toActive Nuevo estado del modo navegación.

        \return None

        \collaboration None.
    */
    public void activateNavigatorMode(boolean toActive) {
        // Does nothing unless navigator mode is enabled in configuration and the requested state
        // differs from the current one.
        if (mNavigatorModeEnabled && toActive != mMapViewerFacade.isNavigatorModeActive()) {
            mMapViewerFacade.navigatorMode (toActive);

            // Cambiamos el botón de localizarnos.
            if (mLocationButton != null) {
                // Both branches show the located icon unless navigation is turned off after the
                // location was lost.
                if (toActive) {
                    mLocationButton.setImageResource(R.drawable.btn_mylocation);
                } else {
                    // Sin navegación mostramos el botón de localizado salvo que
                    // se haya perdido la localización.
                    if (!mLocationLost) {
                        mLocationButton.setImageResource(R.drawable.btn_mylocation);
                    } else {
                        mLocationButton.setImageResource(R.drawable.btn_nolocation);
                    }
                }
            }
        }
    }

    /** Libera el botón de localización y la fachada del mapa.

        \return None

        \collaboration None.
    */
    @Override
    public void onDestroy() {
        // The click listener is removed and references dropped so the button and facade are not
        // kept alive by this locator.
        super.onDestroy();

        if (mLocationButton != null) {
            mLocationButton.setOnClickListener(null);
        }
        mLocationButton = null;
        mMapViewerFacade = null;
    }
}
