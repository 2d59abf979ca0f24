/*
 * Abstract base for a fragment-state pager adapter: subclasses fill imageResId and call
 * setMapFragmentReference when a page is instantiated, so getFragmentReference can later return
 * the stored map fragment by class.
 */
package es.valnerix.mapajovenes.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import es.valnerix.mapajovenes.activity.MainActivity;
import es.valnerix.mapajovenes.fragment.MapFragment;

public abstract class BasePagerAdapter extends FragmentStatePagerAdapter {
    protected Context mContext;
    protected MapFragment mMapFragment; //!< Referencia al fragment de mapa

    protected int[] imageResId;

    public BasePagerAdapter(FragmentManager fragMgr, Context context) {
        super(fragMgr);

        mContext = context;
    }

    /**
     * Returns -1 when no id array is set or the position is at or past its end; negative positions
     * are not checked.
     */
    public int getDrawableId(int position) {
        if (imageResId != null && position < imageResId.length) {
            return imageResId[position];
        }
        return -1;
    }

    /**
     * The cast only happens when the context is a MainActivity; otherwise the stored reference is
     * left unchanged.
     */
    public void setMapFragmentReference(Fragment createdFragment) {
        if (mContext instanceof MainActivity) {
            mMapFragment = (MapFragment) createdFragment;
        }
    }

    /**
     * Only MapFragment.class yields a result; any other class gives null.
     */
    public Fragment getFragmentReference(Class<?> fragmentClass) {
        if (fragmentClass == MapFragment.class) {
            return mMapFragment;
        }
        return null;
    }
}
