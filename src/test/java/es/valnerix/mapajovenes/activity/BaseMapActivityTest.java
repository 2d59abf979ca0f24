package es.valnerix.mapajovenes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The map screen as the app starts it: splash data from the data stand-in, tiles from the WMS stand-in. */
@RunWith(RobolectricTestRunner.class)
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int i = 0; i < map.getNumLayers(); i++) { Layer l = map.getLayer(i); System.out.println("J3 layer " + l.getName() + " " + l.getType() + " vis=" + l.getVisibility() + " inRange=" + l.getInRange() + (l instanceof com.android.gsl_map_lib.layer.WMSC ? " req=" + ((com.android.gsl_map_lib.layer.WMSC) l).getRequesterType() + " res=" + map.getResolution() + " zoom=" + map.getZoomLvl() + " size=" + map.getWidth() + "x" + map.getHeight() + " doReq=" + org.robolectric.util.ReflectionHelpers.getField(map, "_doRequests") : "")); }
        try { waitFor("tiles", () -> !sWmsRequests.isEmpty()); } catch (AssertionError e) { System.out.println("J3 no tiles"); }
        System.out.println("J3 extent " + map.getExtent() + " wms " + sWmsRequests);
    }
}
