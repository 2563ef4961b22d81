/*
 * Stand-in for the Parse SDK's installation (Parse push is not rebuilt here): its id is a UUID
 * kept in the app's preferences; its values are kept in memory, with no Parse server to save them to.
 */
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {

	private static ParseInstallation current;

	private final Map<String, List<Object>> values = new HashMap<String, List<Object>>();

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null) {
			current = new ParseInstallation();
		}
		return current;
	}

	public synchronized void add(String key, Object value) {
		if (!values.containsKey(key)) {
			values.put(key, new ArrayList<Object>());
		}
		values.get(key).add(value);
	}

	/**
	 * Does nothing here; the Parse SDK saves to its server.
	 */
	public void saveInBackground() {
	}

	public String getInstallationId() {
		SharedPreferences settings = Parse.context.getSharedPreferences("com.parse.installation", Context.MODE_PRIVATE);
		String id = settings.getString("installation_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			settings.edit().putString("installation_id", id).commit();
		}
		return id;
	}
}
