/*
 * Resolves the manifest's launcher, checks that it is SplashActivity, and builds it. It then
 * checks that the Application is ready: its service exists, the under-18 constant matches the
 * string resource, the image loader is initialised and the selected base layer is empty. The last
 * check covers the three buttons: each must be shown, carry text and have a typeface.
 */
package es.valnerix.mapajovenes;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import es.valnerix.mapajovenes.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The host starts the Application and the manifest's launcher, the splash screen with its three buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheSplashWithItsThreeButtons() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds the activity from the launch intent itself, so the assertions cover the path the
        // system takes on a tap on the app icon.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        assertNotNull(app.getService());
        assertEquals(app.getString(R.string.config_underage_filter_value), Application.UNDERAGE_CATEGORY);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("", app.getSelectedBaseLayer());
        int[] buttons = {R.id.btn_goto_map, R.id.btn_about, R.id.btn_links};
        for (int id : buttons) {
            TextView button = (TextView) splash.findViewById(id);
            // isShown also needs every ancestor to be visible and attached, so this checks the
            // whole layout path and not just the button.
            assertTrue(button.isShown());
            assertTrue(button.getText().length() > 0);
            assertNotNull(button.getTypeface());
        }
    }
}
