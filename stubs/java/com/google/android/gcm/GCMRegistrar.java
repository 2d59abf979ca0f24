// Stand-in for Google's GCM client library com.google.android.gcm.GCMRegistrar (only the members
// this project calls). There is no GCM server here: register answers at once the way the server
// does, with a REGISTRATION broadcast to the app carrying a registration id made from the sender
// id and the app's package.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void register(Context context, String senderId) {
		String app = context.getPackageName();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(app);
		intent.putExtra("registration_id", UUID.nameUUIDFromBytes(
				(senderId + "/" + app).getBytes(StandardCharsets.UTF_8)).toString());
		context.sendBroadcast(intent);
	}
}
