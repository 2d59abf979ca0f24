/*
 * Tests the GCM registration flow under Robolectric. A GCMBroadcastReceiver subclass handles
 * registration and message intents and hands messages to MessageService. A second receiver
 * collects the registration id from each GCM_REGISTRATION_ACTION broadcast. registerFallback
 * should lead to one rebroadcast with an id. Error replies either repeat the known id or
 * rebroadcast without one.
 */
package com.sylerio.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GCMHelperTest {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/** An app's message service, as getIntentServiceClass would name it. */
	public static class MessageService extends GCMIntentService {
		protected void onMessage(Context c, Intent i) {
		}

		protected void onError(Context c, String e) {
		}

		protected void onRegistered(Context c, String id) {
		}

		protected void onUnregistered(Context c, String id) {
		}
	}

	Application mApp;
	final List<String> mIds = new ArrayList<>();

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// One filter covers both the registration and receive actions, so the same receiver
		// handles both.
		IntentFilter gcm = new IntentFilter(REGISTRATION);
		gcm.addAction("com.google.android.c2dm.intent.RECEIVE");
		mApp.registerReceiver(new GCMBroadcastReceiver() {
			@Override
			protected Class<?> getIntentServiceClass(Context context) {
				return MessageService.class;
			}
		}, gcm, Context.RECEIVER_NOT_EXPORTED);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the id extra, which is null when the broadcast carries none.
				mIds.add(intent.getStringExtra("GCM_REGISTRATION_ID"));
			}
		}, new IntentFilter("GCM_REGISTRATION_ACTION"), Context.RECEIVER_NOT_EXPORTED);
	}

	void send(Intent intent) {
		// Setting the package confines the ordered broadcast to this app so it reaches the
		// non-exported receivers. Idling then delivers it.
		mApp.sendOrderedBroadcast(intent.setPackage(mApp.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerFallbackLeadsToRebroadcastOfTheId() {
		GCMHelper.registerFallback(mApp);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mIds.size());
		assertFalse(mIds.get(0).trim().isEmpty());
	}

	@Test
	public void registrationErrorsFallBackOrRebroadcastWithoutId() {
		GCMHelper.registerFallback(mApp);
		shadowOf(Looper.getMainLooper()).idle();
		// The first id is kept so the error cases can be compared against it.
		String id = mIds.remove(0);

		// An AUTHENTICATION_FAILED reply is answered by rebroadcasting the id already obtained.
		send(new Intent(REGISTRATION).putExtra("error", "AUTHENTICATION_FAILED"));
		assertEquals(id, mIds.remove(0));

		// SERVICE_NOT_AVAILABLE gives one rebroadcast with no id extra.
		send(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(1, mIds.size());
		assertNull(mIds.get(0));
	}

	@Test
	public void messageIsHandedToTheAppService() {
		send(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hola"));
		// The message extra is carried over onto the intent that starts the service.
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		assertEquals("hola", started.getStringExtra("message"));
	}
}
