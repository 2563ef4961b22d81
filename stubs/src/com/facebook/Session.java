/*
 * Stand-in for the Facebook SDK's Session (Facebook sign-in is not rebuilt here): opening a session
 * starts the login screen for a result; onActivityResult with RESULT_OK and an "access_token" extra
 * opens it with that token, anything else fails it; either way the callback is called.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * No session is saved in a bundle by this stand-in: there is none to restore
	 */
	public static Session restoreSession(Context c, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity a, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activeSession == null ? null : activeSession.applicationId);
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(a).setCallback(callback));
		}
		return session;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		state = SessionState.OPENING;
		Intent login = new Intent().setClassName(request.activity, "com.facebook.LoginActivity").putExtra("client_id", applicationId);
		request.activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
			return false;
		}
		accessToken = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token") : null;
		state = accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		if (callback != null) {
			callback.call(this, state, null);
		}
		return true;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * This stub calls no callback when closing, unlike the Facebook SDK, which posts the CLOSED
	 * state to the session's callbacks.
	 */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public static final class Builder {
		private String applicationId;

		/**
		 * The context is ignored here, so without setApplicationId the session has a null id,
		 * unlike the Facebook SDK, which then reads the id from the app's manifest metadata.
		 */
		public Builder(Context c) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static final class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
