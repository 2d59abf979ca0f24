/*
 * Tests Locator against Robolectric's location manager. While started, each reported fix reaches
 * the listener, and stopping cuts them off. Fixes at or above the accuracy limit never reach it.
 * The listener's boolean answer decides whether a fix becomes the last known location. The
 * isBetterLocation rules are checked with set times and accuracies, and getLastLocation answers
 * only once updates have started.
 */
package com.sylerio.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocatorTest {

	Activity mActivity;
	ShadowLocationManager mShadowLocationManager;
	/**
	 * mHeard gets every fix offered to the listener, and mAccept is the answer the listener gives.
	 */
	final List<Location> mHeard = new ArrayList<>();
	boolean mAccept = true;

	/**
	 * Longitude is fixed; time sets both the wall clock and the elapsed clock of the fix.
	 */
	static Location fix(String provider, double lat, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(-0.88);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000); // the shadow spaces fixes by this
		return l;
	}

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mShadowLocationManager = shadowOf((LocationManager) mActivity
				.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The listener is set between onCreate and onStart, so it is in place before updates begin.
	 */
	Locator startedLocator() {
		Locator locator = new Locator(mActivity, 100);
		locator.onCreate(null);
		// add always returns true, so the listener's answer is mAccept.
		locator.setLocatorListener(location -> mHeard.add(location) && mAccept);
		locator.onStart();
		return locator;
	}

	void report(Location location) {
		mShadowLocationManager.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportedFixReachesListenerUntilStopped() {
		Locator locator = startedLocator();
		long now = System.currentTimeMillis();
		report(fix(LocationManager.GPS_PROVIDER, 41.65, 10, now));

		assertEquals(1, mHeard.size());
		assertEquals(41.65, mHeard.get(0).getLatitude(), 1e-9);
		assertEquals(41.65, locator.getLastKnownLocation().getLatitude(), 1e-9);

		locator.onStop();
		// After onStop, a more accurate fix 200 s later is not heard, so updates were removed.
		report(fix(LocationManager.GPS_PROVIDER, 41.70, 5, now + 200000));
		assertEquals(1, mHeard.size());
	}

	@Test
	public void accuracyLimitAndListenerAnswerDecideTheKeptFix() {
		Locator locator = startedLocator();
		long now = System.currentTimeMillis();
		// limit 50 m, updates every 10 s (config_location_*): 50 is dropped, 49.9 passes
		report(fix(LocationManager.GPS_PROVIDER, 41.1, 50f, now));
		assertTrue(mHeard.isEmpty());

		mAccept = false;
		// The listener rejects this fix, so it is heard but not kept as the last known location.
		report(fix(LocationManager.GPS_PROVIDER, 41.2, 49.9f, now + 10000));
		assertEquals(1, mHeard.size());
		assertNull(locator.getLastKnownLocation());

		mAccept = true;
		report(fix(LocationManager.GPS_PROVIDER, 41.3, 49.9f, now + 20000));
		assertEquals(41.3, locator.getLastKnownLocation().getLatitude(), 1e-9);
	}

	@Test
	public void isBetterLocationRules() {
		Locator locator = new Locator(mActivity, 100); // newer window 120 s
		String gps = LocationManager.GPS_PROVIDER;
		Location current = fix(gps, 41, 100, 1000000);

		// A null candidate is never better, and any fix beats a null current one.
		assertFalse(locator.isBetterLocation(null, current));
		assertTrue(locator.isBetterLocation(current, null));
		// 120001 ms newer is past the 120 s window, so it wins even with 900 m accuracy.
		assertTrue(locator.isBetterLocation(fix(gps, 41, 900, 1000000 + 120001), current));
		// 120001 ms older loses even with 1 m accuracy.
		assertFalse(locator.isBetterLocation(fix(gps, 41, 1, 1000000 - 120001), current));
		// One second older but 1 m more accurate still wins.
		assertTrue(locator.isBetterLocation(fix(gps, 41, 99, 1000000 - 1000), current));
		// 1 ms newer with equal accuracy wins.
		assertTrue(locator.isBetterLocation(fix(gps, 41, 100, 1000001), current));
		// One second newer from the same provider is accepted up to 200 m less accurate: 300 - 100
		// passes and 301 - 100 fails.
		assertTrue(locator.isBetterLocation(fix(gps, 41, 300, 1001000), current));
		assertFalse(locator.isBetterLocation(fix(gps, 41, 301, 1001000), current));
		// The same 200 m margin fails when the provider differs.
		assertFalse(locator.isBetterLocation(
				fix(LocationManager.NETWORK_PROVIDER, 41, 300, 1001000), current));
		// Older and less accurate loses.
		assertFalse(locator.isBetterLocation(fix(gps, 41, 101, 999000), current));
	}

	@Test
	public void lastLocationAnswersOnlyOnceUpdatesAreStarted() {
		long now = System.currentTimeMillis();
		mShadowLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 41.5, 20, now));
		final List<Object> answers = new ArrayList<>();
		Locator locator = new Locator(mActivity, 100);
		locator.onCreate(null);
		locator.setLocatorListener(location -> mHeard.add(location));

		// Before onStart neither callback runs, even after idling.
		locator.getLastLocation(answers::add, answers::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());

		locator.onStart();
		// After onStart, the network fix is answered once and also reaches the listener once.
		locator.getLastLocation(answers::add, answers::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertEquals(41.5, ((Location) answers.get(0)).getLatitude(), 1e-9);
		assertEquals(1, mHeard.size());
	}
}
