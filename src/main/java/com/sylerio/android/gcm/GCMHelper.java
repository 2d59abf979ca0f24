package com.sylerio.android.gcm;

import android.content.Context;

import com.sylerio.android.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

public class GCMHelper {

	private static final String TAG = GCMHelper.class.getCanonicalName();

	/**
	 * Use android gcm to register with GCMRegistrar as fallback when the
	 * registration failed
	 */
	public static void registerFallback(Context context) {
		// The sender id is looked up by resource name, so the app must define the string
		// "config_gcm_sender_id".
		GCMRegistrar.register(context, Utils.getStringResourceByName(context,
				"config_gcm_sender_id"));
	}
}
