/*
 * Calls AppsBuilderApplication's static helpers directly, without launching the main activity. It
 * covers walking the category tree by a list of child indexes, the one-time feed handoff, logout
 * through the test server, and the radius check around the last location. Each test builds a bare
 * Activity as the context and sets the app json itself.
 */
package com.galbevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ApplicationTest extends AppsBuilderTestBase {

	/**
	 * Builds the index path that getABCategory and addContentToTree take: position(0, 1) is the
	 * second child of the first category.
	 */
	private static ArrayList<Integer> position(Integer... indexes) {
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	@Test
	public void categoryTreeIsWalkedByPosition() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		AppsBuilderApplication.setJsonApp(a, new JSONObject(
				"{\"categories\": [{\"titolo\": \"News\", \"child\": [{\"titolo\": \"Sport\"}, {\"titolo\": \"Culture\"}]}, {\"titolo\": \"Events\"}]}"));
		assertEquals("Culture", AppsBuilderApplication.getABCategory(a, position(0, 1)).optString("titolo"));
		// Events had no child array; after the call its new entry is found at (1, 0).
		app.addContentToTree(a, position(1), new JSONArray("[{\"titolo\": \"Concerts\"}]"));
		assertEquals("Concerts", AppsBuilderApplication.getABCategory(a, position(1, 0)).optString("titolo"));
		// An index past the end of News's two children and a path deeper than the tree are both
		// expected to give null, not throw.
		assertNull(AppsBuilderApplication.getABCategory(a, position(0, 2)));
		assertNull(AppsBuilderApplication.getABCategory(a, position(0, 0, 0)));
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		String id = app.setNextFeed(a, new JSONObject("{\"title\": \"Today\"}"));
		assertEquals("Today", app.getFeed(a, id).optString("title"));
		// Reading the same id a second time gives null, so getFeed is expected to drop a feed once
		// it has been handed over.
		assertNull(app.getFeed(a, id));
	}

	@Test
	public void logoutAsksForTheLoginAgain() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject json = new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"enable\": true, \"timeout\": 60}}}");
		AppsBuilderApplication.setJsonApp(a, json);
		app.setTimeoutAuthentication(a);
		app.setButtonLogout(a, true, true);
		app.setUserProfile(a, "{\"name\": \"Ann\"}");
		List<AppsBuilderApplication.ABResult> results = new ArrayList<AppsBuilderApplication.ABResult>();
		app.checkAuthApp(a, null, json, results::add, true);
		assertTrue(idleUntil(() -> results.size() == 1));

		List<String> answer = new ArrayList<String>();
		app.logout(a, response -> answer.add(response._result));
		assertTrue(idleUntil(() -> answer.size() == 1));
		assertEquals("{\"result\":\"ok\"}", answer.get(0));
		assertEquals("1234", server.await("logout/1234").get("app_id"));
		assertFalse(app.getButtonLogoutEnabled(a));
		assertFalse(app.enabledUserProfile(a));

		// After logout the same check must show the login box instead of calling back, so results
		// stays at one.
		app.checkAuthApp(a, null, json, results::add, true);
		assertTrue(idleUntil(() -> "Login".equals(text(a, R.id.message))));
		assertEquals(1, results.size());
	}

	@Test
	public void areaIsARadiusAroundTheLastLocation() {
		assertFalse(Utilities.inArea(app, 45.46, 9.19, 1));
		setLocation(45.46, 9.19);
		// 0.0045° of latitude is about 0.5 km from the stored point and 0.045° about 5 km; with a
		// radius of 1 the first must be inside and the second outside.
		assertTrue(Utilities.inArea(app, 45.4645, 9.19, 1));
		assertFalse(Utilities.inArea(app, 45.505, 9.19, 1));
	}
}
