/*
 * Tests the map screen from start to finish under Robolectric. startMapScreen clicks the splash
 * "go to map" button, builds the MainActivity it starts, and polls until the MainMapActivity
 * hosted in its fragment has a facade with one vector layer per category. A WMS server, started
 * once per class, records every GetMap query in sWmsRequests, and requested() scans that list for
 * tiles at a given resolution. The tests cover layers, zoom and drag, POI taps, both layer
 * dialogs, location permission and rotation, using waitFor, render and touch to poll, draw and
 * inject input.
 */
package es.valnerix.mapajovenes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.MapDataServerRule;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.fragment.MapFragment;
import es.valnerix.mapajovenes.host.PassThroughActivityParent;
import es.valnerix.mapajovenes.host.PassThroughTabHost;
import es.valnerix.mapajovenes.host.PassThroughTabSpec;
import es.valnerix.mapajovenes.host.SandboxActivityFlag;
import es.valnerix.mapajovenes.mapviewer.Facade;
import es.valnerix.mapajovenes.model.Category;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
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
    /** The data stand-in on its configured port (waits while another run on this machine holds it). */
    @ClassRule
    public static MapDataServerRule sData = new MapDataServerRule();
    // stopWmsServer resets this to null, so the retry loop in the next class's setup runs again.
    static HttpServer sWms;
    /** Queries of the GetMap requests the WMS stand-in answered. */
    static final List<String> sWmsRequests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startWmsServer() throws Exception {
        // the port is fixed by the map settings: wait while another run on this machine holds it
        for (int i = 0; sWms == null; i++) {
            try {
                sWms = stubs.wms.WmsServer.start(18080);
            } catch (java.net.BindException e) {
                // Attempts are made at i = 0 through 600 with a 200 ms sleep after each failure,
                // so a held port is waited on for about 120 s before the BindException is
                // rethrown.
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
        // The server's own handler is looked up by reflection and invoked with a null receiver, so
        // it must be static. The /wms context can then record each query and still answer as the
        // server does.
        final Method handle = stubs.wms.WmsServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        sWms.createContext("/wms", ex -> {
            // The raw query is kept still URL-encoded; requested() parses the BBOX numbers
            // straight out of it.
            sWmsRequests.add(ex.getRequestURI().getRawQuery());
            try {
                handle.invoke(null, ex);
            } catch (ReflectiveOperationException e) {
                // HttpHandler.handle may throw only IOException, so reflective failures are
                // wrapped in one.
                throw new java.io.IOException(e);
            }
        });
    }

    @AfterClass
    public static void stopWmsServer() {
        sWms.stop(0);
        sWms = null;
    }

    // Set by startMapScreen; tearDown destroys it when a test created one.
    ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        SandboxActivityFlag.off();
        // The list is static and shared across tests, so it is cleared here, and requested() then
        // sees only this test's tiles.
        sWmsRequests.clear();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        SandboxActivityFlag.restore();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 1200 polls of 25 ms, about 30 s. The main looper is idled before every check so
        // that results posted by background threads land first.
        for (int i = 0; i < 1200; i++) {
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
        // A one-element array holds the intent because a lambda cannot assign a local variable;
        // the intent is captured on the first poll that returns one.
        waitFor("MainActivity started", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        mController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        final MapFragment fragment = mapFragment();
        // Ready means the fragment's current child activity exists, has initialised its map, and
        // its facade holds as many vector layers as the application has categories.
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
        // The base layer must be the one named by the app's constant, and the map must run in
        // EPSG:25830, the projection the POI coordinates are compared in.
        assertEquals(BaseMapActivity.IDEZAR_LAYER_NAME, base.getName());
        assertEquals("EPSG:25830", map.getProjection());
        for (Category category : categories()) {
            Vector layer = (Vector) map.getLayerByName(category.getName());
            assertNotNull(category.getName(), layer);
            assertEquals(category.getPois().size(), layer.getNumFeatures());
            for (es.valnerix.mapajovenes.model.POI poi : category.getPois()) {
                com.android.gsl_map_lib.geometry.Point at = (com.android.gsl_map_lib.geometry.Point) feature(map, category.getName(), poi.getId()).getGeometry();
                // The model's coordinate index 0 is x and index 1 is y; a tolerance of 1e-3 map
                // units allows for reprojection or parsing rounding.
                assertEquals(poi.getGeometry().getCoordinates()[0], at.getX(), 1e-3);
                assertEquals(poi.getGeometry().getCoordinates()[1], at.getY(), 1e-3);
            }
        }
        // This passes once some served tile is exactly 256 pixels of the map's current resolution
        // wide.
        waitFor("tiles of the initial extent", () -> requested(map.getResolution()));
        // the base layer's tiles reach the view's bottom edge
        assertTrue(((com.android.gsl_map_lib.layer.Grid) base).getTilesExtent().getMinY() <= map.getExtent().getMinY());
        // drawn frame by frame, each POI shows its category's icon (its colour at the centre), not the empty marker
        for (Category category : categories()) {
            String icon = category.getIconUrl();
            // The icon file is found in stubs/data/server/img by the last path segment of the
            // category's icon URL.
            byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/server/img", icon.substring(icon.lastIndexOf('/') + 1)));
            // The colour at the centre of the source image is the fingerprint that the drawn
            // marker is compared with.
            int colour = centre(android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length));
            com.android.gsl_map_lib.Feature f = feature(map, category.getName(), category.getPois().get(0).getId());
            // render() is called on every poll because the marker graphic is produced only by
            // drawing.
            waitFor(category.getName() + " icon", () -> render() != null && centre(f.getUnselectedMarker().getGraphic()) == colour);
        }
    }

    static int centre(android.graphics.Bitmap b) {
        // Integer division picks the middle pixel; a 31 px wide bitmap is sampled at x = 15.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** True when a GetMap of one 256 px tile at this resolution inside the map's extent was served. */
    static boolean requested(double resolution) {
        for (String q : sWmsRequests) {
            // Group 1 is minX and group 3 is maxX of the BBOX; the pattern is compiled again for
            // each recorded query.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("BBOX=([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)").matcher(q);
            // The BBOX width must equal 256 × resolution within 1e-6; at resolution 32 that is
            // 8192 map units.
            if (m.find() && Math.abs(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1)) - 256 * resolution) < 1e-6)
                return true;
        }
        return false;
    }

    /** Draws the screen once, as the device does each frame (the host draws nothing by itself). */
    android.graphics.Bitmap render() {
        android.view.View decor = mController.get().getWindow().getDecorView();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bmp));
        return bmp;
    }

    static void touch(android.view.View v, int action, float x, float y) {
        // The event uses down time 0, event time now, and no meta state.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        // recycle returns the event to the pool, so it must not be used after this line.
        e.recycle();
    }

    @Test
    public void zoomButtonsAndDragging_changeTheExtent_andRequestItsTiles() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        final Map map = mapActivity.getMap();
        // A clone is kept so that the later comparison uses the extent as it was before the click.
        Extent before = map.getExtent().clone();
        mapActivity.findViewById(R.id.button_zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getZoomLvl());
        // One zoom level in halves the extent's width; the tolerance is 1 map unit.
        assertEquals(before.getWidth() / 2, map.getExtent().getWidth(), 1);
        sWmsRequests.clear();
        // Clearing first means only tiles requested after the zoom can match the level-1
        // resolution of 32.
        waitFor("tiles at the new zoom", () -> requested(32));

        Extent zoomed = map.getExtent().clone();
        android.view.View panel = map.getPanel();
        touch(panel, android.view.MotionEvent.ACTION_DOWN, 200, 200);
        // MOVE events fall at x = 170, 135 and 100, and the UP lands at 100, so the drag spans 100
        // px to the left at a fixed y.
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
    // Linear search by the feature's "id" attribute. A missing id fails the test with that id as
    // the message, instead of returning null.
    static com.android.gsl_map_lib.Feature feature(Map map, String layer, String id) {
        Vector v = (Vector) map.getLayerByName(layer);
        for (int i = 0; i < v.getNumFeatures(); i++)
            if (id.equals(v.getFeature(i).getAttributeValue("id"))) return v.getFeature(i);
        throw new AssertionError(id);
    }

    @Test
    public void tapOnPoi_opensItsMapTip_andTheTipOpensPoiActivity() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        Map map = mapActivity.getMap();
        com.android.gsl_map_lib.Feature poi = feature(map, "Ocio", "p1");
        // close enough that its icon is apart from its neighbours'
        mapActivity.getFacade().centerMap(675210.0, 4612840.0, "EPSG:25830", 3);
        shadowOf(Looper.getMainLooper()).idle();
        // One frame is drawn before the tap, as a device would do between centring and the user's
        // touch.
        render();
        // The tap point comes from the map's own coordinate-to-pixel conversion, so it lands
        // exactly on the POI at the current zoom.
        com.android.gsl_map_lib.Pixel px = map.getPixelFromCoord(new com.android.gsl_map_lib.Coordinates(675210.0, 4612840.0, "EPSG:25830"));
        touch(map.getPanel(), android.view.MotionEvent.ACTION_DOWN, px.getX(), px.getY());
        touch(map.getPanel(), android.view.MotionEvent.ACTION_UP, px.getX(), px.getY());
        // the tap is confirmed once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.view.ViewGroup tip = (android.view.ViewGroup) poi.getMapTipContent();
        assertNotNull("map tip", tip);
        assertEquals("Sala Bóveda", ((android.widget.TextView) tip.findViewById(R.id.maptip_title)).getText().toString());
        android.widget.TextView u18 = tip.findViewById(R.id.maptip_underage_category);
        assertEquals(android.view.View.VISIBLE, u18.getVisibility());
        assertEquals(mapActivity.getString(R.string.underage_category_value), u18.getText().toString());

        // The tip's first child is clicked. The POI screen is started through the application
        // context, so the application's shadow is the one queried.
        tip.getChildAt(0).performClick();
        Intent poiIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(POIActivity.class.getName(), poiIntent.getComponent().getClassName());
        assertEquals("p1", poiIntent.getStringExtra("poi_id"));
        assertEquals("Sala Bóveda", poiIntent.getStringExtra("poi_name"));
    }

    static android.support.v7.widget.SwitchCompat rowSwitch(MaterialDialog d, int row) {
        // Row 0 is the under-18 filter and category i sits at row i + 1.
        android.view.ViewGroup rows = d.getCustomView().findViewById(R.id.dialog_layer_selector_container);
        return rows.getChildAt(row).findViewById(R.id.layer_selector_row_visibility);
    }

    @Test
    public void layerDialog_hidesAndShowsCategories_andTheUnder18Filter_rememberedInApplication() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        Map map = mapActivity.getMap();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // rows: the under-18 filter, then one per category
        mapActivity.findViewById(R.id.btn_overlay_layers).performClick();
        MaterialDialog d = mapActivity.mLayerDialog;
        assertEquals(1 + categories().size(), ((android.view.ViewGroup) d.getCustomView().findViewById(R.id.dialog_layer_selector_container)).getChildCount());
        // a selected place stays selected while its layer is shown, and not once it is hidden
        mapActivity.mFeatureSelected = feature(map, "Ocio", "p1");
        // Row 2 is the second category, index 1, which is why Deporte is hidden and
        // getVisibleCategories()[1] is expected to be false.
        rowSwitch(d, 2).setChecked(false);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(false, map.getLayerByName("Deporte").getVisibility());
        assertEquals(true, map.getLayerByName("Ocio").getVisibility());
        assertEquals(false, app.getVisibleCategories()[1]);
        // assertSame checks that the same feature object is still selected, not merely an equal
        // one.
        assertSame(feature(map, "Ocio", "p1"), mapActivity.mFeatureSelected);

        mapActivity.findViewById(R.id.btn_overlay_layers).performClick();
        d = mapActivity.mLayerDialog;
        d.getCustomView().findViewById(R.id.btn_select_none).performClick();
        d.getActionButton(DialogAction.POSITIVE).performClick();
        for (Category c : categories()) assertEquals(c.getName(), false, map.getLayerByName(c.getName()).getVisibility());
        // Once the selected place's layer is hidden, the selection is cleared.
        assertNull(mapActivity.mFeatureSelected);

        // select all switches the filter on too: only the places for under-18s stay
        mapActivity.findViewById(R.id.btn_overlay_layers).performClick();
        d = mapActivity.mLayerDialog;
        d.getCustomView().findViewById(R.id.btn_select_all).performClick();
        assertTrue(rowSwitch(d, 0).isChecked());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        for (Category c : categories()) assertEquals(c.getName(), true, map.getLayerByName(c.getName()).getVisibility());
        // With the filter on, p1 stays visible and p2 is hidden, although both are in the visible
        // Ocio layer.
        assertTrue(feature(map, "Ocio", "p1").getVisibility());
        assertEquals(false, feature(map, "Ocio", "p2").getVisibility());
        assertTrue(app.getVisibleFilters()[0]);
    }

    static void chooseBaseLayer(BaseMapActivity a, int position) {
        a.findViewById(R.id.btn_base_layers).performClick();
        MaterialDialog d = a.mBaseLayerDialog;
        android.widget.ListView list = d.getListView();
        // The row view passed is a fresh one from the adapter, and the position also serves as the
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // The main looper is idled so that any switch the dialog's confirm posts is applied before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void baseLayerDialog_switchesToGoogleAndBack_keptInPreferences() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        Map map = mapActivity.getMap();
        // The "Config" preferences, opened with mode 0 (private), are where the chosen base layer
        // is stored.
        android.content.SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("Config", 0);
        assertEquals(false, map.googleMapsViewVisible());
        // Positions map as the stored values show: 1 is GOOGLE, 2 is GOOGLE_HYBRID and 0 is
        // NORMAL.
        chooseBaseLayer(mapActivity, 1);
        assertTrue(map.googleMapsViewVisible());
        assertEquals("GOOGLE", config.getString("base_layer", null));
        // Google to hybrid stays in the Google view
        chooseBaseLayer(mapActivity, 2);
        assertEquals("GOOGLE_HYBRID", config.getString("base_layer", null));
        // the next map screen starts on the layer kept
        mController.pause().stop().destroy();
        mapActivity = startMapScreen();
        map = mapActivity.getMap();
        assertTrue(map.googleMapsViewVisible());
        assertEquals(Facade.BaseLayer.GOOGLE_HYBRID, mapActivity.getAppInterface().getBaseLayer());
        chooseBaseLayer(mapActivity, 0);
        assertEquals(false, map.googleMapsViewVisible());
        assertEquals("NORMAL", config.getString("base_layer", null));
    }
    @Test
    public void locationGranted_drawsTheUser_andMyLocationButtonCentresOnIt() throws Exception {
        // The permission is granted before the screen starts, so the granted path runs during
        // startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        final MainMapActivity mapActivity = startMapScreen();
        waitFor("locator", () -> mapActivity.locator != null);
        android.widget.ImageView button = mapActivity.findViewById(R.id.btn_mylocation);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());

        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // These are WGS84 longitude and latitude; the check below reprojects the map centre into
        // the user point's projection instead.
        here.setLongitude(-0.8891);
        here.setLatitude(41.6488);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) mapActivity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapActivity.getFacade().isUserLocationDrawn());
        com.android.gsl_map_lib.geometry.Point user = mapActivity.getFacade().getUserLocation();

        Map map = mapActivity.getMap();
        // the permission's centring on a known user: the first-location level, as it is finer
        // than Google level 14 (9.55 m/px)
        mapActivity.updateMapCenter();
        assertEquals(4, map.getZoomLvl());
        // The map is first centred elsewhere, so the button's effect on the centre can be seen.
        mapActivity.getFacade().centerMap(671000, 4607000, "EPSG:25830", -1);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.android.gsl_map_lib.Coordinates center = map.getExtent().getCenter();
        center.changeProjection(user.getProjection());
        // The tolerance is 2 pixels at the current resolution.
        assertEquals(user.getX(), center.getX(), 2 * map.getResolution());
        assertEquals(user.getY(), center.getY(), 2 * map.getResolution());
    }

    @Test
    public void locationDenied_hidesMyLocationButton() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        // The denial is delivered directly to the activity, as the system would pass the result of
        // a permission request.
        mController.get().onRequestPermissionsResult(99, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(android.view.View.GONE, mapActivity.findViewById(R.id.btn_mylocation).getVisibility());
        assertEquals(null, mapActivity.locator);
        assertTrue(mapActivity.mLocationPermissionInitialized);
        // with no location, the level for Google level 12's resolution, coarser than the deepest
        Map map = mapActivity.getMap();
        // 2 × 20037508.34 / 256 / 4096 is about 38.2 map units per pixel; the map's zoom for that
        // resolution must be the current level.
        assertEquals(map.getZoomForResolution(2 * 20037508.34 / 256 / (1 << 12)), map.getZoomLvl());
        assertTrue(map.getZoomLvl() < map.getResolutions().size() - 1);
    }
    @Test
    public void rotation_resizesTheMap() throws Exception {
        MainMapActivity mapActivity = startMapScreen();
        Map map = mapActivity.getMap();
        final int width = map.getWidth(), height = map.getHeight();
        // The host starts in portrait, so the map is taller than it is wide before the change.
        assertTrue(height > width);
        // "+land" adds the landscape qualifier to the current ones, and the controller then
        // delivers the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View pager = mController.get().findViewById(R.id.pager);
        assertTrue(pager.getWidth() > pager.getHeight());
        assertEquals(pager.getWidth(), map.getWidth());
        assertEquals(pager.getHeight(), map.getHeight());
        assertEquals(pager.getHeight(), map.getMainView().getLayoutParams().height);
        // After the resize the extent must equal the pixel size times the resolution, so no
        // stretching is left over from portrait.
        assertEquals(map.getWidth() * map.getResolution(), map.getExtent().getWidth(), 1e-6);
        assertEquals(map.getHeight() * map.getResolution(), map.getExtent().getHeight(), 1e-6);
        Extent tiles = ((com.android.gsl_map_lib.layer.Grid) map.getLayerByName(BaseMapActivity.IDEZAR_LAYER_NAME)).getTilesExtent();
        // The base layer's tiles must reach the new, wider right edge.
        assertTrue(tiles.getMaxX() >= map.getExtent().getMaxX());
    }
}
