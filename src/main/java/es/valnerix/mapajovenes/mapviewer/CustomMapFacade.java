package es.valnerix.mapajovenes.mapviewer;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

/**
 * Clase con funcionalidad mejorada sobre la estándar de la API de mapas.
 */
public class CustomMapFacade extends com.android.gsl_map_lib.Facade {
    /**
     * Package-private, so only classes in this package can create it.
     */
    CustomMapFacade(Map map) {
        super(map);
    }

    @Override
    public boolean addFeatureList(ArrayList<Feature> featureList,
        final String layerName, boolean zoomToLayer) {
        // Delegates with deleteOnlyLayer set to true.
        return addFeatureList(featureList, layerName, zoomToLayer, true);
    }

    /** \brief Añade una lista de features a la capa vectorial con el nombre
               indicado. Si la capa ya existe se vacía antes de cargar los
               datos; si no existe se crea sobre el mapa.

        \return Resultado de la carga de datos en la capa.

        \collaboration None.
    */
    public boolean addFeatureList(ArrayList<Feature> featureList,
        final String layerName, boolean zoomToLayer, boolean deleteOnlyLayer) {
        // While the map is being destroyed, or after destroy(), the load is skipped and reported
        // as successful.
        if (_map == null || _map.isDestroyingMap()) {
            // Se esta destruyendo el mapa por lo que no hay que pintar nada:
            return true;
        }

        boolean ok = false;

        // Obtenemos la capa. Si ya existe se borran los datos que haya dentro
        // y se carga la nueva lista de features. Si no existe se crea sobre el
        // mapa.
        Layer layer = _map.getLayerByName (layerName);

        Vector vVectorLayer;
        // An existing layer with this name is reused and emptied, so each call replaces the
        // layer's features rather than adding to them.
        if (layer != null) {
            vVectorLayer = (Vector)layer;
            vVectorLayer.clearFeatureList();

            if (deleteOnlyLayer) {
                vVectorLayer.clearFeatureList();
            }
        } else {
            vVectorLayer = new Vector();
            vVectorLayer.setName (layerName);
            // A new layer is added to the map before loading, so the load draws into a layer
            // already on the map.
            _map.addLayer (vVectorLayer, false);
        }

        // The layer's previous centering flag is saved so the caller's zoomToLayer applies only to
        // this load and is restored afterwards.
        boolean zoomToLayerFinal = vVectorLayer.getCenterInNewAddedData();
        vVectorLayer.setCenterInNewAddedData ((zoomToLayer));

        // Realizamos la carga de datos dentro de la capa.
        if (_featureTypeList == null) {
            ok = vVectorLayer.loadData (
                featureList, _FeatureTypePropertyName, _FeatureTypes,
                _FeatureResources, _SelectedFeatureResources, _FeatureStyles,
                _SelectedFeatureStyles, _FeatureSelectablePropertyName,
                _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments,
                _FeatureGeometryDrawStyle);
        } else {
            ok = vVectorLayer.loadData (
                featureList, _FeatureTypePropertyName, _featureTypeList,
                _featureTypeNameList, _FeatureSelectablePropertyName,
                _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
        }

        // Restauramos el valor de centrar los nuevos datos.
        vVectorLayer.setCenterInNewAddedData (zoomToLayerFinal);

        if (_overrideFeatureStyles) {
            _assignFeatureIconsAndStyleValues();
        }

        // Redraws once after all features are loaded instead of per feature.
        if (_map != null ) {
            _map.refreshMap ();
        }

        return ok;
    }

    /** Libera todos los recursos utilizados por el mapa. Se llama en el onDestroy
        de la actividad que lo ha creado.

        \return None.
      */
    public void destroy() {
        // Dropping the map reference first; everything after only clears collections and
        // references held by this facade.
        _map = null;

        _noVectorLayer = null;
        _FeatureTypePropertyName = null;
        // Collections are emptied before the reference is dropped, so other holders of the same
        // collection also see them empty.
        if (_FeatureTypes != null) {
            _FeatureTypes.clear();
        }
        _FeatureTypes = null;

        // Bitmaps
        if (_FeatureResources != null) {
            _FeatureResources.clear();
        }
        _FeatureResources = null;
        _FeatureResourcesPosition = null;
        _FeatureResourcesPixelPosition = null;

        // Bitmaps de entidades seleccionadas
        if (_SelectedFeatureResources != null) {
            _SelectedFeatureResources.clear();
        }
        _SelectedFeatureResources = null;
        _SelectedFeatureResourcesPosition = null;
        _SelectedFeatureResourcesPixelPosition = null;

        // Gráficos
        if (_FeatureStyles != null) {
            _FeatureStyles.clear();
        }
        _FeatureStyles = null;

        if (_SelectedFeatureStyles != null) {
            _SelectedFeatureStyles.clear();
        }
        _SelectedFeatureStyles = null;

        _FeatureSelectablePropertyName = null; //!< Nombre de la propiedad que indica si un feature es selecionable o no.
        _FeatureNavigablePropertyName = null; //!< Nombre de la propiedad que indica si el feature se debe considerar un nodo navegable.

        _FeatureLabelPropertyName = null; //!< Nombre de la propiedad que tendrá la etiqueta de la feature.

        _FeatureGeometryDrawSegments = null;

        _FeatureGeometryDrawStyle = null;   //!< Estilo de la geometría.
        _FeatureIconFactory = null;
        _SelectedFeatureIconFactory = null;

        if (_featureTypeList != null) {
            _featureTypeList.clear();
        }
        _featureTypeList = null;

        if (_featureTypeNameList != null) {
            _featureTypeNameList.clear();
        }
        _featureTypeNameList = null;
    }

}
