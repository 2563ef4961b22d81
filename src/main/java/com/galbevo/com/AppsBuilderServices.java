/*
 * Does beacon-area checks and coordinate updates in a service. onStartCommand starts a thread that
 * reads the app JSON and looks for the first enabled beacon within radius 1 of the current
 * location. When it finds one, it binds ABServerService, sends MSG_START_BEACONS with this package
 * name, and handles the reply: it starts the beacons service or shows a one-time Bluetooth
 * notification, then unbinds and stops. Each intent handled by onHandleIntent fires an
 * update-coords request on its own thread and ignores the response. serviceConnected and
 * sConnection are shared by the connection callbacks, the reply handler and onDestroy.
 */
package com.galbevo.com;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderServices extends IntentService {

	private static final String TAG = "AppsBuilderServices";

	/**
	 * True from connection until the first unbind. It lets the disconnect callback, the reply
	 * handler and onDestroy each unbind at most once between them.
	 */
	private boolean serviceConnected = false;
	/**
	 * Saved in onServiceConnected so the other callbacks can unbind the same connection.
	 */
	private ServiceConnection sConnection;
	
	public AppsBuilderServices() {
		super("AppsBuilderServices");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();
		// The request runs on a separate thread, so this handler returns immediately. The response
		// callback is empty.
		Thread threadUpdateCoords = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String sUrl = context.getString(R.string.baseurl_stats) + context.getString(R.string.update_coords);
				Utilities.getRemoteFile(context, sUrl, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) { }
				}, true);
			}
		});
		threadUpdateCoords.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Moves the JSON read and location check off the thread that calls onStartCommand.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
		    	Log.i(TAG, "WakeUp "+getPackageName());
		    	// Nothing happens if the app JSON is missing, has no "beacons" key, or the array
		    	// is empty.
		    	if (json != null && json.has("beacons")) {
		    		JSONArray beacons = json.optJSONArray("beacons");
		    		if (beacons.length() > 0) {
		    	    	Log.i(TAG, "WakeUp "+getPackageName()+" successfully");
		    	    	boolean inArea = false;
		    	    	// The loop stops at the first enabled beacon in the area, so each start
		    	    	// binds at most once. Missing coordinates default to 0,0.
		    	    	for (int it = 0; it < beacons.length() && !inArea; it++) {
		    	    		JSONObject beacon = beacons.optJSONObject(it);
		    	    		boolean enabled = beacon.optBoolean("enabled",false);
		    	    		double latitude = beacon.optDouble("latitude",0d);
		    	    		double longitude = beacon.optDouble("longitude",0d);
		    				if (enabled && Utilities.inArea(getApplicationContext(), latitude, longitude, 1d)) {
		    					Log.i(TAG, "inArea");
		    					inArea = true;
		    					Intent bindIntent = new Intent(getApplicationContext(), ABServerService.class);
		    					// BIND_AUTO_CREATE creates ABServerService if it is not already
		    					// running.
		    					bindService(bindIntent, new ServiceConnection() {
									
									@Override
									public void onServiceDisconnected(ComponentName name) {
										if (serviceConnected) {
											serviceConnected = false;
											try {
												unbindService(sConnection);
											} catch (Exception e) { e.printStackTrace(); }
											stopSelf();
										}
									}
									
									@Override
									public void onServiceConnected(ComponentName name,
											IBinder service) {
										Log.i(TAG, "connected");
										serviceConnected = true;
										// Here this is the anonymous ServiceConnection, kept so it
										// can be unbound later.
										sConnection = this;
								        Messenger mService = new Messenger(service);
								        Message msg = Message.obtain(null, ABServerService.MSG_START_BEACONS);
								        // Replies come back through this Handler. After any reply,
								        // including an unrecognised what, the block at the end
								        // unbinds and stops the service.
								        msg.replyTo = new Messenger(new Handler() {
											
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
												case ABServerService.MSG_BEACONS_STARTED:
													// Only when arg1 is not 1: with Bluetooth, the
													// beacons service is started by action within this
													// package; without it, a notification is shown once
													// and the flag is then cleared.
													if (msg.arg1 != 1) {
														if (Utilities.isBluetoothAvailable(getApplicationContext())) {
											        		Intent bindIntent = new Intent(AppsBuilderApplication.AB_BEACONS_SERVICES);
											        		bindIntent.setPackage(getPackageName());
									    		   	    	 startService(bindIntent);
											        	}
											        	else {
											        		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
											        		if (app.isEnabledBluetoothNotification(getApplicationContext())) {
											        			Utilities.generateIbeaconsAreaNotification(AppsBuilderServices.this);
											        			app.enableBluetoothNotification(getApplicationContext(), false);
											        		}
											        	}
													}
													break;
												default:
													super.handleMessage(msg);
													break;
												}
												
												if (serviceConnected) {
													serviceConnected = false;
													try {
														unbindService(sConnection);
													} catch (Exception e) { e.printStackTrace(); }
													stopSelf();
												}
											}
										});
								        Bundle data = new Bundle();
		    	    					// Tells ABServerService which package is asking.
		    	    					data.putString("application", getPackageName());
		    	    					msg.setData(data);
								        try {
								        	mService.send(msg);
								        } catch (RemoteException e) { e.printStackTrace(); }
									}
								}, Context.BIND_AUTO_CREATE);
		    				}
		    	    	}
		    		}
		    	}
			}
		}).start();
		// The superclass queues the intent so it also reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unbinds only if no callback has done so yet.
		if (serviceConnected) {
			serviceConnected = false;
			unbindService(sConnection);
		}
		Log.i(TAG, "PD "+getPackageName());
	    super.onDestroy();
	}
}
