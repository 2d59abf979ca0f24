/*
 * Tests LocatorMap against a map facade that records its calls. A fix inside the extent turns the
 * location button on and draws the user. A fix outside turns the button off, hides the user at the
 * previous position and sets mLocationLost. A user request whose last fix lies outside the extent
 * shows the out-of-extent dialog instead of centring. setUp runs onCreate, onStart and onInit and
 * idles the looper, so updates are running before any fix arrives.
 */
package com.sylerio.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocatorMapTest {

	/** A map whose extent is latitude 41..42 and that already shows the user. */
	static class Map implements LocatorMap.LocatorMapFacade {
		/**
		 * Each facade call is logged as a short string, in call order.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Holds the last Location passed to drawUser.
		 */
		Location drawn;

		public boolean isLocationInMaxExtent(Location l) {
			// The extent test is inclusive at 41 and 42 and ignores longitude.
			return l.getLatitude() >= 41 && l.getLatitude() <= 42;
		}

		public boolean isUserLocationDrawn() {
			return true;
		}

		public void drawUser(Location l, boolean visible) {
			drawn = l;
			calls.add("draw " + visible);
		}

		public void centerMap(Location l) {
			calls.add("center");
		}

		public void centerMap(Location l, int zoom) {
			calls.add("center " + zoom);
		}

		public void setLocationButtonStatus(boolean state) {
			calls.add("button " + state);
		}
	}

	Activity mActivity;
	ShadowLocationManager mShadowLocationManager;
	final Map mMap = new Map();
	LocatorMap mLocatorMap;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mShadowLocationManager = shadowOf((LocationManager) mActivity
				.getSystemService(Context.LOCATION_SERVICE));
		mLocatorMap = new LocatorMap(mActivity, 100, mMap);
		mLocatorMap.onCreate(null);
		mLocatorMap.onStart();
		mLocatorMap.onInit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-0.88);
		l.setAccuracy(10);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000); // the shadow spaces fixes by this
		return l;
	}

	@Test
	public void reportedFixIsDrawnAndAFixOutsideMarksItLost() {
		long now = System.currentTimeMillis();
		// 41.65 is inside the extent, so the button goes on, then the user is drawn visible, with
		// no centring call.
		mShadowLocationManager.simulateLocation(fix(41.65, now));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[button true, draw true]", mMap.calls.toString());
		assertEquals(41.65, mMap.drawn.getLatitude(), 1e-9);

		mMap.calls.clear();
		// Ten seconds later, matching the update interval, a fix at 43 falls outside the extent.
		mShadowLocationManager.simulateLocation(fix(43.0, now + 10000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[button false, draw false]", mMap.calls.toString());
		// drawUser is handed the previous fix, not the new one, so the drawn latitude stays 41.65.
		assertEquals(41.65, mMap.drawn.getLatitude(), 1e-9);
		assertTrue(mLocatorMap.mLocationLost);
	}

	@Test
	public void userRequestWithLastFixOutsideExtentShowsOutOfExtentDialog() {
		// The last known fix at 45 is outside the extent.
		mShadowLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER,
				fix(45.0, System.currentTimeMillis()));
		// true marks a request made by the user, which this test expects to end in the dialog.
		mLocatorMap.checkLocation(true);
		shadowOf(Looper.getMainLooper()).idle();

		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The expected title is looked up by resource name at run time.
		assertEquals(mActivity.getString(mActivity.getResources().getIdentifier(
				"alert_dialog_title_outofextent", "string", mActivity.getPackageName())),
				shadowOf(dialog).getTitle());
		assertFalse(mMap.calls.contains("center"));
	}
}
