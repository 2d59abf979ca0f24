/*
 * Launches the package's launcher activity under Robolectric with local WMS and data servers
 * running, saves each screen it reaches as a PNG and prints that screen's visible texts. show()
 * idles the main looper in rounds so background results get posted, draws the decor view into a
 * bitmap, writes it under target/screens and hands the view tree to printTexts. start() gathers
 * the splash screen's clickable text views once, clicks them in order, and shows the activity each
 * click starts. startHost and stopHost pair the WMS server and the sandbox flag around each run.
 */
package es.valnerix.mapajovenes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import es.valnerix.mapajovenes.host.SandboxActivityFlag;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in servers of stubs/ on localhost, launches the manifest's
 * launcher activity in its host (Robolectric), and for each screen it opens writes target/screens/NAME.png and
 * prints the screen's visible texts. From the launcher it follows the buttons that open another screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {es.valnerix.mapajovenes.host.PassThroughTabHost.class,
        es.valnerix.mapajovenes.host.PassThroughTabSpec.class,
        es.valnerix.mapajovenes.host.PassThroughActivityParent.class})
public class StartApp {

    // A rule around each test keeps the data server up for the whole run; its static waitFor is
    // reused in start().
    @Rule
    public MapDataServerRule mDataServer = new MapDataServerRule();
    private HttpServer mWmsServer;

    @Before
    public void startHost() throws Exception {
        SandboxActivityFlag.off();
        // There is no retry here, unlike the map test's class setup: if port 18080 is already
        // held, the bind fails and the run fails with it.
        mWmsServer = stubs.wms.WmsServer.start(18080);
    }

    @After
    public void stopHost() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress;
        // the flag is restored only after that.
        mWmsServer.stop(0);
        SandboxActivityFlag.restore();
    }

    @Test
    public void start() throws Exception {
        // The class to launch is read from the manifest's launch intent, so the launcher is never
        // named in this file.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity splash = show(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get());
        // The list is built from the splash screen before any click, so views that appear later
        // are not followed.
        for (View button : clickable(splash.getWindow().getDecorView(), new ArrayList<View>())) {
            button.performClick();
            // peek leaves the intent in place; getNextStartedActivity below removes it, so the
            // next iteration waits for a newly started activity.
            MapDataServerRule.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        }
    }

    // Walks the tree depth-first, parent before children, adding to and returning the same list.
    // Only TextView subclasses with a listener count, so clickable image views are never followed.
    static List<View> clickable(View view, List<View> found) {
        if (view.hasOnClickListeners() && view instanceof TextView) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickable(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static Activity show(Activity activity) throws Exception {
        // lets background loading (map data, tiles, images) post its results, as a device's frames would
        for (int i = 0; i < 80; i++) {
            // 80 rounds of 50 ms give background threads about 4 seconds, with queued main-thread
            // work run at every round.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; a screen not yet laid out has zero size, and
        // Bitmap.createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named by the activity's simple class name, so a second screen of the same
        // class overwrites the first PNG.
        File png = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + png);
        printTexts(decor);
        return activity;
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed, which leaves out blank labels and icon-only buttons.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
