/*
 * Gathers static helpers shared by activities and services: a form-POST downloader through which
 * each server call here goes, device and event registration, the cached app json, a login and
 * logout flow built on an overlay view, notifications, and location and Bluetooth checks. Server
 * calls add the app id, the device id and, when the location client has one, the last location.
 * Calls made with sync false report to their listener on a worker thread, so callers post UI work
 * with prepareRunnableMainThread.
 */
package com.galbevo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galbevo.com.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {

	private static final String TAG = "Utilities";

	/**
	 * A queue of file requests, handed to OnAsyncDownloadQueueCompleteListener
	 */
	public static class FileRequestQueue {
	}

	/**
	 * POSTs "data" with the app's ids (and the user's location, when known) to "url";
	 * the listener gets the body, or null on failure
	 *
	 * @param sync true: on the calling thread; false: on a new thread
	 */
	public static void getRemoteFile(final Context c, final String url, final HashMap<String, String> data,
			final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, boolean sync) {
		// Everything, including the read of the location client, runs inside this runnable, so
		// with sync false none of it blocks the caller.
		Runnable download = new Runnable() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				if (data != null) {
					// The caller's map is copied, so the ids added next are never written into it,
					// and for a key the caller also set, app_id, appsbuilderid, lat and lng
					// override it.
					params.putAll(data);
				}
				params.put("app_id", String.valueOf(AppsBuilderApplication.getAppId(c)));
				params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(c));
				// A null client or a null last location leaves lat and lng out of the request.
				Location location = AppsBuilderApplication.mLocationClient == null ? null : AppsBuilderApplication.mLocationClient.getLastLocation();
				if (location != null) {
					params.put("lat", String.valueOf(location.getLatitude()));
					params.put("lng", String.valueOf(location.getLongitude()));
				}
				AppsBuilderApplication.DownloadData response = new AppsBuilderApplication.DownloadData();
				HttpURLConnection connection = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						// Builds a urlencoded body: {id: "a b"} becomes id=a+b, and a null value
						// is sent as empty. HashMap order means the parameter order is not fixed.
						body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
					}
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// Only a 200 reply fills _result; any other code, or an IOException, leaves
					// the response as it was created, and the listener is still called.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						response._result = read(connection.getInputStream());
					}
				} catch (IOException e) {
					Log.w(TAG, url + ": " + e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// A null listener makes the call fire-and-forget, as registration and events use
				// it.
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		};
		if (sync) {
			download.run();
		} else {
			new Thread(download).start();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Loops until read returns -1 at the end of the stream; for a non-empty buffer read blocks
		// rather than returning 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// Decoding the collected bytes once keeps multi-byte UTF-8 characters intact even when
		// they are split across 4096-byte chunks.
		return bytes.toString("UTF-8");
	}

	/**
	 * On the first start gives the device a unique Apps Builder id and registers it on the server
	 */
	public static void registerDevice(Activity a) {
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		if (app.isFirstStart(a)) {
			// The id is stored before the request starts, so getRemoteFile already finds it when
			// it adds appsbuilderid.
			AppsBuilderApplication.setAppsBuilderId(a, UUID.randomUUID().toString());
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("model", Build.MODEL);
			data.put("os", Build.VERSION.RELEASE);
			getRemoteFile(a, app.getServer() + a.getString(R.string.register_device), data, null, false);
		}
	}

	public static void setServiceEvent(Context c, String service, String id) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("service", service);
		data.put("id", id);
		// The application context is used, so this can be called from a service, such as the push
		// service, that has no activity.
		AppsBuilderApplication app = (AppsBuilderApplication) c.getApplicationContext();
		getRemoteFile(c, app.getServer() + c.getString(R.string.service_event), data, null, false);
	}

	public static void setPushRead(Activity a, String id) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", id);
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		getRemoteFile(a, app.getServer() + a.getString(R.string.push_read), data, null, false);
	}

	/**
	 * The file where the splash caches the app's json
	 */
	static File getCacheFile(Context c) {
		// Lives under the app's cache directory, in a folder built from the path_cache format and
		// the app_id resource, so the system may delete it when storage runs low.
		return new File(c.getCacheDir(), String.format(c.getString(R.string.path_cache), c.getString(R.string.app_id)) + "/app.json");
	}

	public static String getCacheJsonFile(Context c) {
		try {
			return read(new FileInputStream(getCacheFile(c)));
		} catch (IOException e) {
			// A missing or unreadable cache gives an empty string, not null.
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity a) {
		// Requires the application's json to be set; a missing pageoption or mailing_list block
		// gives null.
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(a).optJSONObject("pageoption");
		return pageoption == null ? null : pageoption.optJSONObject("mailing_list");
	}

	/**
	 * Asks for the app's login: Facebook when the app has a facebook_id, else username and password;
	 * a login within the app's timeout (minutes) is not asked again
	 */
	public static void checkForAppAuth(final Activity a, View view, final AppsBuilderApplication.OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		// Both pageoption and auth must exist in the app json, since auth is read without a null
		// check.
		JSONObject auth = AppsBuilderApplication.getJsonApp(a).optJSONObject("pageoption").optJSONObject("auth");
		long loginTime = app.getTimeoutAuthentication(a);
		// Skips the prompt when a login time is stored (-1 means none) and either auth has no
		// timeout or fewer than timeout minutes have passed. With timeout 30 and a login 20
		// minutes ago, 1,200,000 ms < 1,800,000 ms, so the listener gets SUCCESS at once.
		if (loginTime != -1 && (!auth.has("timeout") || System.currentTimeMillis() - loginTime < auth.optLong("timeout") * 60000)) {
			listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
			return;
		}
		String facebookId = auth.optString("facebook_id");
		if (!TextUtils.isEmpty(facebookId)) {
			// The Facebook login takes over the whole flow and reports through the same listener.
			app.facebookLoginClicked(a, facebookId, null, listener);
			return;
		}

		final View login = inflateLoginView(a);
		// prepareDialogStyle hides every input, so the username and password fields are shown
		// again right after it.
		prepareDialogStyle(a, login);
		((TextView) login.findViewById(R.id.message)).setText("Login");
		login.findViewById(R.id.username).setVisibility(View.VISIBLE);
		login.findViewById(R.id.code).setVisibility(View.VISIBLE);
		((EditText) login.findViewById(R.id.code)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		Runnable yesClick = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(a);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", ((EditText) login.findViewById(R.id.username)).getText().toString());
				data.put("password", ((EditText) login.findViewById(R.id.code)).getText().toString());
				String url = app.getServer() + String.format(a.getString(R.string.login), AppsBuilderApplication.getAppId(a));
				getRemoteFile(a, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData response) {
						// The download calls back on a worker thread, and the result touches
						// views, so it is handled on the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(a, new Runnable() {
							public void run() {
								boolean ok = false;
								try {
									// A failed download, an empty reply or a body that is not JSON
									// all count as a wrong login.
									ok = "ok".equals(new JSONObject(response._result).optString("result"));
								} catch (Exception e) {
									Log.w(TAG, "login: " + e);
								}
								if (ok) {
									// Storing the login time is what lets later checks skip the
									// prompt until the timeout passes.
									app.setTimeoutAuthentication(a);
									app.setButtonLogout(a, true, isHome);
									// hideOnYes is false below, so only a successful login hides
									// the overlay; after a wrong one it stays open for another
									// try.
									login.setVisibility(View.GONE);
									listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
								} else {
									app.getAbMessageBar(a, true).show("Wrong username or password", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			public void run() {
				// The no button has already hidden the overlay by the time FAILED is reported.
				listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
			}
		};
		prepareRunnableAuth(a, login, yesClick, noClick, false);
	}

	/**
	 * Forgets the login and tells the server
	 */
	public static void logout(Activity a, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		// The stored entry is removed before the server is told, so the local logout holds even if
		// the request fails.
		a.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(a, false, false);
		app.setUserProfile(a, "");
		String url = app.getServer() + String.format(a.getString(R.string.logout), AppsBuilderApplication.getAppId(a));
		getRemoteFile(a, url, null, listener, false);
	}

	/**
	 * Puts the login overlay on top of the activity's content, in place of an earlier one
	 */
	public static View inflateLoginView(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Removing an earlier overlay keeps repeated prompts from stacking login views on the
		// content.
		View old = content.findViewById(R.id.login);
		if (old != null) {
			content.removeView(old);
		}
		View view = LayoutInflater.from(a).inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity a, View view) {
		// Shows the overlay with only its message and buttons; callers show again the inputs they
		// need.
		view.setVisibility(View.VISIBLE);
		view.findViewById(R.id.username).setVisibility(View.GONE);
		view.findViewById(R.id.code).setVisibility(View.GONE);
		view.findViewById(R.id.email).setVisibility(View.GONE);
		view.findViewById(R.id.clear_cache).setVisibility(View.GONE);
	}

	public static void prepareDialogPreview(Activity a, View view, AppsBuilderApplication.OnJobCompleteListener listener) {
		prepareDialogStyle(a, view);
		listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	}

	/**
	 * "yes" runs yesRunnable (then hides the overlay when hideOnYes); "no" hides it and runs noRunnable
	 */
	public static void prepareRunnableAuth(Activity a, final View view, final Runnable yesRunnable, final Runnable noRunnable, final boolean hideOnYes) {
		// Setting these listeners replaces any set earlier on the same overlay.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yesRunnable.run();
				if (hideOnYes) {
					view.setVisibility(View.GONE);
				}
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The overlay is hidden before noRunnable runs, so noRunnable may show it again.
				view.setVisibility(View.GONE);
				noRunnable.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity a) {
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token lets the keyboard hide whichever field of the window has focus.
		imm.hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null active network means no connection at all, and isConnected rejects one that is
		// still connecting.
		return info != null && info.isConnected();
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void prepareDialogPush(final Activity a, String message) {
		new AlertDialog.Builder(a).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog cannot be cancelled, so OK, which also finishes the activity,
						// is the only way to leave it.
						a.finish();
					}
				}).show();
	}

	/**
	 * Whether the user's last location is within radius km of the point
	 */
	public static boolean inArea(Context c, double lat, double lng, double radius) {
		// Requires the application's location client; with no last fix the user counts as outside
		// the area.
		Location location = AppsBuilderApplication.getGoogleServicesLocationClient(c).getLastLocation();
		if (location == null) {
			return false;
		}
		float[] distance = new float[1];
		Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), distance);
		// distanceBetween gives metres, so the radius in km is scaled: radius 1.5 admits users up
		// to 1500 m away.
		return distance[0] <= radius * 1000;
	}

	public static boolean isBluetoothAvailable(Context c) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter, and an adapter that is switched off
		// also counts as unavailable.
		return adapter != null && adapter.isEnabled();
	}

	public static void verifyBluetooth(Activity a, final AppsBuilderApplication.OnSuccessListener callback) {
		if (isBluetoothAvailable(a)) {
			callback.callback(true);
		} else {
			AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
			// With Bluetooth off, the callback gets false only after the user taps OK on the alert
			// bar.
			app.getAbMessageBar(a, true).show("Turn Bluetooth on to find this app's beacons.", "OK", -1, new MessageBar.OnMessageClickListener() {
				public void onMessageClick() {
					callback.callback(false);
				}
			});
		}
	}

	public static void generateIbeaconsAreaNotification(Context c) {
		showNotification(c, -1, "This app's beacons are near: turn Bluetooth on to find them.", new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	static void showNotification(Context c, int id, String text, Intent intent) {
		// The id is both the PendingIntent request code and the notification id, so each beacon
		// row keeps its own intent, and a new notify with that id replaces the earlier
		// notification. FLAG_UPDATE_CURRENT refreshes a reused intent, and NEW_TASK is required
		// when the context is a service.
		PendingIntent pending = PendingIntent.getActivity(c, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(c).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle(c.getString(R.string.app_name)).setContentText(text).setContentIntent(pending).setAutoCancel(true).build();
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
