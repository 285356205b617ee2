/*
 * Plays one app session end to end and prints it. The page loads and asks twice for a token, three
 * GCM messages arrive, the posted notifications are listed, and a tap on one is fed to the running
 * web view. receiveGcmMessage, which the other tests also use, is how messages enter the app here.
 */
package de.mellevio.notification.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: one session of a Cordova app with this plug-in, printing what the page and the user
 * see. Run it with: mvn test -Dtest=PushNotificationsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsExample {

	/** What Google Play services broadcasts to the app for a GCM message: its extras, key and value. */
	static void receiveGcmMessage(String... extras) {
		Context context = RuntimeEnvironment.getApplication();
		// The broadcast carries the GCM receive action and the app's package as its category.
		// Extras come in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		context.sendBroadcast(message);
		// Running the main looper's queued work lets the receiver post its notification before the
		// caller checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void session() throws Exception {
		CordovaApp.installPlayServices();
		CordovaApp app = new CordovaApp();

		System.out.println("== The page loads and asks for a device token with its GCM sender id");
		app.loadPage();
		System.out.println(app.exec("getDeviceToken", "[\"123456789012\"]"));
		System.out.println("== Asked again, the stored token comes back");
		System.out.println(app.exec("getDeviceToken", "[\"123456789012\"]"));

		System.out.println("== GCM delivers three messages; the last one has a blank body");
		receiveGcmMessage("title", "Order shipped", "body", "Your order 17 is on its way", "target", "orders/17");
		receiveGcmMessage("title", "New message", "body", "Anna wrote to you", "target", "messages/anna");
		// The blank body means this message is expected to post nothing, so only two notifications
		// are listed.
		receiveGcmMessage("title", "Empty", "body", " ", "target", "messages/empty");
		NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = notifications.getActiveNotifications();
		for (StatusBarNotification posted : shown) {
			System.out.println("notification " + posted.getId() + ": "
				+ posted.getNotification().extras.getString("android.title") + " / "
				+ posted.getNotification().extras.getString("android.text"));
		}

		System.out.println("== The user taps the first one while the app runs");
		// A token was already asked for, so the tap's event reaches the page at once and becomes
		// its last entry.
		app.webView.onNewIntent(shadowOf(shown[0].getNotification().contentIntent).getSavedIntent());
		System.out.println(app.page.get(app.page.size() - 1));
	}
}
