/*
 * Tests the app's background side without an activity. It covers the broadcast that schedules
 * alarms and registers push providers, and the GCM registration service. It also covers the
 * heartbeat that reports the location and starts beacon scanning, and the scan callback that turns
 * a stored beacon's advert into a notification. Tests set the app json directly, drive services
 * through Robolectric controllers, and read what reached the test server with await.
 */
package com.galbevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class BackgroundTest extends AppsBuilderTestBase {

	/**
	 * %b sets whether the parse entry is enabled; the urbanairship entry is always enabled and
	 * carries sender S1, which the push alarm must pass on.
	 */
	private static final String PUSH = "{\"categories\": [{}], \"push\": ["
			+ "{\"provider\": \"parse\", \"enabled\": %b, \"config\": {\"application_id\": \"pa\", \"client_key\": \"pk\"}},"
			+ "{\"provider\": \"urbanairship\", \"enabled\": true, \"config\": {\"gcm_sender\": \"S1\", \"app_key\": \"ua\", \"app_secret\": \"us\"}}]}";

	private void broadcast(boolean parseEnabled) throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(String.format(PUSH, parseEnabled)));
		app.sendBroadcast(new Intent(AppsBuilderApplication.AB_BROADCAST).putExtra("gcm", true));
		// Idling the main looper lets the receiver handle the broadcast before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastSchedulesTheHeartbeatAndRegistersForPush() throws Exception {
		broadcast(true);
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// The two alarms come in no fixed order, so the one with an interval above zero is taken
		// as the heartbeat and the other as the push alarm.
		ScheduledAlarm heartbeat = alarms.get(alarms.get(0).interval > 0 ? 0 : 1);
		// Five minutes: 5 × 60 × 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, heartbeat.interval);
		assertEquals(AppsBuilderApplication.AB_SERVICES, shadowOf(heartbeat.operation).getSavedIntent().getAction());
		Intent push = shadowOf(alarms.get(alarms.get(0).interval > 0 ? 1 : 0).operation).getSavedIntent();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertEquals(Arrays.asList("S1"), push.getStringArrayListExtra("sendersIds"));

		assertEquals("pa", app.getParseInfo(app).optString("application_id"));
		assertEquals("S1", app.getUrbanairshipInfo(app).optString("gcm_sender"));
		// With parse enabled, the parse installation id is expected to be reported to the service
		// path.
		Map<String, String> report = server.await("service");
		assertEquals("parse", report.get("service"));
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), report.get("id"));

		// After a second broadcast with parse disabled, getParseInfo must no longer hold
		// application_id.
		broadcast(false);
		assertFalse(app.getParseInfo(app).has("application_id"));
	}

	@Test
	public void pushServiceReportsTheGcmRegistration() throws Exception {
		Intent intent = new Intent(app, PushService.class).putStringArrayListExtra("sendersIds", new ArrayList<String>(Arrays.asList("S1")));
		// onHandleIntent is called directly, so the registration runs on the test thread and not
		// on the IntentService's worker.
		Robolectric.buildIntentService(PushService.class, intent).create().get().onHandleIntent(intent);
		Map<String, String> report = server.await("service");
		assertEquals("gcm", report.get("service"));
		assertFalse(report.get("id").isEmpty());
	}

	@Test
	public void heartbeatReportsTheLocationAndStartsTheScanOnceInABeaconsArea() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\": [{}], \"beacons\": [" + beacon(1, "Welcome") + "]}"));
		// 0.002° north of the beacon's 45.46, 9.19 is about 220 m, close enough for the heartbeat
		// to count as inside its area.
		setLocation(45.462, 9.19);
		// Recreates the app's static location client, which startServer reset to null, before the
		// heartbeat runs.
		AppsBuilderApplication.getGoogleServicesLocationClient(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Binding to ABServerService is answered with the binder of a really created instance, so
		// the heartbeat's bind succeeds under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABServerService.class),
				Robolectric.buildService(ABServerService.class).create().get().onBind(null));

		Robolectric.buildService(AppsBuilderServices.class).create().startCommand(0, 1);
		assertEquals("45.462", server.await("stats/coords").get("lat"));
		// Inside the area, the first heartbeat is expected to start the beacon scan service.
		assertTrue(idleUntil(() -> startedServices().contains(AppsBuilderApplication.AB_BEACONS_SERVICES)));

		// A second heartbeat at the same place must not start the scan again; two unbound
		// connections show that both heartbeats have finished with ABServerService.
		Robolectric.buildService(AppsBuilderServices.class).create().startCommand(0, 2);
		assertTrue(idleUntil(() -> shadowOf(app).getUnboundServiceConnections().size() == 2));
		// startedServices has already drained the first start, so only starts made after that
		// check are seen here.
		assertFalse(startedServices().contains(AppsBuilderApplication.AB_BEACONS_SERVICES));
	}

	private List<String> startedServices() {
		List<String> actions = new ArrayList<String>();
		// getNextStartedService removes each intent it returns, so the list empties the queue and
		// a later call sees only newer starts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private static byte[] advert(int minor) {
		// The minor is the only parameter and goes into a single byte, so values above 255 wrap.
		byte[] record = { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, (byte) minor, -59 };
		for (int b = 0; b < 16; b++) {
			// Writes the test UUID into indexes 9 to 24, one byte per pair of hex digits: for b =
			// 1 the pair is "82", 0x82 = 130, stored as (byte) -126.
			record[9 + b] = (byte) Integer.parseInt(UUID.replace("-", "").substring(2 * b, 2 * b + 2), 16);
		}
		return record;
	}

	@Test
	public void scanNotifiesForAnEnabledStoredBeaconOnly() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		// Beacon 1 is enabled; beacon 2 has the same UUID and major but is disabled.
		db.addBeacon(1, true, UUID, 1, 1, 9.19, 45.46, "Welcome", "http://localhost/welcome", "near", 60);
		db.addBeacon(2, false, UUID, 1, 2, 9.19, 45.46, "Disabled", "", "near", 60);
		db.close();
		ABBeaconsService scan = Robolectric.buildService(ABBeaconsService.class).create().startCommand(0, 1).get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Beacon 2 is stored but disabled, so its advert must post no notification.
		scan.onLeScan(null, -60, advert(2));
		assertEquals(0, shadowOf(notifications).size());
		scan.onLeScan(null, -60, advert(1));
		// The enabled beacon's advert is expected to post a notification whose text is the stored
		// message.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Welcome", shadowOf(notification).getContentText());
	}
}
