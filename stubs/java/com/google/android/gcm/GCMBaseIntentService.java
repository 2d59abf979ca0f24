// Stand-in for Google's GCM client library com.google.android.gcm.GCMBaseIntentService: the
// IntentService a GCM app extends, handing each GCM intent to the callback a subclass gives.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
				String error = intent.getStringExtra("error");
				String unregistered = intent.getStringExtra("unregistered");
				if (error != null) {
					onError(this, error);
				} else if (unregistered != null) {
					onUnregistered(this, unregistered);
				} else {
					onRegistered(this, intent.getStringExtra("registration_id"));
				}
			} else {
				onMessage(this, intent);
			}
		} finally {
			// started by a WakefulBroadcastReceiver: release its wake lock
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
