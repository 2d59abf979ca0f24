package es.valnerix.mapajovenes;

import static org.junit.Assert.assertEquals;

import com.android.gsl_map_lib.Extent;

import org.junit.Test;

public class MapUtilsTest {

    static void assertExtent(double minX, double minY, double maxX, double maxY, Extent e) {
        assertEquals(minX, e.getMinX(), 0);
        assertEquals(minY, e.getMinY(), 0);
        assertEquals(maxX, e.getMaxX(), 0);
        assertEquals(maxY, e.getMaxY(), 0);
    }

    /** The data extent of the POI layers grows to cover each layer; neither input changes. */
    @Test
    public void extendExtent_coversBoth_andLeavesTheInputsAlone() {
        Extent src = new Extent(0, 0, 10, 10, "EPSG:25830");
        Extent exp = new Extent(5, -2, 12, 8, "EPSG:25830");
        assertExtent(0, -2, 12, 10, MapUtils.extendExtent(src, exp));
        assertExtent(0, 0, 10, 10, src);
        assertExtent(5, -2, 12, 8, exp);
        // an extent inside the other adds nothing
        assertExtent(0, 0, 10, 10, MapUtils.extendExtent(src, new Extent(2, 2, 3, 3, "EPSG:25830")));
    }
}
