package com.galbevo.com;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	/**
	 * Creates and connects the location client of the application
	 */
	public void setUserLocationRetrieve(Context c) {
		AppsBuilderApplication.mLocationClient = new LocationClient(c.getApplicationContext());
		AppsBuilderApplication.mLocationClient.connect();
	}

	public void initUserLocationRetrieve(Activity a, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(a);
		}
	}
}
