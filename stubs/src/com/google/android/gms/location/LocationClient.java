/*
 * Stand-in for Google Play services' location client (Play services are not rebuilt here):
 * hands on to Android's LocationManager for the last known location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context c, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = c;
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// Calls back at once with a null hint, unlike Play services, which connects
		// asynchronously.
		callbacks.onConnected(null);
	}

	/**
	 * The newest of the providers' last known locations; null when not connected or none is known
	 */
	public Location getLastLocation() {
		Location last = null;
		if (!connected) {
			return null;
		}
		// Reads LocationManager, not the fused provider.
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
