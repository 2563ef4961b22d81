/*
 * Application-wide hub that starts push services, prepares each launch and holds state shared by
 * every activity. When the process starts, onCreate turns on Parse and Urban Airship from
 * credentials kept in shared preferences. init() is then called by the launching activity: it
 * reports PUSH at once for a push launch, and otherwise resets the layout flags, reads the demo
 * and GPS flags, starts location retrieval, registers the device and reports DEMO or RELEASE.
 * Settings persist in the AB_SHARED_PREFERENCES file, while the main app JSON, app id, demo flag
 * and Volley image queue are cached lazily in static fields. Startup steps such as auth, mailing
 * list, promo popup and beacon sync, plus Facebook login, report through listener interfaces.
 */
package com.galbevo.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.galbevo.com.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	/**
	 * Carries a request's arguments and the downloaded body as a string; promoPopup and
	 * facebookView parse _result as JSON.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}

	private static final String TAG = "AppsBuilderApplication";

	public static final int MENU_LOGOUT = 0xFFFFF1;
	public static final int MENU_PROFILE = 0xFFFFF2;

	// Images Related Variables
	private static final int MEMORY_CACHE = 4194304; // 4 MB
	/**
	 * Built once by getImageLoader together with mImageCache; being static, every activity shares
	 * the same loader and memory cache.
	 */
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	/**
	 * One Volley queue for all image requests, created on first use by getRequestImgQueue.
	 */
	private static RequestQueue requestImgQueue;
		
	// Application Layout Variables
	private static boolean demo = false;
	private static WebView advWebView;
	/**
	 * These layout flags are reset to false by init on every launch that isn't a push launch.
	 */
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;

	/**
	 * Static cache of the main app JSON; getJsonApp fills it lazily and setJsonApp writes it
	 * through to preferences under "json".
	 */
	private static JSONObject jsonApp; // main json
	/**
	 * Zero means unset; getAppId then parses it from the app_id string resource.
	 */
	private static int APP_ID;
	
	// tracks whether a Facebook login session was started
	public boolean facebookSessionStarted = false;
	/**
	 * authCallback and activity are kept by facebookLoginClicked because the Facebook session
	 * reports back later through call().
	 */
	private OnABAuthListener authCallback;
	private Activity activity;		
	/**
	 * Holds the last JSON returned by getFeed, or null if that parse failed.
	 */
	private JSONObject feeds;
	/**
	 * Created on first call to getMediaPlayer and then reused, so all callers share one player.
	 */
	private MediaPlayer player;
	private boolean gpsEnabled;
	/**
	 * Cached server base url; getServer decides whether it comes from resources or preferences.
	 */
	private String server;
	/**
	 * Name of the single preferences file in which every value this class persists is stored.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.galbevo.com.AB_SHARED_PREFERENCES";
	public static final String AB_SERVICES = "com.galbevo.com.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.galbevo.com.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.galbevo.com.intent.action.broadcast";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.galbevo.com.PUSH_INTENT";

    /**
     * Only read in this class; getGoogleServicesLocationClient triggers location setup when it is
     * null and then returns whatever the field holds.
     */
    public static LocationClient mLocationClient;
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    /**
     * Several startup steps below report SUCCESS even when their work fails, so the launch flow
     * keeps going.
     */
    public static enum ABResult {
		SUCCESS,
		FAILED
	}

	/**
	 * init reports exactly one mode per call: PUSH when the activity was started with the push
	 * extra, otherwise DEMO or RELEASE depending on the demo resource.
	 */
	public static enum ABMode {
		DEMO,
		RELEASE,
        PUSH
	}


	/**
	 * onCreate runs once per process before any activity, so push registration happens even for
	 * launches that come from a notification.
	 */
	public void onCreate() {
		super.onCreate();
        registerToExternalPushService(getApplicationContext());
    }

    /**
     * Each push service starts only if its stored configuration holds the needed key; the
     * credentials are written by setParseInfo and setUrbanairshipInfo, so changes take effect on
     * the next process start.
     */
    public void registerToExternalPushService(Context c) {

        // Parse Services
        JSONObject parseInfos = getParseInfo(c);
        if (parseInfos.has("application_id")) {
            Log.i(TAG, "PARSE ENABLED");
            String applicationId = parseInfos.optString("application_id");
            String clientKey = parseInfos.optString("client_key");
            Parse.initialize(c, applicationId, clientKey);
            // Tags the installation with the id saved by setAppsBuilderId, then saves it in the
            // background and reports the installation id as a service event.
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();
            // Report that push has been started
            Utilities.setServiceEvent(c, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        }else{
            Log.i(TAG, "switch off parse");
            Parse.initialize(c, "", "");
        }

        // Urban Airship Service
        JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
        // Urban Airship starts only when gcm_sender is present and non-empty; app_key and
        // app_secret are not checked.
        if (urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
            Log.i(TAG, "URBAN ENABLED");
            String gcmSender = urbanAirshipInfos.optString("gcm_sender");
            String appKey = urbanAirshipInfos.optString("app_key");
            String appSecret = urbanAirshipInfos.optString("app_secret");

            // Defaults come from the library's own config, then the sender and development key
            // pair are overridden; with inProduction false the library uses the development
            // credentials.
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(c);
            options.gcmSender = gcmSender;
            options.developmentAppKey = appKey;
            options.developmentAppSecret = appSecret;
            options.inProduction = false;
            // Extra sender ids from the gcm_sender_ids array let other senders' messages reach
            // this app as well.
            options.additionalGCMSenderIds = c.getResources().getStringArray(R.array.gcm_sender_ids);

            // Now Take Off
            UAirship.takeOff(this, options);
            PushManager pushManager = UAirship.shared().getPushManager();
            // Notifications are enabled only if the library hands back a push manager.
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }
        }



    }

	public void init(Activity a, AppsBuilderMain.OnABModeListener onABModeListener) {
        // inizialize (assign value) 		
		String pushIntent = a.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
		if (pushIntent != null) {
			onABModeListener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
            // The demo flag is true only when the demo string resource is exactly "1"; the same
            // rule is used for gps.
            setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it under
			// "server".
			setServer(a, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

            // Start retrieving the user location
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(a,this);

			// Register Device
			Utilities.registerDevice(a);
            // Bluetooth notifications are switched on at every normal launch, overriding any false
            // stored earlier.
            enableBluetoothNotification(getApplicationContext(), true);
			// Application Mode
			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			} else {
				// Release mode requires the app_id resource to parse as an int; otherwise parseInt
				// throws NumberFormatException.
				setAppId(a, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when the main JSON has a "beacons" array with at least one entry.
	 */
	public static boolean hasBeacons(Activity a){

		boolean beacons = false;
		if (getJsonApp(a).has("beacons")) {  
			 JSONArray b = getJsonApp(a).optJSONArray("beacons"); 
			 	if(b.length()>0)
			 		beacons = true;
		}
		return beacons;
	}
	
	/**
	 * Fetches the MessageBar for this activity and re-initialises it with the alert flag on each
	 * call.
	 */
	public MessageBar getAbMessageBar(Activity a, boolean alert) {
		MessageBar abMessageBar = MessageBar.getInstance(a);
		abMessageBar.init(a, alert);
		return abMessageBar;
	}

	/**
	 * Whether landscape mode is disabled
	 */	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}	

	/**
	 * setGpsEnabled
	 * @param enabled
	 */
	private void setGpsEnabled(Boolean enabled) {
		this.gpsEnabled = enabled;
	}
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Set button logout
	 */
	public void setButtonLogout(Context c, boolean enabled, boolean homeLogout) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}

	public boolean getButtonLogoutEnabled(Context c) {
		// Defaults to false when setButtonLogout was never called.
		return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context c) {
		return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}

    /**
     * Method to enable/disable bluetooth notification
     *
     * @param c
     * @param enabled
     */
    public void enableBluetoothNotification(Context c, boolean enabled) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }


    public boolean isEnabledBluetoothNotification(Context c) {
        return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
    }
	
	/**
	 * Whether the tab layout is used
	 */
	public boolean isAppLayoutTab() {		
		return isLayoutTab;
	}
	public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
		this.isLayoutFixedMenu = isLayoutFixedMenu;
	}
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	public void setAppLayoutTab(Boolean isLayoutTab) {
		this.isLayoutTab = isLayoutTab;
	}

	/**
	 * Whether the tab menu slides
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
		this.isLayoutTabSlide = isLayoutTabSlide;
	}

    /**
     * To SET Urbanairship Infos
     * @param c
     * @param gcmSender
     * @param appKey
     * @param appSecret
     */
    public static void setUrbanairshipInfo(Context c, String gcmSender, String appKey, String appSecret) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (gcmSender == null && appKey == null && appSecret == null) {
            editor.remove("urbanairship").commit();
        }

        JSONObject infos = new JSONObject();
        try {
            infos.put("gcm_sender", gcmSender);
            infos.put("app_key", appKey);
            infos.put("app_secret", appSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * Method to get the urbanairship infos
     * @param c
     * @return
     */
    public JSONObject getUrbanairshipInfo(Context c) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject result =  null;
        try {
            result = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
		
	/**
	 * To SET Parse Infos
	 * @param c
	 * @param applicationId
	 * @param clientKey
	 */
	public static void setParseInfo(Context c, String applicationId, String clientKey) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (applicationId == null & clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}
		
	/**
	 * Method to get to parse infos
	 * @param c
	 * @return
	 */
	public JSONObject getParseInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject result =  new JSONObject();
		try {
			result = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * Set the time when login was done
	 * @param c
	 */
	public void setTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
		
	/**
	 * Return the time when login was done
	 * @param c
	 * @return
	 */
	public long getTimeoutAuthentication(Context c) {
		return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
	}

	/**
	 * Check the first start
	 * @param c
	 * @return
	 */
	public boolean isFirstStart(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}	
		
	/**
	 * Set a unique Apps Builder id
	 * @param c
	 * @param abId
	 */
	public static void setAppsBuilderId(Context c, String abId) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
		
	/**
	 * Get Apps Builder id
	 * @param c
	 * @return
	 */
	public static String getAppsBuilderId(Context c) {
		// Used by registerToExternalPushService to tag the Parse installation.
		return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appsbuilderid", "");
	}
		
	/**
	 * Set the apps id.
	 * @param a
	 * @param i
	 */
		
	public void setAppId(Activity a, int i){
		APP_ID = i;
	}
		
	/**
	 * Set the application server url; falls back to the base url from the resources
	 * 
	 * @param server
	 */
	public void setServer(Activity a, String server) {		
		if (TextUtils.isEmpty(server)) {
			this.server = a.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();

	}
		
	/**
	 * Outside demo mode the baseurl resource always wins, overwriting anything setServer stored.
	 * In demo mode the field is kept, and only when it is null (for example after a process
	 * restart) is it reloaded from the "server" preference, defaulting to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE); 
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}
		
	/**
	 * Get application id. Reads it from the resources if it hasn't been set.
	 * @return APP_ID
	 */
	public static int getAppId(Context c) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(c.getString(R.string.app_id));
		}
        return APP_ID;
	}

	/**
	 * Stashes the feed JSON in preferences under a key made from the current millisecond and
	 * returns that key for a later getFeed. Two calls in the same millisecond share a key, and the
	 * second overwrites the first.
	 */
	public String setNextFeed(Activity a, JSONObject feeds) {
		String feedId = String.valueOf(System.currentTimeMillis());
		try {
			a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(feedId, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedId;
	}
	
	/**
	 * One-shot read: the entry is removed right after it is read. Asking again for the same id
	 * finds nothing, parsing fails, and null is returned.
	 */
	public JSONObject getFeed(Activity a, String feedId) {
		String sFeeds = a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(feedId, "");
		a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(feedId).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}

		return feeds;
	}
	
	/**
	 * Null is ignored, so the previous cache and stored copy stay in place.
	 */
	public static void setJsonApp(Context c, JSONObject infos) {
		if (infos != null) {
            jsonApp = infos;

			SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}
	}
	
	/**
	 * Lookup order: static cache, then the "json" preference, then the cache file from Utilities.
	 * If parsing fails, jsonApp stays null and null is returned.
	 */
	public static JSONObject getJsonApp(Context c) {
		if (jsonApp == null) {
			String sInfos = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			if(TextUtils.isEmpty(sInfos)){
				sInfos = Utilities.getCacheJsonFile(c);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Writing the parsed JSON back to preferences means the next cold start finds it
			// there. getAppId may parse the app_id resource here as a side effect.
			if (getAppId(c) != 0) {
				setJsonApp(c, jsonApp);
			}
		}

		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	/**
	 * Lazily creates one player that is shared by all callers.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	private void setAppDemo(boolean appDemo) {
		demo = appDemo;
	}
		
	public static boolean isDemoApp() {
		return demo;
	}
		
	/**
	 * The disk cache path is the path_cache resource formatted with app_id, plus "/images". Only
	 * the first caller's activity is used to build the queue; later calls ignore the argument.
	 */
	public static RequestQueue getRequestImgQueue(Activity a) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(a, String.format(a.getString(R.string.path_cache), a.getString(R.string.app_id)) + "/images");
		}
		return requestImgQueue;
	}

	/**
	 * Adds the specified request to the global image queue.
	 * 
	 * @param a
	 * @param imageRequest
	 */
	public static void addImageRequest(Activity a, ImageRequest imageRequest) {
		getRequestImgQueue(a).add(imageRequest);
	}
	
	/**
	 * MEMORY_CACHE is 4194304 bytes, which is 4 × 1024 × 1024, the size given to the LRU bitmap
	 * cache; loader and cache are built together once.
	 */
	public static ImageLoader getImageLoader(Activity a) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(a), mImageCache);

		}
		return mImageLoader;
	}

    public static LocationClient getGoogleServicesLocationClient(Context c){
            // AppsBuilderExtra.setUserLocationRetrieve is called only while the field is null.
            if(mLocationClient==null){
                AppsBuilderExtra extra = new AppsBuilderExtra();
                extra.setUserLocationRetrieve(c);
            }

        return mLocationClient;
    }

	/**
	 * @param	a
	 * @return	ABResult
	 */	
	public ABResult checkForIntegrity(Activity a, JSONObject jsonApp) {
		if (jsonApp == null || !jsonApp.has("categories") || jsonApp.optJSONArray("categories").length() <= 0) {
			return ABResult.FAILED;
		}
		return ABResult.SUCCESS;
	}
		
		
	/**
	 * To logout
	 * @param listener
	 */
	public void logout(Activity a, OnAsyncDownloadCompleteListener listener) {		
		Utilities.logout(a, listener);
	}
		
	/**
	 * To check where we need to perform an access
	 *
	 * The listener gets "SUCCESS" when no authentication is configured.
	 *
	 * @param a
	 */
	public void checkAuthApp(final Activity a, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			if (json != null && json.has("pageoption")) 
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			if (auth != null)
				enable = auth.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
			
		if (auth != null && enable) {
			// The check is posted to the UI thread; with a null activity nothing runs and the
			// listener is never called.
			prepareRunnableMainThread(a, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(a, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
		
	/**
	 * Runs the runnable on the UI thread of "parent"; ignored if "parent" is null
	 *
	 * @param parent
	 * @param runnable
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
		
	/**
	 * Disables the logout button when the app has no authentication
	 *
	 */
	public void checkForAuth(Activity a) {
		JSONObject jsonApp = getJsonApp(a);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(a, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * The prompt appears only when the mailing list is enabled and the user hasn't registered or
	 * declined; otherwise the callback gets SUCCESS at once. Both "yes" with a valid address and
	 * "no" set the registered flag, so the prompt is shown at most once.
	 */
	public void mailingList(final Activity a, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(a);
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(a);			
					boolean cancel = false;
					// The email field is looked up through the activity, not through the view
					// inflated below.
					EditText emailView = (EditText) a.findViewById(R.id.email);
						
					String emailSet = emailView.getText().toString();
					// Check for a valid email address.
					EmailValidator ev = EmailValidator.getInstance();
						
					// The email must be non-empty and pass the commons EmailValidator; otherwise a
					// retry bar is shown and the callback is not called, so the flow waits for
					// another answer.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
						
					MessageBar mMessageBar = getAbMessageBar(a, false);	
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
								
								public void onMessageClick() {
									
								}
							});
						} else {
							// Marked as registered before the request is sent; the request has no
							// listener, so its outcome is never checked.
							setMailingListRegistered(true);
							a.findViewById(R.id.login).setVisibility(View.GONE);
										
							HashMap<String, String> data = new HashMap<String, String>(); 
							String sUrl = getServer() + a.getString(R.string.mailing_list_register);
							data.put("email", emailSet);
							Utilities.getRemoteFile(a, sUrl, data, null, false);
							// On the success path the callback fires only when the user taps OK on
							// the thanks bar.
							mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
									
									public void onMessageClick() {
										callback.callback(ABResult.SUCCESS);
									}
								});
						}
			}
		};
			
		final Runnable noClick = new Runnable() {
			public void run() {
				setMailingListRegistered(true);
				callback.callback(ABResult.SUCCESS);
			}
		};
			
		prepareRunnableMainThread(a, new Runnable() {
			
			public void run() {				
		        // The dialog is built on the UI thread with an empty email field;
		        // prepareRunnableAuth wires yesClick and noClick to its buttons.
		        View view = Utilities.inflateLoginView(a);		        
		        Utilities.prepareDialogStyle(a, view);		        
		        
		        TextView messageView = (TextView) view.findViewById(R.id.message);
		        EditText emailView = (EditText) view.findViewById(R.id.email);
		        messageView.setText(mailingListMessage);
		        emailView.setHint("email@"); //this could be change to a static xml field hint
		        emailView.setText("");
		        emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		        emailView.setVisibility(View.VISIBLE);
		        Utilities.prepareRunnableAuth(a, view, yesClick, noClick, false);
			}
		});			
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

    /**
     * Shows the promo popup, if the server returns one
     *
     * @param a
     * @param listener
     */
    public void promoPopup(final Activity a, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(a);
        String url = getServer() + String.format(a.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId(a));
        Utilities.getRemoteFile(a, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    JSONObject jResponse = new JSONObject(response._result);
                    final String content = jResponse.optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) a.findViewById(android.R.id.content);
                        container.post(new Runnable() {
                            public void run() {
                                // Inflating with the content view as root attaches the popup
                                // layout to it and returns that root, so the container is then
                                // found by id inside it.
                                final View mContainer = a.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener(){
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // Using the server as base url lets relative links in the promo
                                // HTML resolve against the server.
                                mWebView.loadDataWithBaseURL(getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }}, false
        );
    }
	
	/**
	 * To add child categories to the main json
	 * @param a
	 * @param position
	 * @param childCategories
	 */
	public void addContentToTree(Activity a, ArrayList<Integer> position, JSONArray childCategories) {
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = getJsonApp(a).getJSONArray("categories");
				int i;
				for (i = 0; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * To get a category on the main json
	 * @param a
	 * @param position
	 * @return
	 */
	public static JSONObject getABCategory(Activity a, ArrayList<Integer> position) {
		JSONObject json = getJsonApp(a);
		if (position == null || position.size() == 0) {
			return getJsonApp(a);
		} else {
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");
					int i;
					for (i = 0; i < position.size() - 1; i++) {
						categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(position.get(i));
				} catch (NullPointerException e) {
					e.printStackTrace();
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} 
		}
		return json;
	}

	/**
	 * Starts the Facebook login; this application is the callback for the session
	 *
	 * @param a
	 * @param facebookId
	 * @param savedInstanceState
	 * @param callback
	 */
	public void facebookLoginClicked(Activity a, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
				
		activity = a;
		authCallback = callback;
		// start Facebook Login
		Session session = null;
		if (savedInstanceState != null) {
			session = Session.restoreSession(a, null, this, savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(a).setApplicationId(facebookId).build(); 		
		}
		Session.setActiveSession(session);
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {			
			session.openForRead(new Session.OpenRequest(a).setCallback(this));				
		}						
				
		if (session.getState().equals(SessionState.CREATED) 
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
					
			if (Utilities.isNetworkAvailable(a)) {
				if (!session.isOpened() && !session.isClosed()) {			
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(a).setCallback(this));
				} else {
					// Opening the active session with allowLoginUI true may show the login UI and
					// replaces the closed session.
					Session.openActiveSession(a, true, this);						
					facebookSessionStarted = true;						
				}
			} else {
				getAbMessageBar(a, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}		
		
	/**
	 * Facebook calls this on every session state change, because this application was set as the
	 * session callback.
	 */
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
		
		
	/**
	 * When the session is open, the token is sent to the server on a new thread, and the returned
	 * user_profile is saved when present. The auth callback gets SUCCESS right away without
	 * waiting for that request. A closed session does nothing here.
	 */
	private void facebookView(final Session session) {		
		if (session.isOpened()) {
			setFacebookPreferences(true);
		    new Thread(new Runnable() {
		    	public void run() {
		    		HashMap<String, String> data = new HashMap<String, String>(); 
		    		String url = getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
		    		data.put("token", session.getAccessToken());
		    		Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// Without a user_profile field, opt returns null and toString
								// throws; the catch swallows it, so the stored profile is left
								// unchanged.
								setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								; //don't do nothing
							}
						}
			    		}, false);
		    	}
		    }).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
				
		}
	}

	/**
	 * Clears the token and the facebookAuth flag only when the active session isn't already
	 * closed.
	 */
	public void onClickLogout(Activity a) {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			setFacebookPreferences(false);
		}
	}
	
	/**
	 * Syncs the main JSON's beacons into the local database. All stored beacons are first
	 * disabled, then each JSON entry updates the row with the same id or inserts a new one.
	 * Beacons missing from the JSON therefore stay in the database but disabled.
	 */
	public void beacons(Activity a, final OnJobCompleteListener callback){
		if(!hasBeacons(a)){
			callback.callback(ABResult.SUCCESS);
		}else{
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if(ibeacons!=null && ibeacons.length() > 0){
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();    
				Cursor c;
				// Collects every stored beacon id so each JSON entry can be sorted into an update
				// or an insert.
				for(c = dbHelper.getAllBeacons(); c.moveToNext();){
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				JSONObject ibeacon;
				for(int x = 0; x < ibeacons.length(); x++){
					ibeacon = ibeacons.optJSONObject(x);
					// optInt gives 0 for a missing id, so such entries are matched against id 0.
					if(ids.contains(ibeacon.optInt("id"))){
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}else{
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();
				// SUCCESS is reported whatever the bluetooth check returns.
				Utilities.verifyBluetooth(a, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});

			}
		}
	}

		
	public void setUserProfile(Context c, String profile) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context c) {
		return c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("user_profile", "");
	}
		
	/**
	 * Returns a boolean indicating if user profile is enabled 
	 * or not.
	 * @param c
	 * @return
	 */
	public boolean enabledUserProfile(Context c) {
		String profile = getUserProfile(c);
		if (profile.length() > 3) {
			return true;
		} else {
			return false;
		}
	}	
		
	/**
	 * Receives the DownloadData filled by Utilities.getRemoteFile.
	 */
	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}
		
	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(JSONObject response);
	}
	
	/**
	 * Used by checkAuthApp and the Facebook login flow to report the auth outcome.
	 */
	public interface OnABAuthListener {
		void onAuthListener(ABResult results);
	}
	
	/**
	 * Used by startup steps such as mailingList, promoPopup and beacons to say they are done.
	 */
	public interface OnJobCompleteListener {
		void callback(ABResult results);
	}
	
	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}

	public interface OnSuccessListener {
		void callback(boolean response);
	}

}
