/*
 * Hosts a map activity inside a fragment: onCreateView inflates the subclass layout, sets up its
 * TabHost with the local activity manager, and adds a single "map" tab whose content is the intent
 * from createMapIntent. Subclasses supply the layout, which must contain a TabHost with id
 * android.R.id.tabhost, and the activity class to launch. The three flags are read when the intent
 * is built, so they take effect only if set before the view is created.
 */
package es.valnerix.mapajovenes.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import es.valnerix.mapajovenes.activity.BaseMapActivity;

public abstract class BaseMapFragment extends LocalActivityManagerFragment {
    /**
     * Defaults are an interactive map, the layer tree shown and user location on; all three reach
     * the map activity as intent extras.
     */
    protected boolean mStaticMap = false;
    protected boolean mLayerTreeEnabled = true;
    protected boolean mUserLocationEnabled = true;
    /**
     * Set to false while the tab is being built and to true once addTab returns; an exception
     * during setup leaves it false.
     */
    protected boolean mMapActivityCreated;

    protected Intent createMapIntent() {
        // The fragment must be attached here, because getActivity() supplies both the intent's
        // context and the host activity.
        Intent i = new Intent(getActivity(), getMapActivityClass());
        Activity activity = getActivity();
        Intent fragmentIntent = activity.getIntent();

        i.putExtra(BaseMapActivity.STATIC_MAP_PARAM, mStaticMap);
        i.putExtra(BaseMapActivity.LAYER_TREE_ENABLED_MAP_PARAM, mLayerTreeEnabled);
        i.putExtra(BaseMapActivity.USER_LOCATION_ENABLED_MAP_PARAM, mUserLocationEnabled);
        return i;
    }

    protected abstract int getLayoutResource();

    protected abstract Class<?> getMapActivityClass();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);

        mMapActivityCreated = false;
        final TabHost host = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup must receive the local activity manager before addTab, because the tab content is
        // an activity launched from an intent.
        host.setup(getLocalActivityManager());
        TabHost.TabSpec spec = host.newTabSpec("map").setIndicator("map").setContent(createMapIntent());
        host.addTab(spec);
        mMapActivityCreated = true;
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }
}
