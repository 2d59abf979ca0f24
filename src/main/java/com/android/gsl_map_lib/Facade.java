/*
 * Sits in front of a Map and manages its vector feature layers. addFeatureList fills a named
 * Vector layer, creating it if missing. It can then give point features icon markers and give
 * matching features styles, based on a type attribute. Type configuration takes one of two forms:
 * index-aligned parallel lists (_FeatureTypes, _FeatureResources, _FeatureStyles and their
 * selected twins), or, once addFeatureType has been called, a list of FeatureTypeGraphicConf
 * objects. Whether _featureTypeList is non-null decides which form is used in both loading and
 * styling. Most methods do nothing, or return a neutral value, while the map reports
 * isDestroyingMap.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.android.gsl_map_lib.control.FeatureSelector;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class Facade {

	protected Map _map = null;
	protected String _noVectorLayer = "No hay ninguna capa vectorial asignada al mapa donde representar la geometr\ufffda";

	/**
	 * Fallback bitmap source, called with a type's index position when no resource id is
	 * configured for that type.
	 */
	public interface IconFactory {
		Bitmap get(int i);
	}

	/**
	 * Name of the feature attribute whose string value is looked up among the configured type
	 * names to find the configuration index.
	 */
	protected String _FeatureTypePropertyName = null;
    /**
     * Parallel lists: the type name at index i selects the resource, position, style and selected
     * style at the same index i. A list shorter than the type list simply leaves that aspect unset
     * for the higher indexes.
     */
    protected ArrayList<String> _FeatureTypes = null;
	protected ArrayList<Integer> _FeatureResources = null;
    /**
     * Anchor names per type: RIGHT, LEFT, TOP and BOTTOM are recognised, and anything else centers
     * the marker. A non-null entry here takes priority over the pixel anchor at the same index.
     */
    protected String [] _FeatureResourcesPosition = null;
    protected Pixel [] _FeatureResourcesPixelPosition = null;
	protected ArrayList<Integer> _SelectedFeatureResources = null;
    protected String [] _SelectedFeatureResourcesPosition = null;
    protected Pixel [] _SelectedFeatureResourcesPixelPosition = null;
	protected ArrayList<Paint> _FeatureStyles = null;
	protected ArrayList<Paint> _SelectedFeatureStyles = null;
	protected String _FeatureSelectablePropertyName = null;
	protected String _FeatureNavigablePropertyName = null;
    protected String _FeatureLabelPropertyName = null;
	protected boolean [] _FeatureGeometryDrawSegments = null;
	protected Geometry.GeometrySegmentStyle [] _FeatureGeometryDrawStyle = null;

	protected IconFactory _FeatureIconFactory = null;
	protected IconFactory _SelectedFeatureIconFactory = null;

    /**
     * Filled by addFeatureType; once non-null it replaces the parallel lists everywhere.
     * _featureTypeNameList holds each entry's type name at the same index, so indexOf on a name
     * finds that name's configuration.
     */
    protected ArrayList<FeatureTypeGraphicConf> _featureTypeList = null;
    protected ArrayList<String> _featureTypeNameList = null;

    /**
     * While true, every load re-applies icons, and styles not yet applied, to all vector layers of the map.
     */
    protected boolean _overrideFeatureStyles = true;

    /**
     * Records, per feature, the last normal style this class added, compared by reference. This
     * stops reloading from appending the same Paint to a feature's style list again. Weak keys let
     * features that are no longer referenced elsewhere drop out.
     */
    private final WeakHashMap<Feature, Paint> _appliedFeatureStyles = new WeakHashMap<Feature, Paint>();

	public Facade(Map map) {
        if((_map == null) || !_map.isDestroyingMap()) {
            _map = map;
        }
	}

    public Extent getExtent() {
        if((_map != null) && _map.isDestroyingMap())
            return null;
        return _map.getExtent();
    }

    /**
     * Matching is case-insensitive, so "right" and "Right" both select the right gravity point;
     * any unrecognised name centers the marker.
     */
    protected void _setMarkerPosition(Marker marker, String position) {
        if((_map == null) || !_map.isDestroyingMap()) {
            if (position.toUpperCase().compareTo("RIGHT") == 0)
                marker.setRightGravityPoint();
            else if (position.toUpperCase().compareTo("LEFT") == 0)
                marker.setLeftGravityPoint();
            else if (position.toUpperCase().compareTo("TOP") == 0)
                marker.setTopGravityPoint();
            else if (position.toUpperCase().compareTo("BOTTOM") == 0)
                marker.setBottomGravityPoint();
            else
                marker.setCenterGravityPoint();
        }
    }

    /**
     * Replaces the contents of the vector layer named id, creating and adding that layer when the
     * map has none by that name. Calling this twice with the same id therefore leaves only the
     * second list in the layer.
     */
    public boolean addFeatureList(ArrayList<Feature> featureList, String id, boolean centerInData) {
        // During teardown nothing is loaded and true is still returned.
        if((_map != null) && _map.isDestroyingMap())
            return true;
		Vector vLayer;
        Layer layer = _map.getLayerByName(id);
        if(layer != null) {
            vLayer = (Vector) layer;
            vLayer.clearFeatureList();
        }
        else {
            vLayer = new Vector();
            vLayer.setName(id);
            _map.addLayer(vLayer, false);
        }
        // The layer's own centering flag is swapped for the caller's only during this load and
        // restored afterwards, so later additions keep the layer's previous behavior.
        boolean centerAux = vLayer.getCenterInNewAddedData();
        vLayer.setCenterInNewAddedData(centerInData);
        boolean res;
        // The loadData overload that runs depends on whether addFeatureType has ever been called.
        if (_featureTypeList == null) {
            res = vLayer.loadData(featureList, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources,
                    _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles,
                    _FeatureSelectablePropertyName, _FeatureNavigablePropertyName,
                    _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
        } else {
            res = vLayer.loadData(featureList, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList,
                    _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
        }
        vLayer.setCenterInNewAddedData(centerAux);
        // Styling walks every vector layer on the map, not only the one just loaded.
        if (_overrideFeatureStyles)
            _assignFeatureIconsAndStyleValues();
        if (_map != null) {
            _map.refreshMap();
        }
        return res;
	}

    /**
     * Appends a configuration and its name at the same position, which keeps the two lists
     * aligned. A second entry with the same name is stored, but indexOf always finds the first
     * one.
     */
    public void addFeatureType(FeatureTypeGraphicConf fType) {
        if((_map == null) || !_map.isDestroyingMap()) {
            if (_featureTypeList == null) {
                _featureTypeList = new ArrayList<FeatureTypeGraphicConf>();
                _featureTypeNameList = new ArrayList<String>();
            }
            _featureTypeList.add(fType);
            _featureTypeNameList.add(fType.getTypeName());
        }
    }

	public void setFeatureTypePropertyName(String typePropertyName) {
        if((_map == null) || !_map.isDestroyingMap())
            _FeatureTypePropertyName = typePropertyName;
	}

	public void setOverrideFeatureStyles(boolean on) {
        if((_map == null) || !_map.isDestroyingMap())
            _overrideFeatureStyles = on;
	}

	/**
	 * Walks every feature of every Vector layer, reads its type attribute and, if that name is
	 * configured, gives point features icon markers and gives any geometry its styles. Icon
	 * markers are rebuilt on every call. A style is added only when the per-feature record shows a
	 * different Paint from the configured one; it then becomes the active style, and the selected
	 * style, if configured, becomes the one used on selection.
	 */
	protected void _assignFeatureIconsAndStyleValues() {
        if((_map == null) || !_map.isDestroyingMap()) {
            int l1 = _map.getNumLayers();
            for (int i = 0; i < l1; i++) {
                Layer layer = _map.getLayer(i);
                if (layer instanceof Vector) {
                    int l2 = ((Vector) layer).getNumFeatures();
                    for (int j = 0; j < l2; j++) {
                        Feature feature = ((Vector) layer).getFeature(j);
                        if (_featureTypeList == null) {
                            // Parallel-list mode. Features without geometry are skipped, and every
                            // feature is skipped when no type names are set.
                            if ((feature.getGeometry() != null) && (_map != null) && (_FeatureTypes != null)) {
                                String type = (String) feature.getAttributeValue(_FeatureTypePropertyName);
                                if (type != null) {
                                    // For example, with _FeatureTypes ["bus", "stop"], a feature
                                    // whose type is "stop" gets index 1, and so uses resource 1,
                                    // position 1 and style 1.
                                    int ind = _FeatureTypes.indexOf(type);
                                    if (ind >= 0) {
                                        if (feature.getGeometry() instanceof Point) {
                                            Bitmap bitmap = null;
                                            // A resource id at this index takes priority over the
                                            // icon factory; the factory is called with the same
                                            // index.
                                            if ((_FeatureResources != null) && (ind < _FeatureResources.size()))
                                                bitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), _FeatureResources.get(ind).intValue());
                                            else if (_FeatureIconFactory != null)
                                                bitmap = _FeatureIconFactory.get(ind);
                                            if (bitmap != null) {
                                                Marker marker = new Marker(bitmap);
                                                // The named anchor is tried first, then the pixel
                                                // anchor; with neither, the Marker keeps its default
                                                // gravity point.
                                                if((_FeatureResourcesPosition != null) && (_FeatureResourcesPosition.length > ind) &&
                                                        (_FeatureResourcesPosition[ind] != null))
                                                    _setMarkerPosition(marker, _FeatureResourcesPosition[ind]);
                                                else if((_FeatureResourcesPixelPosition != null) && (_FeatureResourcesPixelPosition.length > ind)
                                                        && (_FeatureResourcesPixelPosition[ind] != null))
                                                    marker.setGravityPoint(_FeatureResourcesPixelPosition[ind]);
                                                feature.setIconImage(marker);
                                            }
                                            // Same lookup for the icon shown while the feature is
                                            // selected, using the selected-resource lists.
                                            bitmap = null;
                                            if ((_SelectedFeatureResources != null) && (ind < _SelectedFeatureResources.size()))
                                                bitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), _SelectedFeatureResources.get(ind).intValue());
                                            else if (_SelectedFeatureIconFactory != null)
                                                bitmap = _SelectedFeatureIconFactory.get(ind);
                                            if (bitmap != null) {
                                                Marker marker = new Marker(bitmap);
                                                if((_SelectedFeatureResourcesPosition != null) && (_SelectedFeatureResourcesPosition.length > ind) &&
                                                        (_SelectedFeatureResourcesPosition[ind] != null))
                                                    _setMarkerPosition(marker, _SelectedFeatureResourcesPosition[ind]);
                                                else if((_SelectedFeatureResourcesPixelPosition != null) &&
                                                        (_SelectedFeatureResourcesPixelPosition.length > ind)
                                                        && (_SelectedFeatureResourcesPixelPosition[ind] != null))
                                                    marker.setGravityPoint(_SelectedFeatureResourcesPixelPosition[ind]);
                                                feature.setSelectedIconImage(marker);
                                            }
                                        }
                                        // Because of the reference check, a feature that already
                                        // carries this exact Paint is left alone. Style lists
                                        // therefore grow only when the feature is new to the
                                        // record or the configured Paint has changed. The selected
                                        // style is appended only together with a new normal style.
                                        if ((_FeatureStyles != null) && (ind >= 0) && (ind < _FeatureStyles.size())
                                                && (_appliedFeatureStyles.get(feature) != _FeatureStyles.get(ind))) {
                                            _appliedFeatureStyles.put(feature, _FeatureStyles.get(ind));
                                            feature.addStyle(_FeatureStyles.get(ind));
                                            // The style just appended sits at the last index, so
                                            // getNumStyles() - 1 selects it.
                                            feature.selectStyle(feature.getNumStyles() - 1);
                                            if ((_SelectedFeatureStyles != null) && (ind >= 0) && (ind < _SelectedFeatureStyles.size())) {
                                                feature.addStyle(_SelectedFeatureStyles.get(ind));
                                                feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Configuration-object mode. The same steps run, but each setting is
                            // read from the FeatureTypeGraphicConf at the matched index, and map
                            // tip content is applied as well.
                            String type = (String) feature.getAttributeValue(_FeatureTypePropertyName);
                            if (type != null) {
                                // Type names are kept in a list parallel to _featureTypeList
                                int ind = _featureTypeNameList.indexOf(type);
                                if (ind >= 0) {
                                    if (feature.getGeometry() instanceof Point) {
                                        Bitmap bitmap = null;
                                        // If the entry has no resource, the icon factory is called
                                        // with the index into the configuration list.
                                        if (_featureTypeList.get(ind).getResource() != null)
                                            bitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(ind).getResource().intValue());
                                        else if (_FeatureIconFactory != null)
                                            bitmap = _FeatureIconFactory.get(ind);
                                        if (bitmap != null) {
                                            Marker marker = new Marker(bitmap);
                                            if(_featureTypeList.get(ind).getResourcePosition() != null)
                                                _setMarkerPosition(marker, _featureTypeList.get(ind).getResourcePosition());
                                            else if(_featureTypeList.get(ind).getResourcePixelPosition() != null)
                                                marker.setGravityPoint(_featureTypeList.get(ind).getResourcePixelPosition());
                                            feature.setIconImage(marker);
                                        }
                                        bitmap = null;
                                        if (_featureTypeList.get(ind).getSelectedResource() != null)
                                            bitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(ind).getSelectedResource().intValue());
                                        else if (_SelectedFeatureIconFactory != null)
                                            bitmap = _SelectedFeatureIconFactory.get(ind);
                                        if (bitmap != null) {
                                            Marker marker = new Marker(bitmap);
                                            if(_featureTypeList.get(ind).getSelectedResourcePosition() != null)
                                                _setMarkerPosition(marker, _featureTypeList.get(ind).getSelectedResourcePosition());
                                            else if(_featureTypeList.get(ind).getSelectedResourcePixelPosition() != null)
                                                marker.setGravityPoint(_featureTypeList.get(ind).getSelectedResourcePixelPosition());
                                            feature.setSelectedIconImage(marker);
                                        }
                                    }
                                    if ((_featureTypeList.get(ind).getStyle() != null)
                                            && (_appliedFeatureStyles.get(feature) != _featureTypeList.get(ind).getStyle())) {
                                        _appliedFeatureStyles.put(feature, _featureTypeList.get(ind).getStyle());
                                        feature.addStyle(_featureTypeList.get(ind).getStyle());
                                        feature.selectStyle(feature.getNumStyles() - 1);
                                        if(_featureTypeList.get(ind).getSelectedStyle() != null) {
                                            feature.addStyle(_featureTypeList.get(ind).getSelectedStyle());
                                            feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
                                        }
                                    }
                                    // Picks the setMapTipContent overload that matches which of
                                    // offset and options are set, passing both, one or neither.
                                    if (_featureTypeList.get(ind).getMapTipContent() != null) {
                                        if ((_featureTypeList.get(ind).getMapTipOffset() != null) &&
                                                (_featureTypeList.get(ind).getMapTipOptions() != null))
                                            feature.setMapTipContent(_featureTypeList.get(ind).getMapTipContent(),
                                                    _featureTypeList.get(ind).getMapTipOffset(), _featureTypeList.get(ind).getMapTipOptions());
                                        else if (_featureTypeList.get(ind).getMapTipOffset() != null)
                                            feature.setMapTipContent(_featureTypeList.get(ind).getMapTipContent(),
                                                    _featureTypeList.get(ind).getMapTipOffset());
                                        else if (_featureTypeList.get(ind).getMapTipOptions() != null)
                                            feature.setMapTipContent(_featureTypeList.get(ind).getMapTipContent(),
                                                    _featureTypeList.get(ind).getMapTipOptions());
                                        else
                                            feature.setMapTipContent(_featureTypeList.get(ind).getMapTipContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	public void setFeatureSelectablePropertyName(String name) {
        if((_map == null) || !_map.isDestroyingMap())
            _FeatureSelectablePropertyName = name;
	}

	public void setFeatureLabelPropertyName(String name) {
        if((_map == null) || !_map.isDestroyingMap())
            _FeatureLabelPropertyName = name;
    }

	/**
	 * Returns the first FeatureSelector among the map's controls. Returns null when none is
	 * registered or when the map is being torn down.
	 */
	protected FeatureSelector _getSelector() {
        if((_map != null) && _map.isDestroyingMap())
            return null;
        int index = 0;
		FeatureSelector selector = null;
		while ((index < _map.getNumControls()) && (selector == null)) {
			if (_map.getControl(index) instanceof FeatureSelector)
				selector = (FeatureSelector) _map.getControl(index);
			index++;
		}
		return selector;
	}

	public Feature getSelectedFeatureInfo() {
        if((_map != null) && _map.isDestroyingMap())
            return null;
        Feature feature = null;
		// With no selector on the map, the result stays null.
		FeatureSelector selector = _getSelector();
		if (selector != null)
			feature = selector.getSelectedFeature();
		return feature;
	}

	// Devuelve cierto si el punto está dentro del Extent dado
	public boolean isLocationInExtent(Coordinates location, Extent extent) {
        if((_map != null) && _map.isDestroyingMap())
            return false;
		// Delegates to Extent.contains(Coordinates), which calls changeProjection on this location
		// object when its projection differs from the extent's.
		return extent.contains(location);
	}

	public Map getMap() {
		return _map;
	}

    public int getVisibleMapTipNumber() {
        if((_map != null) && _map.isDestroyingMap())
            return 0;
        // Gives the map's own count; during teardown zero is reported instead.
        return _map.getVisibleMapTipCount();
    }
}
