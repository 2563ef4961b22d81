/*
 * Reschedules a repeating alarm that fires the AB_SERVICES service intent at a heartbeat interval.
 * When the "gcm" extra is true, it also stores push provider settings from the app JSON, registers
 * the external push service, and schedules PushService. The sender IDs passed on are the Urban
 * Airship gcm_sender values from the config plus the gcm_sender_ids resource array.
 */
package com.galbevo.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderStartServices extends BroadcastReceiver {
	
	private static final String TAG = "AppsBuilderStartServices";

	private List<String> sendersIds = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		// 1000 × 60 × 5 = 300000 ms, a five-minute default. The "hb" extra overrides it, and 0
		// only cancels the alarm.
		long heartbeat = 1000 * 60 * 5;

		if (b != null && b.containsKey("hb"))
			heartbeat = b.getLong("hb");

		// cancel matches an equal PendingIntent, so the previous heartbeat alarm is replaced
		// rather than duplicated.
		PendingIntent operation = PendingIntent.getService(context, -1, new Intent(AppsBuilderApplication.AB_SERVICES),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(operation);
		if (heartbeat != 0) {
			// RTC does not wake the device. The first run is due immediately.
			manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), heartbeat, operation);
		}

		if (b != null) {
			if (b.getBoolean("location", false)) {
			}
			if (b.getBoolean("gcm", false)) {
				if (Utilities.hasFroyo()) {
					// When there is no "push" array, no sender IDs are collected, not even from
					// the resource array.
					JSONArray push = AppsBuilderApplication.getJsonApp(context).optJSONArray("push");
	        		if (push != null) {
	        			for (int x = 0; x < push.length(); x++) {
	        				JSONObject p_service = push.optJSONObject(x);
							String provider = p_service.optString("provider");
							if (provider.equalsIgnoreCase("appsbuilder")) {
							}
							if (provider.equalsIgnoreCase("urbanairship")) {
								// "enabled" defaults to true. A disabled provider has its stored
								// info cleared with nulls.
								if (!p_service.optBoolean("enabled", true))
									AppsBuilderApplication.setUrbanairshipInfo(context, null, null, null);
								else {
									Log.i(TAG, "URBAN");
									JSONObject p_config = p_service.optJSONObject("config");
									String gcmSender = p_config.optString("gcm_sender", "");
    	    						String appKey = p_config.optString("app_key", "");
    	    						String appSecret = p_config.optString("app_secret", "");
    	    						// An empty gcm_sender is not added, but the key and secret are
    	    						// still stored.
    	    						if (!TextUtils.isEmpty(gcmSender))
    	    							sendersIds.add(gcmSender);
    	    						AppsBuilderApplication.setUrbanairshipInfo(context, gcmSender, appKey, appSecret);
								}
							}
							if (provider.equalsIgnoreCase("parse")) {
								if (!p_service.optBoolean("enabled", true))
									AppsBuilderApplication.setParseInfo(context, null, null);
								else {
									Log.i(TAG, "PARSE");
									JSONObject p_config = p_service.optJSONObject("config");
									String applicationId = p_config.optString("application_id", "");
	    							String clientKey = p_config.optString("client_key", "");
	    							AppsBuilderApplication.setParseInfo(context, applicationId, clientKey);
								}
							}
						}
	        			
	        			// Resource sender IDs are appended after any taken from the config.
	        			sendersIds.addAll(Arrays.asList(context.getResources().getStringArray(R.array.gcm_sender_ids)));
	        		}
				}
				AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
				app.registerToExternalPushService(context.getApplicationContext());
				Intent i = new Intent(context, PushService.class);
				// The cast holds because sendersIds is created as an ArrayList. The original
				// extras are forwarded along with the list.
				b.putStringArrayList("sendersIds", (ArrayList<String>) sendersIds);
				i.putExtras(b);
				// Request code -2 keeps this alarm apart from the heartbeat alarm, and cancel
				// replaces any earlier one.
				PendingIntent operationPush = PendingIntent.getService(context, -2, i, PendingIntent.FLAG_UPDATE_CURRENT);
				manager.cancel(operationPush);
				// A single alarm that wakes the device 30 × 1000 = 30000 ms from now.
				manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 30 * 1000, operationPush);
			}
		}
	}
}
