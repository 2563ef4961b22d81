/*
 * Stand-in for Urban Airship's push manager (Urban Airship push is not rebuilt here).
 */
package com.urbanairship.push;

public class PushManager {

	private boolean userNotificationsEnabled;

	/**
	 * Only stores the flag here.
	 */
	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}
}
