/*
 * Launches AppsBuilderMain against the test server and steps through the screens that can come
 * before the category list. These are login by password or by Facebook, the mailing-list sign-up,
 * the promo popup and the Bluetooth prompt for beacons. Each test writes the server files for app
 * 1234, launches, and waits on the looper for the expected view. It then clicks through and checks
 * that the News list is reached and what the server received.
 */
package com.galbevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChainTest extends AppsBuilderTestBase {

	private static final List<String> NEWS = Collections.singletonList("News");

	/**
	 * Builds app json with the single category News; extra is spliced in after it and so must
	 * begin with a comma.
	 */
	private static String app(String extra) {
		return "{\"categories\": [{\"titolo\": \"News\"}]" + extra + "}";
	}

	private static void fill(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	@Test
	public void loginTakesTheRightPairOnlyAndLastsItsTimeout() throws Exception {
		// login/1234 succeeds only when username:password is a whole line of this file.
		write("1234.users", "ann:secret\n");
		String json = app(", \"pageoption\": {\"auth\": {\"enable\": true, \"timeout\": 60}}");
		AppsBuilderMain main = launch(json);
		assertTrue(idleUntil(() -> "Login".equals(text(main, R.id.message))));
		fill(main, R.id.username, "ann");
		fill(main, R.id.code, "wrong");
		main.findViewById(R.id.yes).performClick();
		// After a refused login the error is expected in the message bar while the login box stays
		// visible.
		assertTrue(idleUntil(() -> "Wrong username or password".equals(text(main, R.id.mbMessage))));
		assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());

		fill(main, R.id.code, "secret");
		main.findViewById(R.id.yes).performClick();
		// titles idles the looper until the list appears, so the accepted login request has
		// completed before the list is read.
		assertEquals(NEWS, titles(main));
		assertEquals("secret", server.await("login/1234").get("password"));
		assertTrue(app.getButtonLogoutEnabled(main));

		// A second launch within the 60 s timeout must reach the list without showing the login
		// box.
		AppsBuilderMain again = launch(json);
		assertEquals(NEWS, titles(again));
		assertNull(again.findViewById(R.id.login));
	}

	@Test
	public void cancelledLoginClosesTheApp() throws Exception {
		AppsBuilderMain main = launch(app(", \"pageoption\": {\"auth\": {\"enable\": true}}"));
		assertTrue(idleUntil(() -> "Login".equals(text(main, R.id.message))));
		// Pressing no on the login box is expected to finish the activity.
		main.findViewById(R.id.no).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void facebookLoginRegistersTheTokenAndKeepsTheProfile() throws Exception {
		AppsBuilderMain main = launch(app(", \"pageoption\": {\"auth\": {\"enable\": true, \"facebook_id\": \"123\"}}"));
		// Facebook login starts its login screen for a result; the test answers that request with
		// an access token.
		assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
		assertEquals(NEWS, titles(main));
		// The token is expected to be registered at facebook/1234, which answers with a profile
		// holding it.
		assertEquals("tok", server.await("facebook/1234").get("token"));
		assertTrue(idleUntil(() -> app.enabledUserProfile(main)));
		assertTrue(app.getFacebookAuthenticate());

		// Logout is expected to close the active Facebook session and clear the app's Facebook
		// flag.
		app.onClickLogout(main);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void mailingListTakesAValidEmailOnly() throws Exception {
		AppsBuilderMain main = launch(app(", \"pageoption\": {\"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks!\"}}"));
		assertTrue(idleUntil(() -> "Join us".equals(text(main, R.id.message))));
		// ann@ has no domain, so the app must refuse it before anything is sent.
		fill(main, R.id.email, "ann@");
		main.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", text(main, R.id.mbMessage));

		fill(main, R.id.email, "ann@example.com");
		main.findViewById(R.id.yes).performClick();
		assertEquals("Thanks!", text(main, R.id.mbMessage));
		assertEquals("ann@example.com", server.await("mailinglist").get("email"));
		// Closing the thank-you message leads on to the category list.
		main.findViewById(R.id.mbButton).performClick();
		assertEquals(NEWS, titles(main));
	}

	@Test
	public void promoPopupShowsTheServersMessage() throws Exception {
		// promo/1234 answers with this file's content as its message.
		write("1234.promo.html", "<b>Sale</b>");
		AppsBuilderMain main = launch(app(""));
		assertTrue(idleUntil(() -> main.findViewById(R.id.promopopupContainer) != null));
		View popup = main.findViewById(R.id.promopopupContainer);
		assertEquals("<b>Sale</b>", shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(NEWS, titles(main));
	}

	@Test
	public void beaconsAreStoredAndBluetoothChecked() throws Exception {
		// Stored before launch: beacon 1 will come back in the app json with a new message, while
		// beacon 3 is not in the json.
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		db.addBeacon(1, true, UUID, 1, 1, 0, 0, "Old", "", "near", 60);
		db.addBeacon(3, true, UUID, 1, 3, 0, 0, "Gone", "", "near", 60);
		db.close();
		// With Bluetooth off, the app is expected to warn about it in the message bar before
		// showing the list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AppsBuilderMain main = launch(app(", \"beacons\": [" + beacon(1, "Welcome") + ", " + beacon(2, "Hello") + "]"));
		assertTrue(idleUntil(() -> String.valueOf(text(main, R.id.mbMessage)).contains("Bluetooth")));
		main.findViewById(R.id.mbButton).performClick();
		assertEquals(NEWS, titles(main));

		List<String> stored = new ArrayList<String>();
		db.open();
		for (Cursor c = db.getAllBeacons(); c.moveToNext();) {
			// Columns 0, 1 and 7 are read as id, enabled flag and message.
			stored.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getString(7));
		}
		db.close();
		// Beacon 1 takes the json's message, beacon 2 is added, and beacon 3, absent from the
		// json, is kept but disabled (0).
		assertEquals(Arrays.asList("1 1 Welcome", "2 1 Hello", "3 0 Gone"), stored);
	}
}
