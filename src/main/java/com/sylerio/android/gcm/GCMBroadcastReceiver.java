package com.sylerio.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = GCMBroadcastReceiver.class
			.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String err = intent.getStringExtra("error");
		// Only these two errors end processing here. Any other error is logged and the intent
		// still reaches the dispatch below.
		if (err != null && err.trim().length() > 0) {
			Log.e(TAG, err);
			/*
			 * if the error is AUTHENTICATION_FAILED or INVALID_PARAMETERS use
			 * registerFallback
			 */
			if (err.equals("AUTHENTICATION_FAILED")
					|| err.equals("INVALID_PARAMETERS")) {
				Log.w(TAG,
						"Registration failed. Using GCM Registration Fallback");
				GCMHelper.registerFallback(context.getApplicationContext());
				return;
			}
		}
		// Registration results are rebroadcast. Every other intent is handed to the app's own
		// service.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			onRegistrationReceived(context, intent);
		} else {
			try {
				// If the service class is missing, the exception is only logged and the result
				// code is left unset.
				ComponentName comp = new ComponentName(context,
						getIntentServiceClass(context));

				// Start the service, keeping the device awake while it is
				// launching.

				startWakefulService(context, (intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 */
	protected Class<?> getIntentServiceClass(Context context)
			throws ClassNotFoundException {
		// For example, package "com.example" resolves to "com.example.services.GCMIntentService".
		// That class must exist in the app.
		String packageName = context.getPackageName();
		String className = packageName + ".services.GCMIntentService";
		return Class.forName(className);
	}

	/**
	 * Called when GCM has passed the registration id. Broadcasts the received
	 * registration id.
	 */
	private void onRegistrationReceived(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		if (registrationId != null && registrationId.trim().length() != 0) {
			Log.i(TAG, "Received registration ID: " + registrationId);
		} else {
			Log.i(TAG, "No registration ID received.");
		}
		// The id is broadcast even when it is null or blank, so receivers must handle both.
		Intent localIntent = new Intent("GCM_REGISTRATION_ACTION");
		localIntent.putExtra("GCM_REGISTRATION_ID", registrationId);
		context.sendBroadcast(localIntent);
	}

}
