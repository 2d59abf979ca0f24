/*
 * Robolectric tests of POIActivity. Before each test the categories are loaded from the rule's
 * local map data server into the Application, and the test then starts the activity with poi_id
 * and poi_name extras. It reads back the activity's views. The cases cover a plain POI with
 * comments, an equipment with contact details, an image and events, a leading category with no
 * POIs, and an activity that must finish when the extras are missing or the id is unknown.
 */
package es.valnerix.mapajovenes.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.MapDataServerRule;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static es.valnerix.mapajovenes.MapDataServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class POIActivityTest {

	@Rule
	public MapDataServerRule server = new MapDataServerRule();

	@Before
	public void loadData() throws Exception {
		// JUnit applies the rule around @Before methods, so the server is already up here.
		// POIActivity looks the id up in these categories, which is why every start needs them
		// loaded first.
		MapDataServerRule.loadCategories((Application) RuntimeEnvironment.getApplication());
	}

	POIActivity start(String id, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIActivity.class)
				.putExtra("poi_id", id).putExtra("poi_name", name);
		// setup() takes the activity through create, start and resume, so any data bound in those
		// steps is already on screen when get() returns.
		return Robolectric.buildActivity(POIActivity.class, intent).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void poiShowsNameDescriptionCategoryAndComments() throws Exception {
		POIActivity a = start("p1", "Sala Bóveda");
		assertEquals("Sala Bóveda", text(a, R.id.tv_name));
		assertEquals("Conciertos de grupos locales los viernes. ", text(a, R.id.tv_description));
		assertEquals("Para menores de 18 años", text(a, R.id.tv_category));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_link).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row for position 0, the first of
		// the two comments.
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("ana", text2(row, R.id.tv_user));
		assertEquals("Muy buen ambiente.", text2(row, R.id.tv_text));
		// The user icon appears only after setup has returned, so waitFor polls until it becomes
		// visible instead of asserting at once.
		waitFor(() -> row.findViewById(R.id.iv_user_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.tv_phone).getVisibility());
	}

	static String text2(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void equipmentShowsContactImageAndEvents() throws Exception {
		final POIActivity a = start("101", "Centro joven Delicias");
		assertEquals("Calle Delicias 12", text(a, R.id.tv_description));
		assertEquals("976 000 101", text(a, R.id.tv_phone));
		assertEquals("delicias@example.org", text(a, R.id.tv_email));
		assertEquals("menores", Application.UNDERAGE_CATEGORY);
		assertEquals("Para menores de 18 años", text(a, R.id.tv_category));
		// The events and the equipment image both arrive after setup, and each one makes its view
		// visible, so the test waits for both.
		waitFor(() -> a.findViewById(R.id.tv_events).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.iv_equipment_image).getVisibility() == View.VISIBLE);
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.layout_equipment);
		// The event rows are appended at the end of layout_equipment, so its last two children are
		// the two events in order.
		View first = layout.getChildAt(layout.getChildCount() - 2);
		View second = layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("Taller de grafiti", text2(first, R.id.tv_title));
		assertEquals("10/03/2026 - 12/03/2026", text2(first, R.id.tv_dates));
		// A row's tag holds the event's page URL. The second event has no page, so its tag is
		// null, and it is shown as a single date.
		assertEquals("http://localhost:18081/actividad/5001", first.getTag());
		assertEquals("02/04/2026", text2(second, R.id.tv_dates));
		assertEquals(null, second.getTag());
		// Clicking the header starts an ACTION_VIEW on the equipment's page.
		// getNextStartedActivity also removes that intent from the shadow's queue.
		a.findViewById(R.id.poi_header).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:18081/equipamiento/101", page.getDataString());
	}

	@Test
	public void categoryWhosePoisFailedToLoadIsSkipped() {
		// SplashActivity leaves a category whose list failed with no POIs
		((Application) RuntimeEnvironment.getApplication()).getCategories().add(0, new Category());
		// The empty category sits at index 0, so the lookup has to pass over it before it reaches
		// equipment 101.
		POIActivity a = start("101", "Centro joven Delicias");
		assertEquals("Calle Delicias 12", text(a, R.id.tv_description));
	}

	@Test
	public void withoutExtrasItFinishes() {
		// With no intent extras, the activity already reports finishing once setup is done.
		POIActivity a = Robolectric.buildActivity(POIActivity.class).setup().get();
		assertTrue(a.isFinishing());
		// A POI that the loaded data no longer holds
		assertTrue(start("gone", "Sala cerrada").isFinishing());
	}
}
