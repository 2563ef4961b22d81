/*
 * Connects a Google Play services location client and stores it in a static field of
 * AppsBuilderApplication, where Utilities.getRemoteFile reads the last location for its requests.
 * initUserLocationRetrieve does this only when the app's GPS flag is on, and the connection
 * callbacks do nothing.
 */
package com.galbevo.com;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Creates and connects the location client of the application
	 */
	public void setUserLocationRetrieve(Context c) {
		AppsBuilderApplication.mLocationClient = new LocationClient(c.getApplicationContext(), this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	public void initUserLocationRetrieve(Activity a, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(a);
		}
	}

	// the last location is read when it is needed
	public void onConnected(Bundle connectionHint) {
	}

	public void onDisconnected() {
	}

	public void onConnectionFailed(ConnectionResult result) {
	}
}
