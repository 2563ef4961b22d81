/*
 * Stand-in for Urban Airship (Urban Airship push is not rebuilt here): takes off with the app's settings.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship shared;

	private final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	/**
	 * The application is ignored here.
	 */
	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(options);
	}

	public static synchronized UAirship shared() {
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
