/*
 * Stand-in for the app's own Volley class, which had a request queue with its disk cache
 * in a folder of the cache dir and a way to clear that folder; hands on to the Volley library.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context c, String folder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(c.getCacheDir(), folder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}

	public static void clear(Context c, String folder) {
		new DiskBasedCache(new File(c.getCacheDir(), folder)).clear();
	}
}
