/*
 * Stand-in for Google Cloud Messaging (Play services are not rebuilt here): each register call gives a new registration id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context c) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("no sender ids");
		}
		// Random id on every call, unlike GCM, whose id comes from Google's servers.
		return UUID.randomUUID().toString();
	}
}
