/*
 * Keeps a Bluetooth LE scan running while the service lives and turns each iBeacon advertisement
 * it hears into a lookup in the beacon database. onStartCommand starts the scan, onLeScan walks
 * the advertising record and decodes uuid, major and minor, and onBeacon posts a notification when
 * an enabled row matches. onDestroy stops the same scan.
 */
package com.galbevo.com;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Scans for iBeacons; one that matches an enabled stored beacon shows its message
 */
public class ABBeaconsService extends Service implements BluetoothAdapter.LeScanCallback {

	private BluetoothAdapter adapter;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check lets repeated start commands reuse the running scan; with no Bluetooth
		// adapter the field stays null, so each later start tries again.
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.startLeScan(this);
			}
		}
		// START_STICKY asks the system to recreate the service after killing it, so scanning
		// resumes.
		return START_STICKY;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// advertising structures: length, type, data; an iBeacon is the manufacturer data (0xFF)
		// of Apple (0x004C) of type 0x02 0x15: uuid (16 bytes), major, minor
		for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
			int length = scanRecord[i];
			// A length of 26 covers the type byte, 2 company bytes, 2 iBeacon type bytes, 16 uuid
			// bytes, 2 major, 2 minor and one more byte. So every index read, up to i + 25, lies
			// inside the structure its length declares.
			if (length >= 26 && (scanRecord[i + 1] & 0xFF) == 0xFF && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
					&& scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int b = 0; b < 16; b++) {
					uuid.append(b == 4 || b == 6 || b == 8 || b == 10 ? "-" : "").append(String.format("%02x", scanRecord[i + 6 + b]));
				}
				// Major and minor are big-endian, and & 0xFF drops the sign of Java bytes, so
				// bytes 0x01 0x2C give 300.
				int major = (scanRecord[i + 22] & 0xFF) << 8 | (scanRecord[i + 23] & 0xFF);
				int minor = (scanRecord[i + 24] & 0xFF) << 8 | (scanRecord[i + 25] & 0xFF);
				onBeacon(uuid.toString(), major, minor);
			}
		}
	}

	private void onBeacon(String uuid, int major, int minor) {
		DBBeaconsAdapter db = new DBBeaconsAdapter(this).open();
		Cursor c = db.getEnabledBeacon(uuid, major, minor);
		if (c.moveToFirst()) {
			String redirectUrl = c.getString(c.getColumnIndex("redirect_url"));
			Intent intent = TextUtils.isEmpty(redirectUrl) ? getPackageManager().getLaunchIntentForPackage(getPackageName())
					: new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
			Utilities.showNotification(this, c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("message")), intent);
		}
		c.close();
		db.close();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.stopLeScan(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
