/*
 * Stand-in for the Parse SDK (Parse push is not rebuilt here): keeps the context it is initialized with.
 */
package com.parse;

import android.content.Context;

public class Parse {

	static Context context;

	/**
	 * Ignores the application id and client key.
	 */
	public static void initialize(Context c, String applicationId, String clientKey) {
		context = c.getApplicationContext();
	}
}
