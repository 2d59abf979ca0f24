/*
 * Turns the Application's category list into map overlay layers and adds one filter that keeps
 * only features whose filter attribute equals the underage category. onCreate copies each
 * category's name and icon URL into parallel arrays, and loadOverlayLayers copies them into the
 * base overlay arrays, using each name as the title too. onInit restores saved layer and filter
 * visibilities from the Application only when their lengths match. getVisibleOnDataLoaded then
 * answers per layer by name. When the activity sits inside a MainActivity parent, init and
 * map-load events are passed on to it.
 */
package es.valnerix.mapajovenes.activity;

import android.app.Activity;
import android.os.Bundle;

import com.android.gsl_map_lib.Feature;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;

import java.util.List;

public class MainMapActivity extends BaseMapActivity {

    /**
     * mLayerNames[i] and mLayerIcons[i] describe the same category, in the order of the
     * Application's list; loadOverlayLayers relies on that pairing.
     */
    String[] mLayerNames;
    String[] mLayerIcons;
    Application mApplication;
    /**
     * Stays null unless onInit finds a saved array whose length matches the overlay layer count;
     * while null, every layer starts visible.
     */
    boolean[] mInitialLayerVisibilities;
    String[] mFilterNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mApplication = (Application) getApplication();
            List<Category> categoryList = mApplication.getCategories();
            // With no categories the activity is finished, but finish() does not return, so
            // loadFilterData below still runs.
            if (categoryList != null) {
                mLayerNames = new String[categoryList.size()];
                mLayerIcons = new String[categoryList.size()];

                int i = 0;
                for (Category category : categoryList) {
                    mLayerNames[i] = category.getName();
                    mLayerIcons[i] = category.getIconUrl();
                    i++;
                }
            } else {
                finish();
            }
            loadFilterData();

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void loadFilterData() {
        super.loadFilterData();
    }

    @Override
    String[] getFilters() {
        // Built once on first call; later calls return the same array instance.
        if (mFilterNames == null) {
            mFilterNames = new String[]{
                    "UNDERAGE_FILTER_TYPE"
            };
        }
        return mFilterNames;
    }

    @Override
    String getFilterTitle(String type) {
        // Unknown filter types get a null title.
        switch (type) {
            case "UNDERAGE_FILTER_TYPE":
                return getString(R.string.underage_filter_title);
            default:
                return null;
        }
    }

    @Override
    String getFilterIcon(String type) {
        return null;
    }

    @Override
    int getFilterIconDrawable(String type) {
        switch (type) {
            case "UNDERAGE_FILTER_TYPE":
                return R.drawable.u18;
            default:
                // -1 marks that the type has no drawable.
                return -1;
        }
    }

    @Override
    protected boolean evaluateFilter(String filterName, Feature feature) {
        boolean visible = true;
        // The value is read from the attribute named by mFilterAttribute and cast to String.
        String filterValue = (String) feature.getAttributeValue(mFilterAttribute);
        switch (filterName) {
            case "UNDERAGE_FILTER_TYPE":
                // A feature stays visible only if its value equals Application.UNDERAGE_CATEGORY
                // ignoring case; a null value or any other value hides it. Filter names not
                // handled by the switch leave every feature visible.
                if (filterValue == null || !filterValue.equalsIgnoreCase(Application.UNDERAGE_CATEGORY)) {
                    visible = false;
                }
                break;
        }
        return visible;
    }

    @Override
    protected void loadOverlayLayers() {
        if (mLayerNames == null) {
            finish();
        } else {
            // Category names serve as both layer names and layer titles.
            int len = mLayerNames.length;
            mOverlayLayerNames = new String[len];
            mOverlayLayerTitles = new String[len];
            mOverlayLayerIcons = new String[len];

            for (int i = 0; i < len; i++) {
                mOverlayLayerNames[i] = mLayerNames[i];
                mOverlayLayerTitles[i] = mLayerNames[i];
                mOverlayLayerIcons[i] = mLayerIcons[i];
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        boolean[] visibleCategories = mApplication.getVisibleCategories();
        // The length check rejects a saved array built for a different number of categories, so
        // positions cannot shift onto the wrong layer.
        if (visibleCategories != null && visibleCategories.length == mOverlayLayerNames.length) {
            mInitialLayerVisibilities = visibleCategories;
        }

        boolean[] visibleFilters = mApplication.getVisibleFilters();
        // Saved filter states are applied by position to mFilterData, and only when both arrays
        // have the same length.
        if (visibleFilters != null && visibleFilters.length == mFilterData.length) {
            int iLen = visibleFilters.length;
            for (int i = 0; i < iLen; i++) {
                mFilterData[i].visibility = visibleFilters[i];
            }
        }

        Activity parentActivity = getParent();
        if (parentActivity != null && parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).drawPOIs();
        }
    }

    @Override
    protected boolean getVisibleOnDataLoaded(String layerName) {
        if (mInitialLayerVisibilities != null) {
            int pos = 0;
            // Linear search by name; the first match's index selects the saved flag. For example,
            // names [A, B] with saved [true, false] give false for "B". A name not found falls
            // through to true.
            for (String s : mLayerNames) {
                if (s.equals(layerName)) {
                    return mInitialLayerVisibilities[pos];
                }
                pos++;
            }
        }
        return true;
    }

    @Override
    protected void onMapLoaded() {
        // The map is resized to its current width and height before the parent is told the map has
        // loaded.
        onMapResized(getMap().getWidth(), getMap().getHeight());
        if (getParent() instanceof MainActivity) {
            ((MainActivity) getParent()).onMapLoaded();
        }
    }
}
