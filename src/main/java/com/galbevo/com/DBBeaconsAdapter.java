/*
 * Wraps a SQLite table of beacons, one row per beacon id, holding an enabled flag, the iBeacon
 * identifiers, a position, a message and a redirect url. Callers must call open before any query
 * or write, since the database field is set only there, and close afterwards; the scan service
 * does this around each lookup. A schema version change drops and recreates the table, discarding
 * stored rows.
 */
package com.galbevo.com;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons, stored in SQLite
 */
public class DBBeaconsAdapter {

	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context c) {
		helper = new SQLiteOpenHelper(c, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id is the INTEGER PRIMARY KEY, so addBeacon with an id already stored fails the
				// insert, and insert then returns -1.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
						+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(db);
			}
		};
	}

	public DBBeaconsAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes the database that open obtained.
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		values.put("enabled", 0);
		// A null where clause updates every row, so no beacon matches getEnabledBeacon until a row
		// is enabled again.
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		return db.query(TABLE, null, null, null, null, null, null);
	}

	/**
	 * The enabled beacon with this uuid, major and minor (the cursor is empty when there is none)
	 */
	public Cursor getEnabledBeacon(String uuid, int major, int minor) {
		// Both sides are lowercased, so a uuid stored in upper case still matches the lower-case
		// hex string the scan service builds. Major and minor are bound as strings, and SQLite
		// converts them by the columns' integer affinity.
		return db.query(TABLE, null, "enabled = 1 AND lower(uuid) = lower(?) AND major = ? AND minor = ?",
				new String[] { uuid, String.valueOf(major), String.valueOf(minor) }, null, null, null);
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed, 0 when no row has this id; the id itself is not
		// among the values, so it never changes.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
