/*
 * Stand-in for Google Play services' location client (Play services are not rebuilt here):
 * hands on to Android's LocationManager for the last known location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {

	private final Context context;
	private boolean connected;

	public LocationClient(Context c) {
		this.context = c;
	}

	public void connect() {
		connected = true;
	}

	/**
	 * The newest of the providers' last known locations; null when not connected or none is known
	 */
	public Location getLastLocation() {
		Location last = null;
		if (!connected) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		return last;
	}
}
