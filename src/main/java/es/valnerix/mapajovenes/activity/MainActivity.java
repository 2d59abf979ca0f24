/*
 * Single-screen activity that shows the map fragment inside a ViewPager through
 * SingleMapPagerAdapter. It answers the LocationActivity hooks with that adapter and
 * MapFragment.class, so permission results and map-ready signals reach the map. When the map
 * reports it has loaded, the location permission check starts, and after a configuration change
 * the map is resized to the pager's new size once layout has run.
 */
package es.valnerix.mapajovenes.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.adapter.BasePagerAdapter;
import es.valnerix.mapajovenes.adapter.SingleMapPagerAdapter;
import es.valnerix.mapajovenes.fragment.MapFragment;
import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.widget.SlidingTabLayout;

import java.util.List;

public class MainActivity
        extends LocationActivity
{

    private Application mApplication;
    SingleMapPagerAdapter adapter;
    ViewPager pager;
    SlidingTabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An OutOfMemoryError while inflating the layout or building the pager closes the activity
        // instead of crashing the app.
        try {
            super.onCreate(savedInstanceState);
            mApplication = (Application) getApplication();
            setContentView(R.layout.activity_single_tab);
            adapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);

            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);
            // Keeps up to two pages on each side of the current one alive, so their fragments are
            // not torn down while off screen.
            pager.setOffscreenPageLimit(2);
        } catch(OutOfMemoryError ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        pager = null;
        adapter = null;
        tabs = null;
        mApplication = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        updateActivitySize();
    }

    private void updateActivitySize() {
        final View view = findViewById(R.id.pager);
        if(view != null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    MapFragment mapFragmentReference = (MapFragment) adapter.getFragmentReference(MapFragment.class);
                    // The listener removes itself only after a resize; if the fragment is not
                    // there yet, or onDestroy has cleared the pager, it stays registered and tries
                    // again on the next layout pass.
                    if(mapFragmentReference != null && pager != null) {
                        mapFragmentReference.resizeMap(pager.getWidth(), pager.getHeight());
                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    public void drawPOIs() {
        MapFragment mapFragmentReference = (MapFragment) adapter.getFragmentReference(MapFragment.class);
        if(mapFragmentReference != null) {
            mapFragmentReference.drawPOIs();
        }
    }

    public List<Category> getCategories() {
        return mApplication.getCategories();
    }

    public void upButtonPressed(View view) {
        finish();
    }

    @Override
    protected BasePagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected Class getMapFragmentClass() {
        return MapFragment.class;
    }

    public void onMapLoaded() {
        checkLocationPermissions();
    }
}
