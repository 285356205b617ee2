package de.mellevio.notification.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM registration for the web app and passes notification taps to JavaScript as the
 * document event PUSH_NOTIFICATION_RECEIVED.
 */
public class IMPushNotificationsPlugin extends CordovaPlugin {
	public static final String VERSION = "1.1";
	public static final String LOGTAG = "IMPushNotificationsPlugin";

	public static final String PREFERENCE_APP_VERSION = "app_version";
	public static final String PREFERENCE_REGISTRATION_ID = "gcm_registration_id";
	public static final String PREFERENCE_LAST_MAIN_INTENT_HASH = "notification_last_target";

	public static final String EXTRA_PUSH_NOTIFICATION = "pushnotification";
	public static final String EXTRA_HANDLED_INTENT = "handled_intent";
	public static final String EXTRA_VIA_PUSH_NOTIFICATION = "via_pushnotification";
	public static final String EXTRA_MAIN_INTENT_HASH = "main_intent_hash";

	public static final String APPSTATE_INITIAL = "initial";
	public static final String APPSTATE_BACKGROUND = "background";
	public static final String APPSTATE_RUNNING = "running";

	// Event for JS
	public static final String PUSH_NOTIFICATION_RECEIVED = "pushnotification-received";

	// Error messages
	public static final String ERROR_GOOGLE_PLAY_SERVICES_UNAVAILABLE = "GOOGLE_PLAY_SERVICES_UNAVAILABLE";
	public static final String ERROR_NO_DEVICE_TOKEN = "NO_DEVICE_TOKEN";

	// Supported Actions to invoke with js
	private static final String ACTION_GETDEVICETOKEN = "getDeviceToken";
	private static final String ACTION_RESETALLNOTIFICATIONS = "resetAllNotifications";

	/**
	 * Define the code for calling an error dialog
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Set by onPageStarted and cleared on the matching onPageFinished, so the launch intent is
	 * checked once per page load.
	 */
	private boolean doCheckForNotification = false;
	/**
	 * Becomes true only once getDeviceToken passes the Play Services check. Until then, events are
	 * held in pendingNotification, and only the latest is kept.
	 */
	private boolean webViewReady = false;
	private String deviceToken;
	private JSONObject pendingNotification = null;

	@Override
	public boolean execute(String action, JSONArray input, CallbackContext callbackContext) {
		boolean retval = true;
		try {
			if (ACTION_GETDEVICETOKEN.equals(action)) {
				// The first argument is the GCM sender id. If it is missing, a JSONException is
				// raised and false is returned.
				retval = this.executeGetDeviceToken(input.getString(0), callbackContext);
			} else if (ACTION_RESETALLNOTIFICATIONS.equals(action)) {
				// do nothing currently
			} else {
				Log.d(LOGTAG, String.format("Invalid action passed: %s", action));
				retval = false;
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, String.format("Got an JSON Error: %s", e.getMessage()));
			retval = false;
		}
		return retval;
	}

	private boolean executeGetDeviceToken(String senderID, CallbackContext callbackContext) {
		boolean retval = true;
		if (!this.checkPlayServices()) {
			callbackContext.error(ERROR_GOOGLE_PLAY_SERVICES_UNAVAILABLE);
			retval = false;
		} else {
			// Plugin seems to be loaded successfull. We can fire events now
			// This runs on the bridge thread and intents are checked on the UI thread: both lock.
			synchronized (this) {
				this.webViewReady = true;
				// The held event is fired as soon as JS calls getDeviceToken, even before the token
				// itself is known.
				if (this.pendingNotification != null) {
					this.fireJSEvent(PUSH_NOTIFICATION_RECEIVED, this.pendingNotification);
					this.pendingNotification = null;
					
				}
			}
			// Returns "" rather than null, so the empty check below decides whether a new
			// registration is needed.
			this.deviceToken = this.loadRegistrationId();

			// Get the deviceToken
			if (this.deviceToken.isEmpty()) {
				this.registerInBackground(senderID, callbackContext);
			} else {
				callbackContext.success(this.deviceToken);
			}
		}
		return retval;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// A recoverable error shows the Play Services dialog but still reports failure. JS has to
		// call getDeviceToken again afterwards.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.cordova.getActivity());
		boolean retval = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.i(LOGTAG, "Detected google play service error: " + GooglePlayServicesUtil.getErrorString(resultCode));
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this.cordova.getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST)
					.show();
			}
			retval = false;
		}
		return retval;
	}
	
	/**
	 * @return SharedPreferences
	 */
	private SharedPreferences getRegistrationPreferences() {
		// One private preferences file, named after this class, holds the token, its app version
		// and the last handled intent hash.
		return this.cordova.getActivity().getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Gets the current registration id for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration id, or empty string if the registration is not
	 *         complete or was made for another app version.
	 */
	private String loadRegistrationId() {
		SharedPreferences prefs = this.getRegistrationPreferences();
		String retval = prefs.getString(PREFERENCE_REGISTRATION_ID, "");
		if (retval.isEmpty()) {
			// Registration ID not found.
			retval = "";
		} else {
			// Check if app was updated; if so, it must clear registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PREFERENCE_APP_VERSION, Integer.MIN_VALUE);
			// The MIN_VALUE default means a token stored without a version is treated as stale.
			int currentVersion = this.getCurrentAppVersion();
			if (registeredVersion != currentVersion) {
				retval = "";
			}
		}
		return retval;
	}

	/**
	 * Stores the registration id and app versionCode in the
	 * application's {@code SharedPreferences}.
	 * 
	 * @param deviceToken
	 *            registration ID
	 */
	private void storeRegistrationId(String deviceToken) {
		SharedPreferences prefs = this.getRegistrationPreferences();
		// The token and versionCode are saved together, so a token from another build is discarded
		// on the next load.
		prefs.edit().putString(PREFERENCE_REGISTRATION_ID, deviceToken).putInt(PREFERENCE_APP_VERSION, this.getCurrentAppVersion())
			.commit();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getCurrentAppVersion() {
		Context context = this.cordova.getActivity();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground(final String senderID, final CallbackContext callbackContext) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(IMPushNotificationsPlugin.this.cordova.getActivity());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String deviceToken = "";
				try {
					// register() blocks on the network, which is why it runs in the background. An
					// IOException leaves "", and that is reported as ERROR_NO_DEVICE_TOKEN.
					deviceToken = gcm.register(senderID);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return deviceToken;
			}

			@Override
			protected void onPostExecute(final String result) {
				// Runs on the UI thread after doInBackground, so the plugin fields and callback
				// are touched from there.
				if (result.isEmpty()) {
					callbackContext.error(ERROR_NO_DEVICE_TOKEN);
				} else {
					// Store the device token and use it!
					IMPushNotificationsPlugin.this.deviceToken = result;
					IMPushNotificationsPlugin.this.storeRegistrationId(IMPushNotificationsPlugin.this.deviceToken);
					callbackContext.success(IMPushNotificationsPlugin.this.deviceToken);
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * This event is fired if a new intent enters the already running app.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		this.checkIntentViaNotification(intent, APPSTATE_BACKGROUND);
	}

	/**
	 * This event is fired if a new web page is loaded within the webview
	 */
	@Override
	public Object onMessage(String id, Object data) {
		if (id.equals("onPageStarted")) {
			this.doCheckForNotification = true;
		} else if (id.equals("onPageFinished") && this.doCheckForNotification) {
			this.doCheckForNotification = false;

			// Get the intent via which the app was loaded. It should be the
			// intent with the flags launcher & main
			Intent intent = this.cordova.getActivity().getIntent();
			// The activity keeps its launch intent across page loads, so the stored hash in
			// checkIntentViaNotification stops it from firing twice.
			this.checkIntentViaNotification(intent, APPSTATE_INITIAL);
		}
		return null;
	}

	/**
	 * Check in the intent whether it contains the push notifications data
	 * 
	 * @param fromState
	 *            appState
	 */
	protected void checkIntentViaNotification(Intent intent, String fromState) {
		if (intent.getBooleanExtra(EXTRA_VIA_PUSH_NOTIFICATION, false)) {
			// The app was loaded via a notification
			IMPushNotificationParcelable notification = intent.getParcelableExtra(EXTRA_PUSH_NOTIFICATION);
			// An intent without the hash extra yields "0".
			String mainIntentHash = Integer.toString(intent.getIntExtra(EXTRA_MAIN_INTENT_HASH, 0));
			SharedPreferences prefs = this.getRegistrationPreferences();
			if (mainIntentHash.equals(prefs.getString(PREFERENCE_LAST_MAIN_INTENT_HASH, null))) {
				Log.i(LOGTAG, "Ignoring push notification with already triggered intent with hash " + mainIntentHash);
			} else {
				// commit() writes synchronously, so the hash is stored before the event is fired
				// or queued.
				prefs.edit().putString(PREFERENCE_LAST_MAIN_INTENT_HASH, mainIntentHash).commit();
				
				// Fire the event into JS
				JSONObject eventData;
				try {
					eventData = new JSONObject().put("state", fromState).put("notification", notification.toJSONObject());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				synchronized (this) {
					if (this.webViewReady) {
						this.fireJSEvent(PUSH_NOTIFICATION_RECEIVED, eventData);
					} else {
						this.pendingNotification = eventData;
					}
				}
			}
		}
	}

	/**
	 * Fires an event in the javascript
	 * 
	 * @param event
	 *            event name
	 * @param arguments
	 *            event data
	 */
	protected void fireJSEvent(String event, JSONObject arguments) {
		// The JSON text is inserted directly as a JavaScript object literal, and the event name is
		// placed inside single quotes.
		this.webView.sendJavascript(String.format("cordova.fireDocumentEvent('%s', %s)", event, arguments.toString()));
	}
}
