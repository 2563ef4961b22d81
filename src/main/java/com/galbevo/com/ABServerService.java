package com.galbevo.com;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the applications that ask (message 3, data "application") whether their beacon scan
 * was already started through it: message 4, arg1 = 1 if so, else 0
 */
public class ABServerService extends Service {

	static final int MSG_START_BEACONS = 3;
	static final int MSG_BEACONS_STARTED = 4;

	/**
	 * Lives only in memory, so a new service instance answers 0 again for every application.
	 */
	private final Set<String> started = new HashSet<String>();

	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_START_BEACONS) {
				// add is false for a name already present: the first request gets 0, later ones
				// get 1.
				boolean first = started.add(msg.getData().getString("application"));
				try {
					// The sender must set replyTo.
					msg.replyTo.send(Message.obtain(null, MSG_BEACONS_STARTED, first ? 0 : 1, 0));
				} catch (RemoteException e) {
					Log.w("ABServerService", e);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
