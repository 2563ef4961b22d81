/*
 * Keeps one bar per activity in a weak map, so a bar is dropped once its activity is collected.
 * init inflates the bar into the activity's content view on first use, or after its view was
 * collected, and sets an alert or plain background. show then fills in the text, icon and button
 * and brings the bar to the front. show reads the view init created, so init must run first.
 */
package com.galbevo.com.Other;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbevo.com.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * A bar at the bottom of an activity with a message and a button; one per activity
 */
public class MessageBar {

	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();

	// weak: the view holds its activity, the key of "bars"
	private WeakReference<View> view;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public static synchronized MessageBar getInstance(Activity a) {
		MessageBar bar = bars.get(a);
		if (bar == null) {
			bar = new MessageBar();
			bars.put(a, bar);
		}
		return bar;
	}

	public void init(Activity a, boolean alert) {
		View bar = view == null ? null : view.get();
		if (bar == null) {
			ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
			bar = LayoutInflater.from(a).inflate(R.layout.messagebar, content, false);
			content.addView(bar);
			view = new WeakReference<View>(bar);
		}
		bar.setBackgroundColor(alert ? Color.rgb(0xC0, 0x39, 0x2B) : Color.rgb(0x33, 0x33, 0x33));
	}

	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		final View view = this.view.get();
		TextView messageView = (TextView) view.findViewById(R.id.mbMessage);
		messageView.setText(message);
		// An icon of -1 means none, and resource id 0 clears the left drawable.
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		TextView buttonView = (TextView) view.findViewById(R.id.mbButton);
		buttonView.setText(button);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click hides the bar before the listener runs, so the listener may show it
				// again.
				view.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}
}
