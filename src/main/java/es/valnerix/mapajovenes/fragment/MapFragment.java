package es.valnerix.mapajovenes.fragment;

import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.activity.BaseMapActivity;
import es.valnerix.mapajovenes.activity.MainActivity;
import es.valnerix.mapajovenes.activity.MainMapActivity;
import es.valnerix.mapajovenes.mapviewer.Facade;
import es.valnerix.mapajovenes.model.Category;

/**
 * Fragment con el mapa.
 */
public class MapFragment extends BaseMapFragment {
    /**
     * Becomes true only after drawPOIs has reached a facade and a category list.
     */
    Boolean mDataDrawn = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map;
    }

    @Override
    protected Class<?> getMapActivityClass() {
        return MainMapActivity.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDataDrawn = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mDataDrawn) {
            // The current activity of the local manager is the embedded map activity started from
            // the tab intent.
            MainMapActivity mapActivity = (MainMapActivity) getLocalActivityManager().getCurrentActivity();
        }

        super.onResume();
    }

    /** \brief Recorre las categorías y pinta los pois de cada una de ellas en el
               mapa. El nombre de la capa será el de la categoría a la que pertenece
               el poi.

        \return None

        \collaboration None.
    */
    public void drawPOIs() {
        // Both casts throw if the embedded activity is not a MainMapActivity or the host is not a
        // MainActivity.
        MainMapActivity mapActivity = (MainMapActivity) getLocalActivityManager().getCurrentActivity();

        MainActivity mainActivity = (MainActivity) getActivity();

        Facade facade = mapActivity.getFacade();
        // With no facade or no categories nothing is drawn and mDataDrawn keeps its value.
        if (facade != null && mainActivity.getCategories() != null) {
            // Recorremos las categorías y pintamos sus pois con el nombre de la
            // categoría como nombre de capa.
            for (Category category: mainActivity.getCategories()) {
                // Each category becomes its own layer named after it, so two categories with the
                // same name share, and overwrite, one layer.
                facade.drawPOIs(category.getPois(), true, category.getName());
            }

            mDataDrawn = true;
        }
    }

    /** \brief Redimensiona el mapa con el tamaño que le llega cómo parámetro. Si no
               hay la referencia con el mapa de la actividad no hace nada.

        \return None

        \collaboration None.
    */
    public void resizeMap(int width, int height) {
        // Does nothing before the embedded map activity exists.
        if (getLocalActivityManager() != null) {
            MainMapActivity mapActivity = (MainMapActivity) getLocalActivityManager().getCurrentActivity();
            if (mapActivity != null) {
                mapActivity.resizeMap(width, height);
            }
        }
    }

    /** \brief Informa a la actividad de mapa de que se ha concedido el permiso
               de localización del usuario.

        \return None

        \collaboration None.
    */
    public void onLocationPermissionGranted() {
        if (getLocalActivityManager() != null) {
            BaseMapActivity mapActivity = (BaseMapActivity) getLocalActivityManager().getCurrentActivity();
            // Casting a null reference does not throw, so the check after the cast still guards
            // the call.
            if (getLocalActivityManager().getCurrentActivity() != null) {
                mapActivity.onLocationPermissionGranted();
            }
        }
    }

    /** \brief Informa a la actividad de mapa de que se ha denegado el permiso
               de localización del usuario.

        \return None

        \collaboration None.
    */
    public void onLocationPermissionDenied() {
        if (getLocalActivityManager() != null) {
            BaseMapActivity mapActivity = (BaseMapActivity) getLocalActivityManager().getCurrentActivity();
            if (mapActivity != null) {
                mapActivity.onLocationPermissionDenied();
            }
        }
    }

    /** \brief Avisa a la actividad de mapa de que ya se ha creado el mapa y se
               puede operar con él.

        \return None

        \collaboration None.
    */
    public void onMapReady() {
        if (getLocalActivityManager() != null) {
            MainMapActivity mapActivity = (MainMapActivity) getLocalActivityManager().getCurrentActivity();
            if (mapActivity != null) {
                mapActivity.onMapReady();
            }
        }
    }
}
