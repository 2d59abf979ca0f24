/*
 * Static map helpers: growing an extent to cover another, converting dp sizes to pixels for the
 * current screen, and checking network availability.
 */
package es.valnerix.mapajovenes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.gsl_map_lib.Extent;

public class MapUtils {

    /**
     * Returns a copy of src grown on each side where exp reaches further, i.e. their bounding box;
     * for src (0,0)-(10,10) and exp (-5,2)-(8,20) the result is (-5,0)-(10,20).
     */
    public static Extent extendExtent(Extent src, Extent exp) {
        Extent res = src.clone();
        if (src.getMinX() > exp.getMinX())
            res.setMinX(exp.getMinX());
        if (src.getMinY() > exp.getMinY())
            res.setMinY(exp.getMinY());
        if (src.getMaxX() < exp.getMaxX())
            res.setMaxX(exp.getMaxX());
        if (src.getMaxY() < exp.getMaxY())
            res.setMaxY(exp.getMaxY());
        return res;
    }

    public static int[] dpi2pixel(int[] dpiArray, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int[] pixelArray = new int[dpiArray.length];
        int l = dpiArray.length;
        for (int i = 0; i < l; i++) {
            // Scales by the screen density and truncates; 15 dp at density 1.5 gives 22.5, stored
            // as 22.
            pixelArray[i] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpiArray[i], dm);
        }
        return pixelArray;
    }

    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
