package com.sylerio.android.utils;

import android.content.Context;

public class Utils {

	/** Reads the string resource of the app's own package with the given name. */
	public static String getStringResourceByName(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name,
				"string", context.getPackageName()));
	}

	/** Reads the integer resource of the app's own package with the given name. */
	public static int getIntegerResourceByName(Context context, String name) {
		return context.getResources().getInteger(
				context.getResources().getIdentifier(name, "integer",
						context.getPackageName()));
	}
}
