/*
 * Handles each intent on the IntentService worker thread. It registers with GCM for the sender ids
 * in the "sendersIds" extra and reports the returned registration id to the server as a "gcm"
 * service event. A missing or empty list does nothing, and a failed registration is only logged.
 */
package com.galbevo.com;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers the app's GCM senders and reports the registration id to the server
 */
public class PushService extends IntentService {

	public PushService() {
		super("PushService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<String> sendersIds = intent.getStringArrayListExtra("sendersIds");
		if (sendersIds == null || sendersIds.isEmpty()) {
			return;
		}
		try {
			String registrationId = GoogleCloudMessaging.getInstance(this).register(sendersIds.toArray(new String[sendersIds.size()]));
			Utilities.setServiceEvent(this, "gcm", registrationId);
		} catch (IOException e) {
			Log.w("PushService", "GCM registration failed: " + e);
		}
	}
}
