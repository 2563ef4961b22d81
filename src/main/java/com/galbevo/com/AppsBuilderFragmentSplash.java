/*
 * Fetches the app's json when the fragment's view is created. If it passes the integrity check,
 * the json is kept in a cache file and in the application; otherwise the json the application
 * already holds is used. A usable json triggers a broadcast and then, on the main thread, a chain
 * of asynchronous steps, each started from the previous one's callback, that ends by filling the
 * list with the top-level categories. A json that still fails shows an alert bar whose button
 * retries the whole load.
 */
package com.galbevo.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galbevo.com.Other.MessageBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Loads the app's json, runs the startup chain and lists the app's top categories
 */
public class AppsBuilderFragmentSplash extends Fragment {

	private static final String TAG = "AppsBuilderFragmentSplash";

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because the chain and showCategories run later from callbacks and need
		// it.
		view = inflater.inflate(R.layout.simplelistview, container, false);
		loadApp(getActivity());
		return view;
	}

	private void loadApp(final Activity a) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		String url = app.getServer() + String.format(a.getString(R.string.get_app), AppsBuilderApplication.getAppId(a));
		// With sync false the download runs on a new thread, so the callback below posts its UI
		// work to the main thread.
		Utilities.getRemoteFile(a, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
				JSONObject json = null;
				try {
					// A failed download or a malformed body leaves json null, which is then passed
					// to the integrity check.
					json = new JSONObject(response._result);
				} catch (Exception e) {
					Log.w(TAG, "no app from the server: " + e);
				}
				if (app.checkForIntegrity(a, json) == AppsBuilderApplication.ABResult.SUCCESS) {
					saveCache(a, response._result);
					AppsBuilderApplication.setJsonApp(a, json);
				} else {
					json = AppsBuilderApplication.getJsonApp(a);
				}
				final JSONObject jsonApp = json;
				// Checked again because the fallback json may itself be unusable; only FAILED
				// stops here, so any other result goes on with the fallback.
				if (app.checkForIntegrity(a, jsonApp) == AppsBuilderApplication.ABResult.FAILED) {
					AppsBuilderApplication.prepareRunnableMainThread(a, new Runnable() {
						public void run() {
							app.getAbMessageBar(a, true).show("Failed loading the app", "OK", -1, new MessageBar.OnMessageClickListener() {
								public void onMessageClick() {
									// Retrying calls loadApp again with the same activity, which
									// starts a new download.
									loadApp(a);
								}
							});
						}
					});
					return;
				}
				a.sendBroadcast(new Intent(AppsBuilderApplication.AB_BROADCAST).putExtra("gcm", true));
				AppsBuilderApplication.prepareRunnableMainThread(a, new Runnable() {
					public void run() {
						startChain(a, app, jsonApp);
					}
				});
			}
		}, false);
	}

	private static void saveCache(Activity a, String json) {
		File file = Utilities.getCacheFile(a);
		// mkdirs creates the cache folder on first use; its result is not checked, so a failure
		// surfaces as an IOException from the stream and is only logged.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "app not cached: " + e);
		}
	}

	/**
	 * login, mailing list, promo popup, beacons, then the categories
	 */
	private void startChain(final Activity a, final AppsBuilderApplication app, final JSONObject json) {
		// Steps run strictly in order. A FAILED login finishes the activity, while the results of
		// the mailing list, promo popup and beacons steps are ignored, so the categories follow
		// whatever those report.
		app.checkForAuth(a);
		app.checkAuthApp(a, view, json, new AppsBuilderApplication.OnABAuthListener() {
			public void onAuthListener(AppsBuilderApplication.ABResult result) {
				if (result == AppsBuilderApplication.ABResult.FAILED) {
					a.finish();
					return;
				}
				app.mailingList(a, new AppsBuilderApplication.OnJobCompleteListener() {
					public void callback(AppsBuilderApplication.ABResult result) {
						app.promoPopup(a, new AppsBuilderApplication.OnJobCompleteListener() {
							public void callback(AppsBuilderApplication.ABResult result) {
								AppsBuilderApplication.prepareRunnableMainThread(a, new Runnable() {
									public void run() {
										app.beacons(a, new AppsBuilderApplication.OnJobCompleteListener() {
											public void callback(AppsBuilderApplication.ABResult result) {
												showCategories(a, json);
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}

	private void showCategories(Activity a, JSONObject json) {
		AppsBuilderAdapter adapter = new AppsBuilderAdapter(a, R.layout.griditem, true);
		// optJSONArray gives null when categories is missing, and setItems turns that into an
		// empty list.
		adapter.setItems(json.optJSONArray("categories"));
		// Titles come from each category's "titolo" field; the description keys are null, so
		// descriptions are hidden.
		adapter.setJSTitleKeys(a.getString(R.string.CATEGORIES_TITLE_STYLE), "titolo");
		adapter.setJSDescriptionKeys(null, null);
		((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
	}
}
