/*
 * Builds MakingoffActivity with the data server running, checks its two about texts, and waits for
 * the photo to load: the image becomes visible and the progress bar gone. It then checks the video
 * button. While nothing can resolve the video URL, the click starts no activity. Once an activity
 * is registered for that URL in the package manager, the click starts a chooser that wraps an
 * ACTION_VIEW of the URL.
 */
package es.valnerix.mapajovenes.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.valnerix.mapajovenes.MapDataServerRule;
import es.valnerix.mapajovenes.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static es.valnerix.mapajovenes.MapDataServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MakingoffActivityTest {

	/**
	 * A rule around each test keeps the data server up, since the photo is loaded from it.
	 */
	@Rule
	public MapDataServerRule server = new MapDataServerRule();

	@Test
	public void showsTextsPhotoAndVideoChooser() throws Exception {
		final MakingoffActivity a = Robolectric.buildActivity(MakingoffActivity.class).setup().get();
		assertEquals("Hecho con datos abiertos de la ciudad.", ((TextView) a.findViewById(R.id.about_map1)).getText().toString());
		assertEquals("Un mapa de lugares para jóvenes.", ((TextView) a.findViewById(R.id.about_map0)).getText().toString());
		// This waits through MapDataServerRule's static waitFor, imported statically above.
		waitFor(() -> a.findViewById(R.id.iv_photo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.pb_photo).getVisibility());

		ViewGroup content = (ViewGroup) a.findViewById(R.id.iv_photo).getParent();
		// The video button is taken as the last child of the photo's parent, not looked up by id.
		View videoButton = content.getChildAt(content.getChildCount() - 1);
		videoButton.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());   // nothing can show it yet

		// This intent has the same action and data as the one the button builds, so the registered
		// entry resolves the button's intent.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18081/video/making-of"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		// The package and class names are never launched or checked; the entry just gives the
		// package manager something to resolve.
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, browser);
		videoButton.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser's EXTRA_INTENT must carry the same video URL that was registered above.
		assertEquals(view.getData(), target.getData());
		assertEquals("Abrir el vídeo con", chooser.getStringExtra(Intent.EXTRA_TITLE));
	}
}
