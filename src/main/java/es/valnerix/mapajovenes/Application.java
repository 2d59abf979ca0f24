/*
 * Holds process-wide state shared by the activities. onCreate builds the server Service on the
 * application context, opens the private "Config" preferences, copies the underage category label
 * into a static field that AppUtils.getCategoryValue compares against, and sets up the Universal
 * Image Loader singleton. Categories and the visible category and filter flags are plain in-memory
 * fields that other classes set and read, bitmaps are cached under a lock, and the chosen base
 * layer is the only value written to preferences.
 */
package es.valnerix.mapajovenes;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.server.Service;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Application object holding the server service, the loaded categories, cached bitmaps and the
 * configuration preferences.
 *
 */
public class Application extends android.app.Application {

    List<Category> mCategories;
    SharedPreferences mConfigPreferences;
    /**
     * Keys are held weakly, so an entry can vanish once nothing else references its Integer key,
     * and getBitmap then returns null; every access goes through a lock on this map.
     */
    final WeakHashMap<Integer, Bitmap> mBitmapMap = new WeakHashMap<>();

    /* The service we use for server stuff is defined here */
    Service mService;
    /**
     * Static and null until onCreate runs, since it is read from resources there.
     */
    public static String UNDERAGE_CATEGORY;

    int mMapInstances = 0;

    boolean[] mVisibleCategories;
    boolean[] mVisibleFilters;

    @Override
    public void onCreate() {

        super.onCreate();

        mService = new Service(this.getApplicationContext());
        mConfigPreferences = getSharedPreferences("Config", 0);
        UNDERAGE_CATEGORY = getString(R.string.config_underage_filter_value);
        initializeImageLoader();
    }

    private void initializeImageLoader() {
        // UNIVERSAL IMAGE LOADER SETUP
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config); // Do it on Application start

        // Empties the disk cache on every application start, so disk-cached images only carry over
        // within one process lifetime.
        ImageLoader.getInstance().clearDiskCache(); // To Clear Disk Cache
    }

    /**
     * @return the current instance of our service singleton
     */
    public Service getService() {
        return mService;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Category> categories) {
        this.mCategories = categories;
    }

    public void storeBitmap(int resource, Bitmap bitmap) {
        synchronized (mBitmapMap) {
            // The first non-null bitmap stored for a resource id wins; later calls for the same id
            // are ignored.
            if (bitmap != null && !mBitmapMap.containsKey(resource)) {
                mBitmapMap.put(resource, bitmap);
            }
        }
    }

    public Bitmap getBitmap(int resource) {
        Bitmap result = null;
        synchronized (mBitmapMap) {
            if(mBitmapMap.containsKey(resource)) {
                result = mBitmapMap.get(resource);
            }
        }
        return result;
    }

    public void setSelectedBaseLayer(String baseLayer) {
        SharedPreferences.Editor editor = mConfigPreferences.edit();
        editor.putString("base_layer", baseLayer);
        // commit writes synchronously, so a following getSelectedBaseLayer sees the new value.
        editor.commit();
    }

    public String getSelectedBaseLayer() {
        return mConfigPreferences.getString("base_layer", "");
    }

    public void setVisibleCategories(boolean[] visibleCategories) {
        this.mVisibleCategories = visibleCategories;
    }

    public boolean[] getVisibleCategories() {
        return mVisibleCategories;
    }

    public void setVisibleFilters(boolean[] visibleFilters) {
        this.mVisibleFilters = visibleFilters;
    }

    public boolean[] getVisibleFilters() {
        return mVisibleFilters;
    }
}
