/*
 * Builds LinksActivity and checks each of its five link texts. Each must hold exactly one URLSpan
 * with an https URL and use LinkMovementMethod so taps follow it. The test also checks the first
 * link's label and that clicking the first child of the title's parent finishes the activity.
 */
package es.valnerix.mapajovenes.activity;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import es.valnerix.mapajovenes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinksActivityTest {

	@Test
	public void showsFiveClickableLinksAndUpFinishes() {
		LinksActivity a = Robolectric.buildActivity(LinksActivity.class).setup().get();
		int[] ids = {R.id.link_whats_on, R.id.link_transports, R.id.link_history, R.id.link_problems, R.id.link_festivities};
		for (int id : ids) {
			TextView tv = (TextView) a.findViewById(id);
			// The cast needs styled text; a plain String text would fail here with a
			// ClassCastException.
			URLSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class);
			assertEquals(1, spans.length);
			assertTrue(spans[0].getURL(), spans[0].getURL().startsWith("https://"));
			assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
		}
		assertEquals("Agenda joven", ((TextView) a.findViewById(R.id.link_whats_on)).getText().toString());
		((ViewGroup) a.findViewById(R.id.tv_title).getParent()).getChildAt(0).performClick();
		// isFinishing is true once finish() has been called, even before the activity is
		// destroyed.
		assertTrue(a.isFinishing());
	}
}
