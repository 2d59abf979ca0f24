package es.valnerix.mapajovenes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.fragment.MapFragment;
import es.valnerix.mapajovenes.host.PassThroughActivityParent;
import es.valnerix.mapajovenes.host.PassThroughTabHost;
import es.valnerix.mapajovenes.host.PassThroughTabSpec;
import es.valnerix.mapajovenes.host.SandboxActivityFlag;
import es.valnerix.mapajovenes.model.Category;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The map screen as the app starts it: splash data from the data stand-in, tiles from the WMS stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PassThroughTabHost.class, PassThroughTabSpec.class, PassThroughActivityParent.class})
public class BaseMapActivityTest {
    static HttpServer sWms, sData;
    /** BBOXes of the GetMap requests the WMS stand-in answered. */
    static final List<String> sWmsRequests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        sData = stubs.server.MapDataServer.start(18081);
        sWms = stubs.wms.WmsServer.start(18080);
        final Method handle = stubs.wms.WmsServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        sWms.createContext("/wms", ex -> {
            sWmsRequests.add(ex.getRequestURI().getRawQuery());
            try {
                handle.invoke(null, ex);
            } catch (ReflectiveOperationException e) {
                throw new java.io.IOException(e);
            }
        });
    }

    @AfterClass
    public static void stopServers() {
        sWms.stop(0);
        sData.stop(0);
    }

    ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        SandboxActivityFlag.off();
        sWmsRequests.clear();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        SandboxActivityFlag.restore();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Splash screen "go to map" loads the data; the MainActivity it starts is built and its map waited for. */
    MainMapActivity startMapScreen() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_goto_map).performClick();
        final Intent[] next = new Intent[1];
        waitFor("MainActivity started", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        mController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        final MapFragment fragment = mapFragment();
        waitFor("map built and POIs drawn", () -> {
            MainMapActivity m = (MainMapActivity) fragment.getLocalActivityManager().getCurrentActivity();
            return m != null && m.mMapInitialized && m.getFacade() != null
                    && m.getFacade().getNumVectorDataLayers() == categories().size();
        });
        return (MainMapActivity) fragment.getLocalActivityManager().getCurrentActivity();
    }

    MapFragment mapFragment() {
        return (MapFragment) mController.get().adapter.getFragmentReference(MapFragment.class);
    }

    static List<Category> categories() {
        return ((Application) RuntimeEnvironment.getApplication()).getCategories();
    }

    @Test
    public void mapScreen_buildsBaseLayerFromSettings_andOneLayerPerCategory() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        assertTrue(mapActivity.getParent() instanceof MainActivity);
        Map map = mapActivity.getMap();
        Layer base = map.getBaseLayer();
        assertEquals(BaseMapActivity.IDEZAR_LAYER_NAME, base.getName());
        assertEquals("EPSG:25830", map.getProjection());
        for (Category category : categories()) {
            Vector layer = (Vector) map.getLayerByName(category.getName());
            assertNotNull(category.getName(), layer);
            assertEquals(category.getPois().size(), layer.getNumFeatures());
            System.out.println("J3 " + category.getName() + " " + layer.getNumFeatures() + " " + layer.getFeature(0).getGeometry());
        }
        waitFor("tiles of the initial extent", () -> requested(map.getResolution()));
    }

    /** True when a GetMap of one 256 px tile at this resolution inside the map's extent was served. */
    static boolean requested(double resolution) {
        for (String q : sWmsRequests) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("BBOX=([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)").matcher(q);
            if (m.find() && Math.abs(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1)) - 256 * resolution) < 1e-6)
                return true;
        }
        return false;
    }

    static void touch(android.view.View v, int action, float x, float y) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void zoomButtonsAndDragging_changeTheExtent_andRequestItsTiles() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        final Map map = mapActivity.getMap();
        Extent before = map.getExtent().clone();
        mapActivity.findViewById(R.id.button_zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getZoomLvl());
        assertEquals(before.getWidth() / 2, map.getExtent().getWidth(), 1);
        sWmsRequests.clear();
        waitFor("tiles at the new zoom", () -> requested(32));

        Extent zoomed = map.getExtent().clone();
        android.view.View panel = map.getPanel();
        touch(panel, android.view.MotionEvent.ACTION_DOWN, 200, 200);
        for (int x = 170; x >= 100; x -= 35) touch(panel, android.view.MotionEvent.ACTION_MOVE, x, 200);
        touch(panel, android.view.MotionEvent.ACTION_UP, 100, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // dragged 100 px to the left: the map moves east by 100 px
        assertEquals(zoomed.getMinX() + 100 * map.getResolution(), map.getExtent().getMinX(), map.getResolution());
        assertEquals(zoomed.getMinY(), map.getExtent().getMinY(), 1e-6);

        mapActivity.findViewById(R.id.button_zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.getZoomLvl());
    }
}
