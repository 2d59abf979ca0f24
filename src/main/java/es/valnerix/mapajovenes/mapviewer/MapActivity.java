package es.valnerix.mapajovenes.mapviewer;

import android.os.Build;
import android.os.Bundle;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;

import es.valnerix.mapajovenes.R;

/**
 * Clase pensada para heredar todas las clases que tienen visor de mapas. Para
 * el caso concreto de los gsl proporciona la interfaz homogénea de acceso al
 * mapa. Hereda directamente de la clase GenericMapActivity.
 */
public abstract class MapActivity extends GenericMapActivity {

    /**
     * Library-level facade; facadeApp wraps it and is what callers get from getFacade.
     */
    private CustomMapFacade facade;
    protected Facade facadeApp;

    /**
     * Inicializa el mapa y crea las fachadas de acceso a él.
     */
    @Override
    protected void onInit(final Map map) {

        // Creo la facade del mapa a partir de la dada por la api:
        facade = new CustomMapFacade(map);

        // Añado la capa de google:
        if (getGoogleLayer() != null) {
            // runOnUiThread runs at once when already on the UI thread, otherwise it queues the
            // add, so the Google layer may be added after the rest of this setup.
            runOnUiThread(new Runnable() {
                public void run() {
                    map.addLayer(getGoogleLayer());
                }
            });
        }

        // Both projections are registered on the map before any layer data is drawn.
        map.addProjection("EPSG:900913");
        map.addProjection("EPSG:25830");

        // Selectores de vista normal y de google:
        ViewSelector normalTab = new ViewSelector("NORMAL");
        ViewSelector googleTab = new ViewSelector("GOOGLE");

        map.addControl(normalTab);
        map.addControl(googleTab);

        NameValueList mapOptions = new NameValueList ();

        // Config mapa:
        mapOptions.clear();

        mapOptions.addValue(
            "discriminateFeaturesByGeometryOnDraw",
            getResources().getBoolean (R.bool.discriminate_features_by_geometry_intersection_on_draw));
        mapOptions.addValue(
            "discriminateFeaturesByGeometryOnTouch",
            getResources().getBoolean (R.bool.discriminate_features_by_geometry_intersection_on_touch));

        // On API 19 and above the map is told to disable hardware acceleration; below that it is
        // left enabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mapOptions.addValue("disableHardwareAcceleration", Boolean.valueOf(true));
        } else {
            mapOptions.addValue("disableHardwareAcceleration", Boolean.valueOf(false));
        }
        map.setOptions(mapOptions);

        // Instancio la Facade de la aplicación
        facadeApp = new Facade(facade, normalTab, googleTab,
            getStrategyType());
        facadeApp.setAppInterface(getAppInterface()); // Interfaz con la que
        // se integrará la
        // implementación.

        facade.setOverrideFeatureStyles(false);

        // Asigna la propiedad del vector en la que está el valor que indica
        // si debe ser seleccionable.
        facade.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));

        // Asigna la propiedad del vector para mostrar el label si lo tuviera
        facade.setFeatureLabelPropertyName(getString(R.string.constant_wmsclient_geoJSONStringLabel));

        // Nombre de la propiedad del vector que indica el tipo del feature.
        facade.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));

        // Loading is cleared only after options, facades and property names are all set.
        map.setMapLoading(false);
    }

    /**
     * Retorna la fachada para acceder a las funciones del mapa.
     */
    public Facade getFacade() {
        return this.facadeApp;
    }

    /**
     * Retorna la fachada del mapa.
     */
    protected com.android.gsl_map_lib.Facade getMapFacade() {
        return this.facade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Destruye todo, incluyendo mapas, etc.
    @Override
    protected void onDestroy() {

        // The application facade is destroyed before the library facade it wraps; both fields are
        // nulled even when already null.
        super.onDestroy();

        if (facadeApp != null) {
            facadeApp.destroy();
        }
        facadeApp = null;

        if (facade != null) {
            facade.destroy();
        }
        facade = null;

    }

    /**
     * Subclasses override to change how features are selected.
     */
    protected Facade.StrategyClass getStrategyType() {
        return Facade.StrategyClass.SelectExcludingFeatures;
    }

    protected abstract Facade.AppInterface getAppInterface();
}
