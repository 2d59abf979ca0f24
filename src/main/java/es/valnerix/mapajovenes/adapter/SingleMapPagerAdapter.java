/*
 * Pager adapter whose pages come from the TABS enum in declaration order. getItem builds a fresh
 * MapFragment, instantiateItem records whatever fragment the superclass returns in the base class,
 * and getPageTitle reads the page title from string resources.
 */
package es.valnerix.mapajovenes.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.activity.MainActivity;
import es.valnerix.mapajovenes.fragment.MapFragment;

/**
 * Adaptador de pager para la ventana que solo contiene el mapa.
 */
public class SingleMapPagerAdapter extends BasePagerAdapter {

    public enum TABS {
        MAP
    };

    public SingleMapPagerAdapter(FragmentManager fragMgr, Context context) {
        super(fragMgr, context);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // The position indexes TABS.values(), so a position past the last constant throws
        // ArrayIndexOutOfBoundsException.
        switch (TABS.values()[position]) {
            case MAP:
                // The break sits inside the if, so when the context is not a MainActivity control
                // falls into default and null is returned.
                if (mContext instanceof MainActivity) {
                    fragment = new MapFragment();
                    break;
                }

            default:
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state without calling getItem,
        // so the map reference is captured here rather than in getItem.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

        switch (TABS.values()[position]) {
            case MAP:
                setMapFragmentReference(createdFragment);
                break;
            default:
                break;
        }

        return createdFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With a null context the title stays the empty string.
        String page = "";

        if (mContext != null) {
            switch (TABS.values()[position]) {
                case MAP:
                    page = mContext.getString(R.string.title_fragment_map);
                    break;
                default:
                    break;
            }
        }
        return page;
    }

    @Override
    public int getCount() {
        // There is one page per TABS constant, so with MAP alone the count is 1.
        return TABS.values().length;
    }
}
