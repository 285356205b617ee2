/*
 * Drives the plug-in as a page would, through CordovaApp's exec and loadPage, and checks the
 * JavaScript that reaches the page. Registration state lives in the IMPushNotificationsPlugin
 * shared preferences as a token plus the app version code it was made for, and the tests read or
 * seed it there. Expected callbacks follow Cordova's callbackFromNative form: callback id, success
 * flag, status (1 OK, 7 invalid action, 9 error), arguments and keep-callback flag.
 */
package de.mellevio.notification.push;

import static de.mellevio.notification.push.PushNotificationsExample.receiveGcmMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IMPushNotificationsPluginTest {
	/**
	 * A JSON argument array with one all-digit sender id, which GoogleCloudMessaging's register
	 * accepts.
	 */
	private static final String SENDER = "[\"123456789012\"]";

	private static SharedPreferences registration(CordovaApp app) {
		return app.activity.getSharedPreferences("IMPushNotificationsPlugin", Context.MODE_PRIVATE);
	}

	/** The intent that a tap on the notification for this GCM message starts. */
	private static Intent tapOn(String title, String target) {
		receiveGcmMessage("title", title, "body", "On its way", "target", target);
		// Finds the posted notification by the id of its target, so this relies on the default
		// identification field.
		return shadowOf(shadowOf(IMPushNotificationReceiverTest.notifications())
			.getNotification(IMPushNotificationReceiverTest.idOf(target)).contentIntent).getSavedIntent();
	}

	@Test
	public void getDeviceTokenRegistersWithGcmAndStoresTheTokenWithTheVersionCode() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp();

		String callback = app.exec("getDeviceToken", SENDER);
		String token = registration(app).getString(IMPushNotificationsPlugin.PREFERENCE_REGISTRATION_ID, null);
		assertEquals("cordova.callbackFromNative('IMPushNotifications1',true,1,[\"" + token + "\"],false);", callback);
		assertEquals(1, registration(app).getInt(IMPushNotificationsPlugin.PREFERENCE_APP_VERSION, 0));
	}

	@Test
	public void aTokenStoredForThisVersionIsReusedAndOneForAnotherVersionIsReplaced() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp();
		registration(app).edit().putString(IMPushNotificationsPlugin.PREFERENCE_REGISTRATION_ID, "stored")
			.putInt(IMPushNotificationsPlugin.PREFERENCE_APP_VERSION, 1).commit();
		// A token stored for version 1, the version code the first test expects, comes back
		// without a new registration.
		assertTrue(app.exec("getDeviceToken", SENDER).contains(",true,1,[\"stored\"]"));

		registration(app).edit().putInt(IMPushNotificationsPlugin.PREFERENCE_APP_VERSION, 0).commit();
		// With the stored version changed to 0, the token counts as stale: a new one is registered
		// and replaces it.
		assertTrue(app.exec("getDeviceToken", SENDER).contains(",true,1,"));
		assertNotEquals("stored", registration(app).getString(IMPushNotificationsPlugin.PREFERENCE_REGISTRATION_ID, null));
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndTheCallbackFails() throws Exception {
		CordovaApp app = new CordovaApp();

		// Without the Play services package the availability check fails, so an error dialog is
		// shown and the callback reports an error.
		assertTrue(app.exec("getDeviceToken", SENDER).contains(",false,9,[\"GOOGLE_PLAY_SERVICES_UNAVAILABLE\"]"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedOrMissingSenderIdOrAnUnknownActionFailAndResetIsAccepted() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp();

		// register rejects a sender id that isn't all digits with INVALID_SENDER, and the plug-in
		// is expected to answer NO_DEVICE_TOKEN.
		assertTrue(app.exec("getDeviceToken", "[\"my-app\"]").contains(",false,9,[\"NO_DEVICE_TOKEN\"]"));
		assertTrue(app.exec("getDeviceToken", "[]").contains(",false,7,"));
		assertTrue(app.exec("clearToken", SENDER).contains(",false,7,"));
		// null means no callback reached the page within exec's wait of 300 rounds of 10 ms.
		assertNull(app.exec("resetAllNotifications", "[]"));
	}

	@Test
	public void aTapThatStartsTheAppReachesThePageOnceItHasAskedForAToken() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp(tapOn("Order shipped", "orders/17"));
		app.loadPage();
		// Loading the page alone delivers nothing: the tap that started the app is held until the
		// page asks for a token.
		assertTrue(app.page.isEmpty());

		app.exec("getDeviceToken", SENDER);
		// The event arrives before the token callback, with state initial, and org.json escapes
		// the slash in the target.
		assertEquals("cordova.fireDocumentEvent('pushnotification-received', {\"state\":\"initial\",\"notification\":"
			+ "{\"title\":\"Order shipped\",\"description\":\"On its way\",\"target\":\"orders\\/17\"}})", app.page.get(0));
		app.loadPage();
		// A second page load adds nothing, so the held tap is delivered only once.
		assertEquals(2, app.page.size());
	}

	@Test
	public void tapsWhileTheAppRunsAreHeldLatestOnlyThenFireAtOnce() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp();
		app.loadPage();
		app.webView.onNewIntent(tapOn("Order shipped", "orders/17"));
		app.webView.onNewIntent(tapOn("New message", "messages/anna"));

		app.exec("getDeviceToken", SENDER);
		// There are two entries: one event for the latest tap only, then the callback. The earlier
		// tap is dropped.
		assertEquals(2, app.page.size());
		assertTrue(app.page.get(0).contains("{\"state\":\"background\",\"notification\":{\"title\":\"New message\""));
		app.webView.onNewIntent(tapOn("Order shipped", "orders/17"));
		// Once a token has been asked for, a new tap fires at once with state background.
		assertTrue(app.page.get(2).contains("{\"state\":\"background\",\"notification\":{\"title\":\"Order shipped\""));
	}
}
