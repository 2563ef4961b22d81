/*
 * Base class for the app's Robolectric tests. Subclasses write fixture files named after an app id
 * into the temporary folder and start AppsBuilderMain with launch. They then use the helpers to
 * set a GPS location, run the main looper until a condition holds, and read TextViews or list
 * titles.
 */
package com.galbevo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppsBuilderServer;
import stubs.StartApp;

/**
 * Runs the stand-in server on a data folder of the test's own, with the app's static state reset
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppsBuilderTestBase {

	protected static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	protected AppsBuilderServer server;
	protected AppsBuilderApplication app;

	@Before
	public void startServer() throws Exception {
		// A new server is bound for each test on the fixed port in AppsBuilderServer, so
		// stopServer must run after every test or the next bind fails with the address in use.
		server = new AppsBuilderServer(data.getRoot());
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// Static fields outlive a test in the same JVM, so jsonApp is cleared and APP_ID set back
		// to 0 by reflection. If either name stops being a declared field, getDeclaredField throws
		// NoSuchFieldException.
		for (String name : new String[] { "jsonApp", "APP_ID" }) {
			Field field = AppsBuilderApplication.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("APP_ID") ? (Object) 0 : null);
		}
		// Cleared as well, so a location client created by one test is not reused by the next.
		AppsBuilderApplication.mLocationClient = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void write(String name, String content) throws Exception {
		Files.write(new File(data.getRoot(), name).toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Serves the json as app 1234, then runs the activity through setup's create, start, resume
	 * and visible steps.
	 */
	protected AppsBuilderMain launch(String json) throws Exception {
		write("1234.json", json);
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	/**
	 * An enabled beacon of the app's json at 45.46, 9.19
	 */
	protected static String beacon(int id, String message) {
		// Every beacon shares UUID and major 1, with minor equal to id, so the scan tests tell
		// beacons apart by minor alone.
		return "{\"id\": " + id + ", \"enabled\": true, \"uuid\": \"" + UUID + "\", \"major\": 1, \"minor\": " + id
				+ ", \"latitude\": 45.46, \"longitude\": 9.19, \"message\": \"" + message + "\", \"redirect_url\": \"\", \"distance\": \"near\", \"timeout\": 60}";
	}

	protected void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	protected static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		return StartApp.idleUntil(condition);
	}

	protected static String text(Activity a, int id) {
		View view = a.findViewById(id);
		// Gives null when the view is not in the layout, for example a login box not yet shown; a
		// view that is not a TextView throws ClassCastException.
		return view == null ? null : ((TextView) view).getText().toString();
	}

	protected static List<String> titles(Activity a) throws Exception {
		return StartApp.titles(a);
	}
}
