package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class extending the {@link Layer} class which adds the availability to show a vector dataset in the map
 */
public class Vector extends Layer implements ActionListener {

    /**
     * Background tasks started by this layer and not yet finished, kept so onBeforeRemove can
     * cancel them. Null until the first one is registered.
     */
    protected List<VectorAsyncTask> mTasks;

    /**
     * Array with the features to be shown within the layer.
     */
    protected ArrayList<Feature> _featureList = new ArrayList<>();

    /**
     * Format to parse the data of the layer.
     */
    protected Format _format = null;

    /**
     * Flag to show whether it has to center the map after introducing new data.
     */
    protected boolean _centerInNewAddedData = false;

    /**
     * Tolerance margin to compute touch actions over the features included in the layer. Large values increase the margin around the geometries and the
     * possibility to select it if it is touched.
     */
    protected int _touchingTolerance = 0;

    /**
     * Array containing the map tips shown over the vector layer features.
     */
    protected ArrayList<MapTip> _mapTipList = new ArrayList<>();

    /**
     * Number of the shown Map Tips. Used to close the Map Tips when there are not views shown over the layer.
     */
    protected int _ShowingMapTipCount = 0;

    /**
     * Flag to destroy the Map Tips when they are hidden (reduces memory overhead)
     */
    protected boolean _destroyMapTipOnClose = false;

    /**
     * Flag to deselect the features of the layer, if a click event occurs in a portion of the map out of the area of the layer features.
     */
    protected boolean _unselectFeaturesOnMapClick = false;

    /**
     * Flag to enable/disable touching functionality for the layer features
     */
    protected boolean _touchingEnabled = true;

    /**
     * Array to reuse the icon bitmaps previously loaded for markers. It avoids recreating the bitmaps several times and reduces the memory overhead.
     */
    protected HashMap<Integer, Bitmap> _iconList = new HashMap<>();

    /**
     * Flag to enable the Map Tip functionality
     */
    protected boolean _showMaptipEnabled = true;

    /**
     * Flag to enable the feature selection mechanism
     */
    protected boolean _selectionEnabled = true;

    /**
     * Flag to indicate if the marker bitmaps used by marker features have to be recycled on feature deletion. Recycling the bitmaps of the features of the
     * Vector layer reduces memory overhead.
     */
    protected boolean _recicleMarkerBitmapsOnDelete = false;

    /**
     * Flag to indicate if the map must be refreshed when zoom is changed.
     */
    protected boolean _mRefreshOnZoomChange = false;

    /**
     * Flag to indicate if it must compute the orientation for the labels of the line/polygon vector geometries. Compute the rotation angle introduces an
     * overhead after drawing the geometries.
     */
    protected boolean _computeLabelOrientation = false;

    /**
     * Default constructor.
     */
    public Vector() {
        init();

        // A layer built this way is never hidden by scale.
        _visibilityScaleLimited = false;
    }

    /**
     * Constructor, where just the scale filtering is indicated.
     *
     * @param scaleLimit Scale for not showing the layer.
     */
    public Vector(double scaleLimit) {
        init();

        // The layer hides when the map scale is at or above scaleLimit (see actionPerformed).
        _visibilityScaleLimited = true;
        _maxVisibleScale = scaleLimit;
    }

    /**
     * Constructor, where a name is assigned to the layer
     *
     * @param name Name of the layer
     */
    public Vector(String name) {
        super(name);

        // This constructor does not change _visibilityScaleLimited.
        init();
    }

    /**
     * Constructor, where a name and a scale are assigned to the layer
     *
     * @param name       Name of the layer
     * @param scaleLimit Maximum scale for display the layer (above it, it is not shown)
     */
    public Vector(String name, double scaleLimit) {
        super(name);

        init();

        _visibilityScaleLimited = true;
        _maxVisibleScale = scaleLimit;
    }

    /**
     * Initialization of some variables of the class: Type of the layer.
     */
    public void init() {
        // Called by every constructor. An override of init runs instead of this one, before the
        // subclass's own field initialisers.
        setType("Vector");
    }

    /**
     * The task list is created lazily. mTasks is null before the first registration and again
     * after clearPendingTasks.
     */
    protected void registerTask(VectorAsyncTask task) {
        if (mTasks == null) {
            mTasks = new ArrayList<>();
        }
        mTasks.add(task);
    }

    protected void removeTask(VectorAsyncTask task) {
        if (mTasks != null && !mTasks.isEmpty()) {
            mTasks.remove(task);
        }
    }

    /**
     * Cancels every registered task. The list is copied and mTasks is dropped first, so a
     * removeTask call caused by a cancellation finds no list and cannot change the copy being
     * walked. Passing true interrupts a task whose background pass is already running. Tasks
     * started without a before handler, such as the label passes in draw, were never registered
     * and are not cancelled here.
     */
    protected void clearPendingTasks() {
        if (mTasks != null && !mTasks.isEmpty()) {
            List<VectorAsyncTask> tasks = new ArrayList<>(mTasks);

            mTasks.clear();
            mTasks = null;

            for (VectorAsyncTask task : tasks) {
                task.cancel(true);
            }
        }
    }

    protected void assignFeatureListToMap(Map map) {
        int l = _featureList.size();
        for (int i = 0; i < l; i++) {
            _featureList.get(i).assignToMap(map);
        }
    }

    /**
     * Method for setting the map related to the layer instance. When the map is set, the features are assigned to the map in background and the layer
     * is refreshed afterwards.
     *
     * @param map The Map instance for creating the layer
     */
    @Override
    public void setMap(final Map map) {
        _activeLoadingIconControl = false;
        super.setMap(map, false);

        new VectorAsyncTask(new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    registerTask((VectorAsyncTask) object);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                assignFeatureListToMap(map);
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
                refresh();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
            }
        }).execute();
    }

    /**
     * Method for getting the number of features included in the vector layer.
     *
     * @return The number of existing features
     */
    public int getNumFeatures() {
        // Returns 0 once onBeforeRemove has set the list to null.
        return _featureList != null ? _featureList.size() : 0;
    }

    /**
     * Method for getting the a vector feature in the list of the vector layer
     *
     * @param index The index of the vector inclided in the layer
     * @return The feature to be got
     */
    public Feature getFeature(int index) {
        Feature feat = null;

        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < _featureList.size()) {
            feat = _featureList.get(index);
        }

        return feat;
    }

    /**
     * Method for adding a feature to the vector layer.
     *
     * @param feature The feature to be added.
     */
    public void addFeature(Feature feature) {
        // The recycle flag is copied when the feature is added. Changing
        // setRecicleMarkerBitmapsOnDelete later does not affect features already in the layer.
        feature.setRecicleMarkerBitmapOnDelete(getRecicleMarkerBitmapsOnDelete());
        _featureList.add(feature);
        feature.setLayer(this);

        //Lanza evento
        _events.trigger(new Event("addfeature", feature));
    }

    /**
     * Method for removing a feature to the vector layer.
     *
     * @param feature The feature to be removed.
     */
    public void removeFeature(Feature feature) {
        _featureList.remove(feature);

        //Lanza evento
        _events.trigger(new Event("removefeature", feature));

        // Runs after removefeature has fired, so listeners see the feature already off the list
        // but not yet taken off the map.
        feature.removeFromMap(getMap());
    }

    /**
     * Method for removing all the features of the Vector layer
     */
    public void removeAllFeatures() {
        if (_map != null) {
            int len = getNumFeatures();
            // Re-reads the size after each removal and always removes index 0, because
            // removeFeature shrinks the list. Nothing is removed while the layer has no map.
            for (int i = len; i > 0; i = getNumFeatures()) {
                Feature feature = getFeature(0);
                removeFeature(feature);
            }
            clearFeatureList();
        }
    }

    /**
     * Method for removing all the elements of the features array
     */
    public void clearFeatureList() {
        // Only empties the list. Unlike removeAllFeatures, it does not take the features off the
        // map.
        _featureList.clear();
    }

    /**
     * Method to deselect all the features of the layer
     */
    public void unselectFeatures() {
        // Deselection runs in the background, and the map is refreshed once it finishes.
        new VectorAsyncTask(new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    registerTask((VectorAsyncTask) object);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (_featureList != null) {
                    int l = _featureList.size();
                    for (int i = 0; i < l; i++) {
                        getFeature(i).unselect();
                    }
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
                refresh();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
            }
        }).execute();
    }

    /**
     * Method to deselect all the features of the layer except the one with the given id
     *
     * @param id Id of the feature that keeps its selection
     */
    public void unselectFeatures(final String id) {
        new VectorAsyncTask(new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    registerTask((VectorAsyncTask) object);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                int l = _featureList.size();
                for (int i = 0; i < l; i++) {
                    // Keeps the selection only of features whose id equals id. A null id, or a
                    // feature without an id, is always unselected.
                    if (id == null || getFeature(i).getId() == null || id.compareTo(getFeature(i).getId()) != 0) {
                        getFeature(i).unselect();
                    }
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
                refresh();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
            }
        }).execute();
    }

    /**
     * Method for changing the projection for the array of features. The parent changeProjection method is executed.
     *
     * @param proj Code of the projection system being used
     */
    @Override
    public void changeProjection(final String proj) {
        // The layer's own projection changes first, on the calling thread. Features are converted
        // in the background, and the map is refreshed afterwards.
        super.changeProjection(proj);

        new VectorAsyncTask(new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    registerTask((VectorAsyncTask) object);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                int l = _featureList.size();
                for (int i = 0; i < l; i++) {
                    _featureList.get(i).changeProjection(proj);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
                refresh();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
            }
        }).execute();
    }

    /**
     * Definition of a method that prepares the class to load the specific information to represent in the layer
     *
     * @param featureList  List with the features to be added to the layer.
     * @param typePropertyName  Property in the pointFeatures used to set the styles when the features are created.
     * @param keys         Graphic configurations for each feature type.
     * @param values       Names of the feature types, matching the graphic configurations by index.
     * @param selectablePropertyName Property in the features used to determine if the features are selectable.
     * @return A flag indicating that the process of adding data was correct or not.
     */
    public boolean loadData(final ArrayList<Feature> featureList, final String typePropertyName, final ArrayList<FeatureTypeGraphicConf> keys,
                            final ArrayList<String> values, final String selectablePropertyName, final String navigablePropertyName, final String labelPropertyName) {
        if (featureList != null) {
            try {
                int l = featureList.size();
                Extent extent = null;
                // Features are added on the calling thread, each one firing an addfeature event.
                // Their bounds are merged only when centering is on and the layer has a map.
                for (int i = 0; i < l; i++) {
                    Feature feature = featureList.get(i);
                    addFeature(feature);
                    if (_centerInNewAddedData && _map != null && feature.getGeometry() != null) {
                        Extent geomExtent = feature.getGeometry().getBounds();
                        if (geomExtent != null) {

                            if (extent == null) {
                                // Cloned so that widening the union below never changes the first
                                // feature's own bounds.
                                extent = geomExtent.clone();
                            } else {
                                // Bounds in another projection are converted on a copy, leaving
                                // the feature's geometry untouched, so the union stays in the
                                // first feature's projection.
                                if ((geomExtent.getProjection().compareTo(extent.getProjection()) != 0)) {
                                    geomExtent = geomExtent.clone();
                                    geomExtent.changeProjection(extent.getProjection());
                                }

                                // Widens the union to cover this geometry. For example,
                                // (0,0)-(10,10) merged with (5,-2)-(12,8) gives (0,-2)-(12,10).
                                if (geomExtent.getMinX() < extent.getMinX()) {
                                    extent.setMinX(geomExtent.getMinX());
                                }

                                if (geomExtent.getMinY() < extent.getMinY()) {
                                    extent.setMinY(geomExtent.getMinY());
                                }

                                if (geomExtent.getMaxX() > extent.getMaxX()) {
                                    extent.setMaxX(geomExtent.getMaxX());
                                }

                                if (geomExtent.getMaxY() > extent.getMaxY()) {
                                    extent.setMaxY(geomExtent.getMaxY());
                                }
                            }
                        }
                    }
                }

                // Style, selectable, navigable and label settings are applied in the background to
                // every feature in the layer, not only to the ones just added. onDataLoaded, which
                // fires dataloaded and refreshes, runs only after that pass.
                new VectorAsyncTask(new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            registerTask((VectorAsyncTask) object);
                        }
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        int l = _featureList.size();
                        for (int i = 0; i < l; i++) {
                            Feature feature = _featureList.get(i);

                            if (feature != null) {
                                // values must be non-null whenever keys is, since setFeatureStyle
                                // looks the type up in it.
                                if (typePropertyName != null && keys != null) {
                                    setFeatureStyle(feature, typePropertyName, keys, values);
                                }

                                if (selectablePropertyName != null) {
                                    _setFeatureSelectable(feature, selectablePropertyName);
                                }

                                if (navigablePropertyName != null) {
                                    _setFeatureNavigable(feature, navigablePropertyName);
                                }

                                if (labelPropertyName != null) {
                                    _setFeatureLabel(feature, labelPropertyName);
                                }
                            }
                        }
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            removeTask((VectorAsyncTask) object);
                        }
                        onDataLoaded();
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            removeTask((VectorAsyncTask) object);
                        }
                    }
                }).execute();

                if (extent != null) {
                    if (!_map.isMapLoading()) {
                        // Centers on the merged bounds one zoom level out from the fitting zoom,
                        // to leave a margin: for a fitting zoom of 12 the map moves to zoom 11.
                        // Skipped while the map is still loading.
                        _map.moveTo(extent.getCenter(), _map.getZoomForExtent(extent) - 1);
                    }
                }

                // True means the features were added and styling was scheduled. Styling has not
                // run yet, and an exception in the background pass is not caught here.
                return true;
            } catch (Exception e) {
                Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
                return false;
            }
        }

        return false;
    }

    /**
     * Definition of a method that prepares the class to load the specific information to represent in the layer
     *
     * @param featureList   List with the features to be added to the layer.
     * @param typePropertyName   Property in the pointFeatures used to set the styles when the features are created.
     * @param keys          Type values used to look up the styles of each feature.
     * @param selectablePropertyName  Property used to check whether the feature is selectable or not.
     * @param navigablePropertyName   Property used to check whether the feature is navigable or not (geometrycollections can be specified as navigable to show navigation
     *                       controls on maptip)
     * @param geometryDrawSegments   Flags to activate/inactivate the drawing of the segments of the geometry
     * @param geometryDrawStyle Styles to be used when compute the drawing of the geometry segments
     * @return A flag indicating that the process of adding data was correct or not.
     */
    public boolean loadData(final ArrayList<Feature> featureList, final String typePropertyName, final ArrayList<String> keys,
                            final ArrayList<Integer> resources, final ArrayList<Integer> selectedResources, final ArrayList<Paint> styles,
                            final ArrayList<Paint> selectedStyles, final String selectablePropertyName, final String navigablePropertyName,
                            final boolean[] geometryDrawSegments, final Geometry.GeometrySegmentStyle[] geometryDrawStyle) {
        if (featureList != null) {
            try {
                int l = featureList.size();
                Extent extent = null;
                for (int i = 0; i < l; i++) {
                    Feature feature = featureList.get(i);
                    addFeature(feature);
                    if (_centerInNewAddedData && _map != null && feature.getGeometry() != null) {
                        Extent geomExtent = feature.getGeometry().getBounds();
                        if (geomExtent != null) {

                            // Bounds are merged as they are, with no projection conversion. The
                            // features must share one projection for the union to be right.
                            if (extent == null) {
                                extent = geomExtent.clone();
                            } else {
                                if (geomExtent.getMinX() < extent.getMinX()) {
                                    extent.setMinX(geomExtent.getMinX());
                                }

                                if (geomExtent.getMinY() < extent.getMinY()) {
                                    extent.setMinY(geomExtent.getMinY());
                                }

                                if (geomExtent.getMaxX() > extent.getMaxX()) {
                                    extent.setMaxX(geomExtent.getMaxX());
                                }

                                if (geomExtent.getMaxY() > extent.getMaxY()) {
                                    extent.setMaxY(geomExtent.getMaxY());
                                }
                            }
                        }
                    }
                }

                // Same centering as the other loadData, one zoom level out from the fit, but here
                // it happens before styling is scheduled.
                if (extent != null) {
                    if (!_map.isMapLoading()) {
                        _map.moveTo(extent.getCenter(), _map.getZoomForExtent(extent) - 1);
                    }
                }
                new VectorAsyncTask(new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            registerTask((VectorAsyncTask) object);
                        }
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        int l = _featureList.size();
                        for (int i = 0; i < l; i++) {
                            Feature feature = _featureList.get(i);

                            if (feature != null) {
                                if (typePropertyName != null && keys != null) {
                                    _setFeatureStyle(feature, typePropertyName, keys, resources, selectedResources, styles, selectedStyles, geometryDrawSegments, geometryDrawStyle);
                                }

                                if (selectablePropertyName != null) {
                                    _setFeatureSelectable(feature, selectablePropertyName);
                                }

                                if (navigablePropertyName != null) {
                                    _setFeatureNavigable(feature, navigablePropertyName);
                                }
                            }
                        }
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            removeTask((VectorAsyncTask) object);
                        }
                        onDataLoaded();
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object object) {
                        if (object != null && object instanceof VectorAsyncTask) {
                            removeTask((VectorAsyncTask) object);
                        }
                    }
                }).execute();

                return true;
            } catch (Exception e) {
                Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
                return false;
            }
        }

        return false;
    }

    /**
     * Method that specifies the method to be executed after loading the data of the layer.
     */
    protected void onDataLoaded() {
        _events.trigger(new Event("dataloaded", _name));

        refresh();
    }

    /**
     * Method to assign the symbologies to the features included in the vector layer.
     *
     * @param feature         Feature used for setting the styles.
     * @param typePropertyName     Property in the pointFeatures used to set the styles when the features are created.
     * @param featureTypeConfs     Graphic configurations for each feature type.
     * @param values          Names of the feature types, matching the graphic configurations by index.
     */
    public void setFeatureStyle(Feature feature, String typePropertyName, ArrayList<FeatureTypeGraphicConf> featureTypeConfs, ArrayList<String> values) {
        // Styles one feature by reading its type attribute, finding that type in values, and using
        // the configuration at the same index in featureTypeConfs. Does nothing without a
        // geometry, a map or configurations, or when the attribute is missing. The attribute must
        // be a String, or the cast throws.
        if (feature.getGeometry() != null && _map != null && featureTypeConfs != null) {
            String type = (String) feature.getAttributeValue(typePropertyName);

            if (type != null) {

                // values must be non-null and parallel to featureTypeConfs, index for index.
                int ind = values.indexOf(type);

                if (ind >= 0) {
                    // Markers are built only for Point geometries whose configuration has a
                    // resource.
                    if (feature.getGeometry() instanceof Point && featureTypeConfs.get(ind).getResource() != null) {
                        Marker normalMarker;

                        // Reuses the cached bitmap, or decodes it and caches it
                        if (_iconList.containsKey(featureTypeConfs.get(ind).getResource())) {
                            // The same Bitmap instance is shared by every marker built from this
                            // resource id in this layer.
                            normalMarker = new Marker(_iconList.get(featureTypeConfs.get(ind).getResource()));
                        } else {
                            // The decoded bitmap stays in _iconList until onBeforeRemove clears
                            // the cache.
                            Bitmap icon = BitmapFactory.decodeResource(_map.getContext().getResources(), featureTypeConfs.get(ind).getResource());

                            normalMarker = new Marker(icon);
                            _iconList.put(featureTypeConfs.get(ind).getResource(), icon);
                        }

                        // A relative marker position wins over a pixel gravity point when both are
                        // configured.
                        if (featureTypeConfs.get(ind).getResourcePosition() != null) {
                            normalMarker.setMarkerPosition(featureTypeConfs.get(ind).getResourcePosition());
                        } else if (featureTypeConfs.get(ind).getResourcePixelPosition() != null) {
                            normalMarker.setGravityPoint(featureTypeConfs.get(ind).getResourcePixelPosition());
                        }

                        feature.setIconImage(normalMarker);

                        if (featureTypeConfs.get(ind).getSelectedResource() != null) {
                            Marker selectedMarker;

                            if (_iconList.containsKey(featureTypeConfs.get(ind).getSelectedResource())) {
                                selectedMarker = new Marker(_iconList.get(featureTypeConfs.get(ind).getSelectedResource()));
                            } else {
                                Bitmap icon = BitmapFactory.decodeResource(_map.getContext().getResources(), featureTypeConfs.get(ind).getSelectedResource());
                                selectedMarker = new Marker(icon);

                                _iconList.put(featureTypeConfs.get(ind).getSelectedResource(), icon);
                            }

                            if (featureTypeConfs.get(ind).getSelectedResourcePosition() != null) {
                                selectedMarker.setMarkerPosition(featureTypeConfs.get(ind).getSelectedResourcePosition());
                            } else if (featureTypeConfs.get(ind).getSelectedResourcePixelPosition() != null) {
                                selectedMarker.setGravityPoint(featureTypeConfs.get(ind).getSelectedResourcePixelPosition());
                            }

                            feature.setSelectedIconImage(selectedMarker);
                        }
                    }

                    if (featureTypeConfs.get(ind).getStyle() != null) {
                        feature.addStyle(featureTypeConfs.get(ind).getStyle());
                        // addStyle appends, so the last index is the style just added, and it
                        // becomes the active one. The normal style is appended before the selected
                        // style below, so each gets its own index.
                        feature.selectStyle(feature.getNumStyles() - 1);
                    }

                    if (featureTypeConfs.get(ind).getStylePerScaleList() != null || featureTypeConfs.get(ind).getSelectedStylePerScaleList() != null
                        || featureTypeConfs.get(ind).getBorderStylePerScaleList() != null || featureTypeConfs.get(ind).getSelectedBorderStylePerScaleList() != null
                        || featureTypeConfs.get(ind).getLabelStylePerScaleList() != null || featureTypeConfs.get(ind).getSelectedLabelStylePerScaleList() != null) {
                        // Per-scale lists are evaluated against the current scale here.
                        // actionPerformed re-evaluates them on each zoom change.
                        double scale = getMap().getActualScale();

                        if (featureTypeConfs.get(ind).getStylePerScaleList() != null) {
                            feature.setStylePerScaleList(featureTypeConfs.get(ind).getStylePerScaleList(), scale);
                        }

                        if (featureTypeConfs.get(ind).getSelectedStylePerScaleList() != null) {
                            feature.setSelectedStylePerScaleList(featureTypeConfs.get(ind).getSelectedStylePerScaleList(), scale);
                        }

                        if (featureTypeConfs.get(ind).getBorderStylePerScaleList() != null) {
                            feature.setBorderStylePerScaleList(featureTypeConfs.get(ind).getBorderStylePerScaleList(), scale);
                        }

                        if (featureTypeConfs.get(ind).getSelectedBorderStylePerScaleList() != null) {
                            feature.setSelectedBorderStylePerScaleList(featureTypeConfs.get(ind).getSelectedBorderStylePerScaleList(), scale);
                        }

                        if (featureTypeConfs.get(ind).getLabelStylePerScaleList() != null) {
                            feature.setLabelStylePerScaleList(featureTypeConfs.get(ind).getLabelStylePerScaleList(), scale);
                        }

                        if (featureTypeConfs.get(ind).getSelectedLabelStylePerScaleList() != null) {
                            feature.setSelectedLabelStylePerScaleList(featureTypeConfs.get(ind).getSelectedLabelStylePerScaleList(), scale);
                        }
                    }

                    if (featureTypeConfs.get(ind).getStylePerZoomLevelList() != null || featureTypeConfs.get(ind).getSelectedStylePerZoomLevelList() != null
                        || featureTypeConfs.get(ind).getBorderStylePerZoomLevelList() != null
                        || featureTypeConfs.get(ind).getSelectedBorderStylePerZoomLevelList() != null || featureTypeConfs.get(ind).getLabelStylePerZoomLevelList() != null
                        || featureTypeConfs.get(ind).getSelectedLabelStylePerZoomLevelList() != null) {
                        // Per-zoom lists are evaluated against the current zoom level here and
                        // again on each zoom change.
                        int zoomLevel = getMap().getZoomLvl();

                        if (featureTypeConfs.get(ind).getStylePerZoomLevelList() != null) {
                            feature.setStylePerZoomLevelList(featureTypeConfs.get(ind).getStylePerZoomLevelList(), zoomLevel);
                        }

                        if (featureTypeConfs.get(ind).getSelectedStylePerZoomLevelList() != null) {
                            feature.setSelectedStylePerZoomLevelList(featureTypeConfs.get(ind).getSelectedStylePerZoomLevelList(), zoomLevel);
                        }

                        if (featureTypeConfs.get(ind).getBorderStylePerZoomLevelList() != null) {
                            feature.setBorderStylePerZoomLevelList(featureTypeConfs.get(ind).getBorderStylePerZoomLevelList(), zoomLevel);
                        }

                        if (featureTypeConfs.get(ind).getSelectedBorderStylePerZoomLevelList() != null) {
                            feature.setSelectedBorderStylePerZoomLevelList(featureTypeConfs.get(ind).getSelectedBorderStylePerZoomLevelList(), zoomLevel);
                        }

                        if (featureTypeConfs.get(ind).getLabelStylePerZoomLevelList() != null) {
                            feature.setLabelStylePerZoomLevelList(featureTypeConfs.get(ind).getLabelStylePerZoomLevelList(), zoomLevel);
                        }

                        if (featureTypeConfs.get(ind).getSelectedLabelStylePerZoomLevelList() != null) {
                            feature.setSelectedLabelStylePerZoomLevelList(featureTypeConfs.get(ind).getSelectedLabelStylePerZoomLevelList(), zoomLevel);
                        }
                    }

                    if (featureTypeConfs.get(ind).getSelectedStyle() != null) {
                        feature.addStyle(featureTypeConfs.get(ind).getSelectedStyle());
                        feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
                    }

                    if (featureTypeConfs.get(ind).getBorderStyle() != null) {
                        feature.addBorderStyle(featureTypeConfs.get(ind).getBorderStyle());
                        feature.selectBorderStyle(feature.getNumBorderStyles() - 1);
                        // Border drawing is switched on only by the normal border style. A
                        // selected border style alone does not turn it on.
                        feature.setDrawBorder(true);
                    }

                    if (featureTypeConfs.get(ind).getSelectedBorderStyle() != null) {
                        feature.addBorderStyle(featureTypeConfs.get(ind).getSelectedBorderStyle());
                        feature.selectBorderStyleWhenSelected(feature.getNumBorderStyles() - 1);
                    }

                    if (featureTypeConfs.get(ind).getLabelStyle() != null) {
                        feature.setLabelStyle(featureTypeConfs.get(ind).getLabelStyle());
                    }

                    if (featureTypeConfs.get(ind).getLabelTextSafeMargin() != null) {
                        feature.setLabelSafeMargin(featureTypeConfs.get(ind).getLabelTextSafeMargin());
                    }

                    if (featureTypeConfs.get(ind).getSelectedLabelStyle() != null) {
                        feature.setLabelSelectedStyle(featureTypeConfs.get(ind).getSelectedLabelStyle());
                    }

                    if (featureTypeConfs.get(ind).getMapTipContent() != null) {
                        // The map tip overload is picked by which of offset and options are
                        // configured.
                        if (featureTypeConfs.get(ind).getMapTipOffset() != null && featureTypeConfs.get(ind).getMapTipOptions() != null) {
                            feature.setMapTipContent(featureTypeConfs.get(ind).getMapTipContent(), featureTypeConfs.get(ind).getMapTipOffset(), featureTypeConfs.get(ind).getMapTipOptions());
                        } else if (featureTypeConfs.get(ind).getMapTipOffset() != null) {
                            feature.setMapTipContent(featureTypeConfs.get(ind).getMapTipContent(), featureTypeConfs.get(ind).getMapTipOffset());
                        } else if (featureTypeConfs.get(ind).getMapTipOptions() != null) {
                            feature.setMapTipContent(featureTypeConfs.get(ind).getMapTipContent(), featureTypeConfs.get(ind).getMapTipOptions());
                        } else {
                            feature.setMapTipContent(featureTypeConfs.get(ind).getMapTipContent());
                        }
                    }

                    if (featureTypeConfs.get(ind).getDrawGeometrySegments() != null) {
                        feature.getGeometry().setDrawSegments(featureTypeConfs.get(ind).getDrawGeometrySegments());
                    }

                    if (featureTypeConfs.get(ind).getDrawGeometryStyle() != null) {
                        feature.getGeometry().setDrawSegmentsStyle(featureTypeConfs.get(ind).getDrawGeometryStyle());
                    }

                    if (featureTypeConfs.get(ind).getTouchingTolerance() != null) {
                        feature.setTouchingTolerance(featureTypeConfs.get(ind).getTouchingTolerance());
                    }

                    if (featureTypeConfs.get(ind).getTouchPriority() != null) {
                        feature.setTouchPriority(featureTypeConfs.get(ind).getTouchPriority());
                    }

                    if (featureTypeConfs.get(ind).getMaptipPositioningMode() != null) {
                        feature.setMaptipPositioningMode(featureTypeConfs.get(ind).getMaptipPositioningMode());
                    }
                } else {
                    // Reached when the type value has no entry in values.
                    Log.e("[Vector]", "Property \"" + typePropertyName + "\" not found");
                }
            }
        }
    }

    /**
     * Method to assign symbologies to the features included in the vector layer.
     *
     * @param feature         Feature used for setting the styles.
     * @param typePropertyName     Property in the pointFeatures used to set the styles when the features are created.
     * @param keys            Type values used to look up the styles of each feature.
     * @param resources       Array containing the images used as markers in point geometries.
     * @param selectedResources Array containing the images used as markers in point geometries when they are selected (if no element is defined in the form, the
     *                        original resource is used).
     * @param styles          Styles used for the drawing of the polygon/line features
     * @param selectedStyles  Styles used for the drawing of the selected polygon/line features
     * @param drawGeometrySegments This array indicates whether the segments of the feature geometry are drawn.
     * @param drawGeometryStyle   This array specifies the styles to be used when the geometry segments are drawn over the map
     */
    protected void _setFeatureStyle(Feature feature, String typePropertyName, ArrayList<String> keys, ArrayList<Integer> resources,
                                    ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles, boolean[] drawGeometrySegments,
                                    Geometry.GeometrySegmentStyle[] drawGeometryStyle) {
        // Same lookup as setFeatureStyle, but with parallel lists indexed by the position of the
        // type in keys. Each list is range-checked on its own, so a shorter list just leaves later
        // types without that setting.
        if (feature.getGeometry() != null && _map != null && keys != null) {
            String type = (String) feature.getAttributeValue(typePropertyName);

            if (type != null) {

                int ind = keys.indexOf(type);

                if (resources != null && ind >= 0 && ind < resources.size()) {
                    if (feature.getGeometry() instanceof Point) {
                        Marker normalMarker;

                        // Reuses the cached bitmap, or decodes it and caches it
                        if (_iconList.containsKey(resources.get(ind))) {
                            normalMarker = new Marker(_iconList.get(resources.get(ind)));
                        } else {
                            Bitmap icon = BitmapFactory.decodeResource(_map.getContext().getResources(), resources.get(ind));

                            normalMarker = new Marker(icon);
                            _iconList.put(resources.get(ind), icon);
                        }

                        feature.setIconImage(normalMarker);

                        // A selected marker is set only when the normal resource exists for this
                        // type and the geometry is a Point.
                        if (selectedResources != null && ind >= 0 && ind < selectedResources.size()) {
                            Marker selectedMarker;

                            if (_iconList.containsKey(selectedResources.get(ind))) {
                                selectedMarker = new Marker(_iconList.get(selectedResources.get(ind)));
                            } else {
                                Bitmap icon = BitmapFactory.decodeResource(_map.getContext().getResources(), selectedResources.get(ind));
                                selectedMarker = new Marker(icon);

                                _iconList.put(selectedResources.get(ind), icon);
                            }

                            feature.setSelectedIconImage(selectedMarker);
                        }
                    }
                }

                if (styles != null && ind >= 0 && ind < styles.size()) {
                    feature.addStyle(styles.get(ind));
                    feature.selectStyle(feature.getNumStyles() - 1);

                    // A selected style is added only when a normal style exists for this type.
                    if (selectedStyles != null && ind >= 0 && ind < selectedStyles.size()) {
                        feature.addStyle(selectedStyles.get(ind));
                        feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
                    }
                }

                if (drawGeometrySegments != null && ind >= 0 && drawGeometrySegments.length > ind) {
                    feature.getGeometry().setDrawSegments(drawGeometrySegments[ind]);
                }

                if (drawGeometryStyle != null && ind >= 0 && drawGeometryStyle.length > ind) {
                    feature.getGeometry().setDrawSegmentsStyle(drawGeometryStyle[ind]);
                }
            }
        }
    }

    /**
     * Method to define whether the feature is selectable or not.
     *
     * @param feature             Feature used for setting the styles.
     *
     * @param selectablePropertyName        Property used to check wether the feature is selectable or not.
     */
    protected void _setFeatureSelectable(Feature feature, String selectablePropertyName) {
        // A feature becomes selectable only when the attribute is Boolean true, or a String equal
        // to "true" in any letter case. A missing attribute or any other value makes it
        // unselectable.
        if (feature != null && selectablePropertyName != null) {
            feature.setSelectable((feature.getAttributeValue(selectablePropertyName) instanceof Boolean && (boolean) feature.getAttributeValue(selectablePropertyName))
                || (feature.getAttributeValue(selectablePropertyName) instanceof String
                && ((String) feature.getAttributeValue(selectablePropertyName)).toLowerCase().compareTo("true") == 0));
        }
    }

    /**
     * Method to define whether the feature is navigable or not.
     *
     * @param feature       Feature used for setting the styles.
     *
     * @param navigablePropertyName  Property used to check wether the feature is navigable or not (geometrycollections can be specified as navigable to show
     *                      navigation controls on maptip)
     */
    protected void _setFeatureNavigable(Feature feature, String navigablePropertyName) {
        // Same rule as for selectable: only Boolean true or a String "true" in any case makes the
        // feature navigable.
        if (feature != null && navigablePropertyName != null) {
            feature.setNavigable((feature.getAttributeValue(navigablePropertyName) instanceof Boolean && (boolean) feature.getAttributeValue(navigablePropertyName))
                || (feature.getAttributeValue(navigablePropertyName) instanceof String
                && ((String) feature.getAttributeValue(navigablePropertyName)).toLowerCase().compareTo("true") == 0));
        }
    }

    /**
     * Method to set the label of the feature from one of its attributes.
     *
     * @param feature            Feature used for setting the label.
     *
     * @param labelPropertyName             Property whose value is used as the label of the feature
     */
    protected void _setFeatureLabel(Feature feature, String labelPropertyName) {
        // A missing attribute leaves the label unchanged. A value that is not a String throws on
        // the cast.
        if (feature != null && labelPropertyName != null && feature.getAttributeValue(labelPropertyName) != null) {
            feature.setLabel((String) feature.getAttributeValue(labelPropertyName));
        }
    }

    /**
     * Method to get the flag for centering the map with new layers
     *
     * @return Centrate flag in new data
     */
    public boolean getCenterInNewAddedData() {
        return _centerInNewAddedData;
    }

    /**
     * Method to set the flag for centering the map in new added data
     *
     * @param value Flag with the values
     */
    public void setCenterInNewAddedData(boolean value) {
        _centerInNewAddedData = value;
    }

    /**
     * Method to get the touching tolerance to be used by the geometries of the vector features. The tolerance is added to the geometry when the touch actions
     * are calculated on the geometries.
     *
     * @return Tolerance to be used in the touching functionality
     */
    public int getTouchingTolerance() {
        return _touchingTolerance;
    }

    /**
     * Method for the visibility of the layer.
     *
     * @param value Flag to show the layer
     */
    public void setVisibility(boolean value) {
        this.setVisibility(value, true);
    }

    /**
     * Method for the visibility of the layer.
     *
     * @param value      Flag to show the layer
     * @param updateView Flag to indicate if the view must be refreshed
     */
    public void setVisibility(boolean value, boolean updateView) {
        // Only a change to hidden hides the map tips and marks every feature as not drawn. Showing
        // the layer does not reopen the tips.
        if (!value && value != _visibility) {
            if (_mapTipList != null && !_mapTipList.isEmpty()) {
                int len = _mapTipList.size();

                //Hides the map tips associated to the layer
                for (int ind = 0; ind < len; ind++) {
                    _mapTipList.get(ind).hide();
                }
            }

            if (_featureList != null && !_featureList.isEmpty()) {
                for (Feature feature : _featureList) {
                    feature.setDrawn(false);
                }
            }

        }

        // The map refresh and the visibilitychanged event both happen only on a real change.
        if (updateView && getMap() != null && _visibility != value) {
            getMap().refreshMap();
        }

        if (_visibility != value) {
            _events.trigger(new Event("visibilitychanged", value));
        }

        // Assigned last so the comparisons above still see the old value.
        _visibility = value;
    }

    /**
     * Method for redraw all the features and labels of the layer (refreshes the map, showing the changes in the features of the layer).
     */
    public void refresh() {
        // Does nothing without a map or while the layer is hidden.
        if (getMap() != null && _visibility) {
            getMap().refreshMap();
        }
    }

    /**
     * Method for drawing the features of the layer.
     *
     * @param c     Canvas for drawing
     * @param dispX Displacement in the X axis
     * @param dispY Displacement in the Y axis
     */
    public void draw(Canvas c, int dispX, int dispY) {
        super.draw(c, dispX, dispY);

        // Nothing is drawn while the layer is hidden or out of its visible range, although the
        // parent draw has already run.
        if (_visibility && inRange) {

            // Runs before any feature is drawn, so a style change made by the handler already
            // applies to this frame.
            checkStyleHandler();

            ArrayList<Feature> selectedFeatures = new ArrayList<>();
            ArrayList<Feature> selectedMarkerFeatures = new ArrayList<>();
            ArrayList<Feature> unselectedMarkerFeatures = new ArrayList<>();
            String geometryType;
            Extent mapMaxPanExtent = _map.getMaxPanExtent();

            int i = 0;
            int l = _featureList.size();
            // Draw order, bottom to top: unselected lines and polygons during this pass, then
            // selected lines and polygons, then unselected points, then selected points, and last
            // the labels of every feature. Selected features thus cover unselected ones, and
            // markers cover geometries. Every feature must have a geometry; a null one throws
            // here.
            for (; i < l; i++) {
                geometryType = _featureList.get(i).getGeometry().getClass().getSimpleName();

                if (!_featureList.get(i).isSelected()) {
                    // Matches by simple class name, so only a geometry class named exactly Point
                    // is treated as a marker. setFeatureStyle uses instanceof Point instead.
                    if (geometryType.compareTo("Point") == 0) {
                        unselectedMarkerFeatures.add(_featureList.get(i));
                    } else {
                        _featureList.get(i).draw(c, dispX, dispY, mapMaxPanExtent);
                    }
                } else {
                    if (geometryType.compareTo("Point") == 0) {
                        selectedMarkerFeatures.add(_featureList.get(i));
                    } else {
                        selectedFeatures.add(_featureList.get(i));
                    }
                }
            }

            i = 0;
            l = selectedFeatures.size();
            for (; i < l; i++) {
                selectedFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent);
            }

            i = 0;
            l = unselectedMarkerFeatures.size();
            for (; i < l; i++) {
                unselectedMarkerFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent);
            }

            i = 0;
            l = selectedMarkerFeatures.size();
            for (; i < l; i++) {
                selectedMarkerFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent);
            }

            i = 0;
            l = _featureList.size();
            for (; i < l; i++) {
                _featureList.get(i).drawLabel(c, dispX, dispY, mapMaxPanExtent);
            }

            selectedFeatures.clear();
            unselectedMarkerFeatures.clear();
            selectedMarkerFeatures.clear();
        }
    }

    /**
     * Method for drawing the features of the layer.
     *
     * @param c           Canvas for drawing
     * @param dispX       Displacement in the X axis
     * @param dispY       Displacement in the Y axis
     * @param scaleMatrix Scaling matrix to apply when drawing the features (if null, the displacements are used)
     */
    public void draw(Canvas c, int dispX, int dispY, final Matrix scaleMatrix) {
        this.draw(c, dispX, dispY, scaleMatrix, false);
    }

    /**
     * Method for drawing the features of the layer.
     *
     * @param c                  Canvas for drawing
     * @param dispX              Displacement in the X axis
     * @param dispY              Displacement in the Y axis
     * @param scaleMatrix        Scaling matrix to apply when drawing the features (if null, the displacements are used)
     * @param clearComputedPixels This flag indicates if the pixel positions of the features must be recalculated
     */
    public void draw(Canvas c, int dispX, int dispY, final Matrix scaleMatrix, boolean clearComputedPixels) {
        super.draw(c, dispX, dispY);

        if (_visibility && inRange) {

            checkStyleHandler();

            final ArrayList<Feature> selectedFeatures = new ArrayList<>();
            final ArrayList<Feature> selectedMarkerFeatures = new ArrayList<>();
            final ArrayList<Feature> unselectedMarkerFeatures = new ArrayList<>();
            final ArrayList<Feature> labelFeatures = new ArrayList<>();
            String geometryType;
            Extent mapMaxPanExtent = _map.getMaxPanExtent();
            Feature feature;

            int i = 0;
            int l = _featureList.size();
            // Same layering as the plain draw. Features with a label are collected in this pass so
            // their labels go on top of all geometries and markers.
            for (; i < l; i++) {
                feature = _featureList.get(i);

                geometryType = feature.getGeometry().getClass().getSimpleName();

                if (feature.hasLabel()) {
                    labelFeatures.add(feature);
                }

                if (!feature.isSelected()) {
                    if (geometryType.compareTo("Point") == 0) {
                        unselectedMarkerFeatures.add(feature);
                    } else {
                        // A non-null scaleMatrix replaces the displacements when drawing features.
                        if (scaleMatrix != null) {
                            feature.draw(c, scaleMatrix, mapMaxPanExtent, clearComputedPixels);
                        } else {
                            feature.draw(c, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                        }
                    }
                } else {
                    if (geometryType.compareTo("Point") == 0) {
                        selectedMarkerFeatures.add(feature);
                    } else {
                        selectedFeatures.add(feature);
                    }
                }
            }

            i = 0;
            l = selectedFeatures.size();
            for (; i < l; i++) {
                if (scaleMatrix != null) {
                    selectedFeatures.get(i).draw(c, scaleMatrix, mapMaxPanExtent, clearComputedPixels);
                } else {
                    selectedFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                }
            }

            //Clears the selected (line/polygon) features array, as they are not used below
            selectedFeatures.clear();

            i = 0;
            l = unselectedMarkerFeatures.size();
            for (; i < l; i++) {
                if (scaleMatrix != null) {
                    unselectedMarkerFeatures.get(i).draw(c, scaleMatrix, mapMaxPanExtent, clearComputedPixels);
                } else {
                    unselectedMarkerFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                }
            }

            //Clears the unselected (Point) features array, as they are not used below
            unselectedMarkerFeatures.clear();

            i = 0;
            l = selectedMarkerFeatures.size();
            for (; i < l; i++) {
                if (scaleMatrix != null) {
                    selectedMarkerFeatures.get(i).draw(c, scaleMatrix, mapMaxPanExtent, clearComputedPixels);
                } else {
                    selectedMarkerFeatures.get(i).draw(c, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                }
            }

            //Clears the selected (points) features array, as they are not used below
            selectedMarkerFeatures.clear();

            if (!labelFeatures.isEmpty()) {
                // When pixels are being recomputed and label orientation is on, no label is drawn
                // in this call. Positions and angles are recomputed in the background, and the
                // labels appear on a later draw.
                if (clearComputedPixels && _computeLabelOrientation) {
                    final LatLng mapGoogleCenter;
                    final Projection mapGoogleProjection;

                    // The Google map center and projection are read here on the UI thread, because
                    // GoogleMap may only be queried from the main thread. The background pass gets
                    // the captured values, or null for both while the Google view is hidden.
                    if (getMap().googleMapsViewVisible()) {
                        mapGoogleCenter = getMap().getGoogleView().getCenter();
                        mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
                    } else {
                        mapGoogleCenter = null;
                        mapGoogleProjection = null;
                    }

                    // Started without before or cancel handlers, so this task is never registered
                    // and clearPendingTasks does not cancel it.
                    new VectorAsyncTask(null, new GenericHandler() {
                        @Override
                        public void onHandle(Object object) {
                            int l = labelFeatures.size();
                            for (int i = 0; i < l; i++) {
                                labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, scaleMatrix);
                            }
                        }
                    }, new GenericHandler() {
                        @Override
                        public void onHandle(Object object) {
                            labelFeatures.clear();
                        }
                    }, null).execute();
                } else {
                    i = 0;
                    l = labelFeatures.size();
                    for (; i < l; i++) {
                        labelFeatures.get(i).drawLabel(c, scaleMatrix, mapMaxPanExtent, clearComputedPixels);
                    }

                    labelFeatures.clear();
                }
            }
        }
    }

    /**
     * Method for drawing the features of the layer.
     *
     * @param c       Canvas for drawing
     * @param mapExtent Extent of the map to draw
     * @param dispX   Displacement in the X axis
     * @param dispY   Displacement in the Y axis
     */
    public void draw(Canvas c, Extent mapExtent, int dispX, int dispY) {
        this.draw(c, mapExtent, dispX, dispY, false);
    }

    /**
     * Method for drawing the features of the layer.
     *
     * @param c                  Canvas for drawing
     * @param mapExtent                Extent of the map to draw
     * @param dispX              Displacement in the X axis
     * @param dispY              Displacement in the Y axis
     * @param clearComputedPixels This flag indicates if the pixel positions of the features must be recalculated
     */
    public void draw(Canvas c, Extent mapExtent, int dispX, int dispY, boolean clearComputedPixels) {
        super.draw(c, mapExtent, dispX, dispY);

        if (_visibility && inRange) {
            String geometryType;
            Feature feature;

            checkStyleHandler();

            final ArrayList<Feature> selectedFeatures = new ArrayList<>();
            final ArrayList<Feature> selectedMarkerFeatures = new ArrayList<>();
            final ArrayList<Feature> unselectedMarkerFeatures = new ArrayList<>();
            final ArrayList<Feature> labelFeatures = new ArrayList<>();
            Extent mapMaxPanExtent = _map.getMaxPanExtent();

            int i = 0;
            int l = _featureList.size();
            // Same layering as the other draw methods, with mapExtent passed to each feature and
            // label.
            for (; i < l; i++) {
                feature = _featureList.get(i);

                geometryType = feature.getGeometry().getClass().getSimpleName();

                if (feature.hasLabel()) {
                    labelFeatures.add(feature);
                }

                if (!feature.isSelected()) {
                    if (geometryType.compareTo("Point") == 0) {
                        unselectedMarkerFeatures.add(feature);
                    } else {
                        feature.draw(c, mapExtent, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                    }
                } else {
                    if (geometryType.compareTo("Point") == 0) {
                        selectedMarkerFeatures.add(feature);
                    } else {
                        selectedFeatures.add(feature);
                    }
                }
            }

            i = 0;
            l = selectedFeatures.size();
            for (; i < l; i++) {
                selectedFeatures.get(i).draw(c, mapExtent, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
            }

            i = 0;
            l = unselectedMarkerFeatures.size();
            for (; i < l; i++) {
                unselectedMarkerFeatures.get(i).draw(c, mapExtent, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
            }

            i = 0;
            l = selectedMarkerFeatures.size();
            for (; i < l; i++) {
                selectedMarkerFeatures.get(i).draw(c, mapExtent, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
            }

            if (!labelFeatures.isEmpty()) {
                // As in the matrix draw, labels are not drawn here when pixels are recomputed with
                // orientation on; they show up on a later draw.
                if (clearComputedPixels && _computeLabelOrientation) {
                    final LatLng mapGoogleCenter;
                    final Projection mapGoogleProjection;

                    // Read on the UI thread for the same reason as in the matrix draw.
                    if (getMap().googleMapsViewVisible()) {
                        mapGoogleCenter = getMap().getGoogleView().getCenter();
                        mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
                    } else {
                        mapGoogleCenter = null;
                        mapGoogleProjection = null;
                    }

                    new VectorAsyncTask(null, new GenericHandler() {
                        @Override
                        public void onHandle(Object object) {
                            int l = labelFeatures.size();
                            for (int i = 0; i < l; i++) {
                                labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection);
                            }
                        }
                    }, new GenericHandler() {
                        @Override
                        public void onHandle(Object object) {
                            labelFeatures.clear();
                        }
                    }, null).execute();
                } else {
                    i = 0;
                    l = labelFeatures.size();
                    for (; i < l; i++) {
                        labelFeatures.get(i).drawLabel(c, mapExtent, dispX, dispY, mapMaxPanExtent, clearComputedPixels);
                    }

                    labelFeatures.clear();
                }
            }

            selectedFeatures.clear();
            unselectedMarkerFeatures.clear();
            selectedMarkerFeatures.clear();
        }
    }

    /**
     * Method to clear the bounds computed for each features
     */
    public void clearFeatureBounds() {
        // Skips null features and features without a geometry.
        if (_featureList != null && !_featureList.isEmpty()) {
            for (Feature f : _featureList) {
                if (f != null && f.getGeometry() != null) {
                    f.getGeometry().clearBounds();
                }
            }
        }
    }

    /**
     * Method to get the flag to compute the orientation of the labels of the geometries added to the layer.
     *
     * @return Flag to compute the orientation of the labels on the map
     */
    public boolean getComputeLabelOrientation() {
        return _computeLabelOrientation;
    }

    /**
     * Method to add a associated map tip to the layer.
     *
     * @param mapTip Map Tip to be added
     */
    public void addMapTip(MapTip mapTip) {
        _mapTipList.add(mapTip);
    }

    /**
     * Method to remove an associated map tip to the layer.
     *
     * @param mapTip Map Tip to be removed
     */
    public void removeMapTip(MapTip mapTip) {
        _mapTipList.remove(mapTip);
    }

    /**
     * Method for adding a Map Tip shown.
     */
    public void addShowingMapTip() {
        _ShowingMapTipCount++;
    }

    /**
     * Method for removing a Map Tip that must be not shown.
     */
    public void removeShowingMapTip() {
        // The count never drops below zero; extra removals are ignored.
        if (_ShowingMapTipCount > 0) {
            _ShowingMapTipCount--;
        }
    }

    /**
     * Method for getting the number of Map Tips that must be shown.
     *
     * @return The number of maptips
     */
    public int getShowingMapTipCount() {
        return _ShowingMapTipCount;
    }

    /**
     * Method for getting the array containing the Map Tips associated to the layer.
     *
     * @return The array of the MapTip
     */
    public ArrayList<MapTip> getMapTipList() {
        return _mapTipList;
    }

    /**
     * Method for getting the destroy flag for the Map Tips of the layer.
     *
     * @return The destroy flag for the layer
     */
    public boolean getDestroyMapTipOnClose() {
        return _destroyMapTipOnClose;
    }

    /**
     * Method for getting the deselection flag to the layer.
     *
     * @return The deselection flag for the layer
     */
    public boolean getUnselectFeaturesOnMapClick() {
        return _unselectFeaturesOnMapClick;
    }

    /**
     * Method for setting the deselection flag when a non-feature zone of the map is selected. The flag is also propagated to every feature of the layer.
     *
     * @param value The value to be set
     */
    public void setUnselectFeaturesOnMapClick(final boolean value) {
        new VectorAsyncTask(new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    registerTask((VectorAsyncTask) object);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                // Features are updated only when the value changes. The field itself is set in the
                // background, so getUnselectFeaturesOnMapClick returns the old value until the
                // task has run.
                if (value != _unselectFeaturesOnMapClick) {

                    int len = getNumFeatures();
                    for (int i = 0; i < len; i++) {
                        getFeature(i).setUnselectOnMapClick(value);
                    }

                }

                _unselectFeaturesOnMapClick = value;
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
                refresh();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object object) {
                if (object != null && object instanceof VectorAsyncTask) {
                    removeTask((VectorAsyncTask) object);
                }
            }
        }).execute();
    }

    /**
     * Definition of the action to be done when the layer is removed from the map. It is destroys every element in the layer.
     */
    @Override
    public void onBeforeRemove() {
        // Pending background passes are cancelled first, because they walk _featureList and the
        // icon cache, and both are set to null below.
        clearPendingTasks();

        if (_mapTipList.size() > 0) {
            // This loop only ends if destroyMapTip takes the tip out of _mapTipList. Nothing
            // inside the loop removes it.
            while (_mapTipList.size() != 0) {
                _mapTipList.get(0).getFeature().destroyMapTip();
            }
        }
        _mapTipList.clear();

        // After this method the tip list, the feature list and the icon cache are null. Calls that
        // use them, such as addFeature, draw or display, then throw a NullPointerException.
        _mapTipList = null;

        // Waits for a background pass that is already running, so it never sees the list or the
        // cache set to null.
        synchronized (VectorAsyncTask.class) {
            int len = _featureList.size();

            for (int i = 0; i < len; i++) {
                Feature featureToRemove = _featureList.get(i);
                featureToRemove.removeFromMap(getMap());
            }

            clearFeatureList();
            _featureList = null;
            _format = null;

            _iconList.clear();
            _iconList = null;
        }

        super.onBeforeRemove();
    }

    /**
     * Method for showing or hiding the layer. When hidden, its map tips are destroyed, its features deselected and touching disabled.
     *
     * @param value display flag.
     */
    @Override
    public void display(boolean value) {
        super.display(value);

        if (!value) {
            if (_mapTipList.size() > 0) {
                // Same rule as in onBeforeRemove: each destroyMapTip must remove its tip from
                // _mapTipList, or this loop never ends.
                while (_mapTipList.size() != 0) {
                    _mapTipList.get(0).getFeature().destroyMapTip();
                }
            }

            _mapTipList.clear();

            // Deselection runs in the background and refreshes the map when done, while touching
            // is turned off at once. Showing the layer again only re-enables touching; it does not
            // restore the earlier selection.
            unselectFeatures();
            enableTouching(false);
        } else {
            enableTouching(true);
        }
    }

    /**
     * Method for executing the actions related to the event.
     *
     * @param e Event to be excecuted.
     * @return A flag indicating that the action was the expected
     */
    public boolean actionPerformed(Event e) {
        // Scale and zoom are read once here, so the background pass applies the same values to
        // every feature. The layer must have a map.
        final double scale = getMap().getActualScale();
        final int zoom = getMap().getZoomLvl();

        // On zoom, every feature picks its active per-scale and per-zoom styles in the background.
        // The map is redrawn afterwards only when _mRefreshOnZoomChange is set.
        if (e.getType().compareTo("zoomchangedout") == 0 || e.getType().compareTo("zoomchangedin") == 0) {
            new VectorAsyncTask(new GenericHandler() {
                @Override
                public void onHandle(Object object) {
                    if (object != null && object instanceof VectorAsyncTask) {
                        registerTask((VectorAsyncTask) object);
                    }
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object object) {
                    int ilen = getNumFeatures();
                    for (int i = 0; i < ilen; i++) {
                        getFeature(i).setStylesActives(scale, zoom);
                    }
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object object) {
                    if (object != null && object instanceof VectorAsyncTask) {
                        removeTask((VectorAsyncTask) object);
                    }

                    if (_mRefreshOnZoomChange) {
                        refresh();
                    }
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object object) {
                    if (object != null && object instanceof VectorAsyncTask) {
                        removeTask((VectorAsyncTask) object);
                    }
                }
            }).execute();
        }

        if (_visibilityScaleLimited) {
            if ((e.getType().compareTo("zoomchangedout") == 0 || e.getType().compareTo("zoomchangedin") == 0)) {
                // The layer hides when the scale reaches the limit and shows again below it. With
                // a limit of 50000, a scale of 50000 hides it and 49999 shows it. The check runs
                // on both zoom and viewchanged events.
                if (!isScaleLimitHidden() && scale >= getScaleLimit()) {
                    hideLayer(true);
                } else if (isScaleLimitHidden() && scale < getScaleLimit()) {
                    hideLayer(false);
                }
            } else if (e.getType().compareTo("viewchanged") == 0) {
                if (!isScaleLimitHidden() && scale >= getScaleLimit()) {
                    hideLayer(true);
                } else if (isScaleLimitHidden() && scale < getScaleLimit()) {
                    hideLayer(false);
                }
            }
        }

        // Always returns false, whatever the event.
        return false;
    }

    /**
     * Method for disabling the touch functionality of the layer, for example when the layer is not fully loaded.
     *
     * @param value indicates the enabling of disabling of the touch functionality
     */
    public void enableTouching(boolean value) {
        _touchingEnabled = value;
    }

    /**
     * Method for checking the touch functionality
     *
     * @return A flag indicating whether the touch functionality is enabled or not.
     */
    public boolean isTouchinEnabled() {
        return _touchingEnabled;
    }

    /**
     * Method for checking if the feature selection functionality is enabled or not
     *
     * @return The flag value to check when executing touching actions
     */
    public boolean isFeatureSelectionEnabled() {
        return _selectionEnabled;
    }

    /**
     * Method for checking if the icon is inside the layer's marker bitmap list
     *
     * @param icon Bitmap associated to the layer
     * @return A flag indicating whether the icon is inside the layer's marker bitmap list
     */
    public boolean containsIcon(Bitmap icon) {
        // Lets a caller tell whether a bitmap belongs to this layer's shared icon cache. Null
        // always gives false.
        return icon != null ? _iconList.containsValue(icon) : false;
    }

    /**
     * Method for checking the MaptipEnabled flag.
     *
     * @return The flag value to be checked
     */
    public boolean getShowMaptipEnabled() {
        return _showMaptipEnabled;
    }

    /**
     * Method to indicate if the marker bitmaps used by the features (marker feature) of the vector layer must be recycled on feature delete. Recycling the
     * bitmaps of the features of the Vector layer reduces memory overhead.
     *
     * @param value indicates if the bitmaps must be recycled on feature delete or not
     */
    public void setRecicleMarkerBitmapsOnDelete(boolean value) {
        _recicleMarkerBitmapsOnDelete = value;
    }

    /**
     * Method to check if the marker bitmaps used by the features (marker feature) of the vector layer must be recycled on feature delete. Recycling the
     * bitmaps of the features of the Vector layer reduces memory overhead.
     *
     * @return indicates if the bitmaps must be recycled on feature delete or not
     */
    public boolean getRecicleMarkerBitmapsOnDelete() {
        return _recicleMarkerBitmapsOnDelete;
    }

    public interface StyleHandler {
        int checkPointStyleChangeForNewResolution(Vector layer);

        int checkLineStyleChangeForNewResolution(Vector layer);

        void changeStyleForNewResolution(Vector layer, int pointIndexToUse, int lineIndexToUse);
    }

    StyleHandler _styleHandler;

    public void setStyleHandler(StyleHandler styleHandler) {
        _styleHandler = styleHandler;
    }

    /**
     * Called at the start of each visible draw. Both check methods are asked first, and their
     * results are passed as the point and line indices to changeStyleForNewResolution.
     */
    protected void checkStyleHandler() {
        if (_styleHandler != null) {
            _styleHandler.changeStyleForNewResolution(this, _styleHandler.checkPointStyleChangeForNewResolution(this),
                    _styleHandler.checkLineStyleChangeForNewResolution(this));
        }
    }

    /**
     * Wraps four callbacks in one AsyncTask. The before, done and cancel handlers receive the task
     * itself, so they can register it and later drop it. The process handler runs on a worker
     * thread and receives null. execute() queues the task on AsyncTask's serial executor, so this
     * layer's background passes run one after another, in the order they were started.
     */
    static class VectorAsyncTask extends AsyncTask<Void, Void, Void> {

        GenericHandler handlerBeforeProcess = null;
        GenericHandler handlerProcess = null;
        GenericHandler handlerDone = null;
        GenericHandler handlerCancel = null;

        VectorAsyncTask(GenericHandler beforeProcess, GenericHandler process, GenericHandler done, GenericHandler cancel) {
            handlerBeforeProcess = beforeProcess;
            handlerProcess = process;
            handlerDone = done;
            handlerCancel = cancel;
        }

        /**
         * Runs on the UI thread inside execute(). The task is therefore already in mTasks when
         * execute() returns, and clearPendingTasks can reach it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (handlerBeforeProcess != null) {
                handlerBeforeProcess.onHandle(this);
            }
        }

        /**
         * Runs on a worker thread, not the UI thread. Everything the process handler reads or
         * writes (the feature list, the icon cache, layer fields) is touched from that thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (VectorAsyncTask.class) {
                if (handlerProcess != null) {
                    handlerProcess.onHandle(null);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (handlerDone != null) {
                handlerDone.onHandle(this);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel() has been called. For
         * cancelled tasks the done handler is skipped, and so is the refresh it would do.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (handlerCancel != null) {
                handlerCancel.onHandle(this);
            }
        }
    }

    protected interface GenericHandler {
        void onHandle(Object object);
    }
}
