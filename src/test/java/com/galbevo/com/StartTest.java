/*
 * Tests the ways AppsBuilderMain starts. A release build loads app 1234 and lists its categories;
 * it shows an error when the app cannot be loaded, and still shows the list if the activity was
 * stopped while loading. A demo build, faked by DemoApplication, asks for an app id and can clear
 * the cache. A start from a push intent shows the push and reports it read.
 */
package com.galbevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppsBuilderTestBase {

	static final String TWO_CATEGORIES = "{\"categories\": [{\"titolo\": \"News\"}, {\"titolo\": \"Events\"}]}";

	/**
	 * The preview build: R.string.demo is 1
	 */
	public static class DemoApplication extends AppsBuilderApplication {
		/**
		 * Built once and cached, so every call returns the same Resources.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources r = super.getResources();
				resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only R.string.demo is replaced; every other string comes from the real
						// resources.
						return id == R.string.demo ? "1" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void releaseStartShowsTheAppsCategories() throws Exception {
		AppsBuilderMain main = launch(TWO_CATEGORIES);
		assertEquals(Arrays.asList("News", "Events"), titles(main));
		assertNotNull(server.await("app/1234"));
	}

	@Test
	public void releaseStartWithoutServerOrCacheFails() throws Exception {
		// With the server down and no app json cached, the start must end in the failure message
		// and an empty list.
		server.stop();
		ActivityController<AppsBuilderMain> controller = Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// Held weakly, so the test can tell whether anything still refers to the activity after it
		// is destroyed.
		WeakReference<AppsBuilderMain> main = new WeakReference<AppsBuilderMain>(controller.get());
		assertTrue(idleUntil(() -> "Failed loading the app".equals(text(main.get(), R.id.mbMessage))));
		assertEquals(Collections.emptyList(), titles(main.get()));

		controller.pause().stop().destroy();
		controller = null;
		// Up to 50 collections 20 ms apart, about one second, before the activity is taken to be
		// still referenced.
		for (int i = 0; i < 50 && main.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull("the message bar keeps the destroyed activity", main.get());
	}

	@Test
	public void releaseStartLeftDuringTheSplash() throws Exception {
		write("1234.json", TWO_CATEGORIES);
		ActivityController<AppsBuilderMain> left = Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// The first activity saves its state and stops during the splash, as when the user leaves,
		// while a second launch is fully destroyed meanwhile.
		left.pause().saveInstanceState(new Bundle()).stop();
		Robolectric.buildActivity(AppsBuilderMain.class).setup().pause().stop().destroy();
		// Waits so that delayed work posted at start is due when the looper is idled.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Brought back, the stopped activity must still list both categories.
		assertEquals(Arrays.asList("News", "Events"), titles(left.start().resume().get()));
	}

	@Test
	@Config(application = DemoApplication.class)
	public void demoStartAsksForAValidAppId() throws Exception {
		write("77.json", TWO_CATEGORIES);
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertEquals("Application ID:", text(main, R.id.message));
		((EditText) main.findViewById(R.id.username)).setText("7a");
		// 7a is not numeric, so it must be refused with a message.
		main.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid App ID.", text(main, R.id.mbMessage));

		// A file in the cache folder of app 1234 must be deleted by the clear cache button.
		File image = new File(main.getCacheDir(), "appsbuilder/1234/images/cached");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		main.findViewById(R.id.clear_cache).performClick();
		assertFalse(image.exists());
		assertEquals("Cache cleared.", text(main, R.id.mbMessage));

		// A new activity shows the last id typed, 7a, so the entry is expected to persist between
		// launches.
		main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		EditText appId = (EditText) main.findViewById(R.id.username);
		assertEquals("7a", appId.getText().toString());
		appId.setText("77");
		// With 77 the demo build is expected to request app/77 and list its categories.
		main.findViewById(R.id.yes).performClick();
		assertEquals(Arrays.asList("News", "Events"), titles(main));
		assertNotNull(server.await("app/77"));
	}

	@Test
	public void pushStartMarksThePushReadAndShowsIt() throws Exception {
		Intent push = new Intent(app, AppsBuilderMain.class)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "{\"message\":\"Sale today\",\"id\":\"42\"}");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sale today", shadowOf(dialog).getMessage().toString());
		// Opening the push is expected to report its id to pushread.
		assertEquals("42", server.await("pushread").get("id"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper must run the click handler; the test expects it to finish the activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
