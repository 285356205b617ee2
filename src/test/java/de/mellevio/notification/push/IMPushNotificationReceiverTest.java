/*
 * Checks how an incoming GCM broadcast becomes a status-bar notification. Each case sends a
 * message through receiveGcmMessage and then reads back what Robolectric's NotificationManager
 * shadow holds. Tests without app settings expect the plug-in's defaults. The others first set
 * IMPushNotificationConfig's static fields and its installed flag so that the class can be
 * created, and backToTheDefaults clears the flag after every test. Notifications are looked up by
 * the id that idOf derives from the identification field.
 */
package de.mellevio.notification.push;

import static de.mellevio.notification.push.PushNotificationsExample.receiveGcmMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import de.mellevio.IMPushNotificationConfig;
import de.mellevio.R;

import java.util.zip.CRC32;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMPushNotificationReceiverTest {

	/** The notification id for a message whose identification field has this value. */
	static int idOf(String field) {
		// The id is the CRC-32 of the field's bytes. getValue gives an unsigned 32-bit value in a
		// long, and the int cast keeps its low 32 bits, so an id can be negative.
		CRC32 crc = new CRC32();
		crc.update(field.getBytes());
		return (int) crc.getValue();
	}

	static NotificationManager notifications() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	private static StatusBarNotification[] shown() {
		return notifications().getActiveNotifications();
	}

	private static void installAppSettings(boolean single, String field, String icon, Uri sound) {
		IMPushNotificationConfig.installed = true;
		IMPushNotificationConfig.single = single;
		IMPushNotificationConfig.field = field;
		IMPushNotificationConfig.icon = icon;
		IMPushNotificationConfig.sound = sound;
	}

	@After
	public void backToTheDefaults() {
		// Only installed is reset: while it is false, IMPushNotificationConfig's constructor
		// throws, so the next test sees the defaults whatever the other static fields still hold.
		IMPushNotificationConfig.installed = false;
	}

	@Test
	public void aMessageShowsANotificationThatRelaunchesTheAppWithThePayload() {
		receiveGcmMessage("title", "Order shipped", "body", "On its way", "target", "orders/17");

		// With no app settings the id comes from the target extra, here idOf("orders/17").
		Notification shown = shadowOf(notifications()).getNotification(idOf("orders/17"));
		assertEquals(R.drawable.ic_launcher, shown.icon);
		assertEquals("Order shipped", shown.tickerText);
		assertEquals("Order shipped", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("On its way", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults);
		assertArrayEquals(new long[] { 0, 50, 100, 150, 200, 350 }, shown.vibrate);
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, shown.flags);
		assertArrayEquals(new int[] { 0xFFFFFFFF, 500, 500 }, new int[] { shown.ledARGB, shown.ledOnMS, shown.ledOffMS });
		// The saved intent is what a tap starts. Its extras mark it as coming from a notification
		// and carry the message as a parcelable.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(CordovaActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra(IMPushNotificationsPlugin.EXTRA_VIA_PUSH_NOTIFICATION, false));
		IMPushNotificationParcelable payload = tap.getParcelableExtra(IMPushNotificationsPlugin.EXTRA_PUSH_NOTIFICATION);
		assertEquals("orders/17", payload.getTarget());
	}

	@Test
	public void aMessageWithTheSameTargetReplacesTheFirst() {
		receiveGcmMessage("title", "Order shipped", "body", "On its way", "target", "orders/17");
		// The same target gives the same id, so the second post replaces the first instead of
		// adding another.
		receiveGcmMessage("title", "Order shipped", "body", "Delivered", "target", "orders/17");

		assertEquals(1, shown().length);
		assertEquals("Delivered", shown()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aBlankOrMissingTitleOrBodyOrAnotherMessageTypeShowsNothing() {
		receiveGcmMessage("title", " ", "body", "On its way", "target", "a");
		receiveGcmMessage("title", "Order shipped", "body", "", "target", "b");
		receiveGcmMessage("body", "On its way", "target", "c");
		receiveGcmMessage("title", "Order shipped", "target", "d");
		// A message_type other than the plain-message type is expected to be ignored, even with a
		// full title and body.
		receiveGcmMessage("message_type", "deleted_messages", "title", "Order shipped", "body", "On its way", "target", "e");

		assertEquals(0, shown().length);
	}

	@Test
	public void appSettingsWithSingleNotificationOnlyKeepOnlyTheLatestUnderId0() {
		receiveGcmMessage("title", "Order shipped", "body", "On its way", "target", "orders/17");
		// The settings are installed only after the first message, which is posted under its
		// target id. Afterwards a single notification under id 0 is expected, so the earlier one
		// is gone too.
		installAppSettings(true, "target", "ic_launcher", null);
		receiveGcmMessage("title", "New message", "body", "Anna wrote", "target", "messages/anna");

		assertEquals(1, shown().length);
		assertEquals(0, shown()[0].getId());
		assertEquals("New message", shown()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void appSettingsGiveTheIdFromTheTitleAndTheirOwnSoundVibrationAndLights() {
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		installAppSettings(false, "title", "ic_launcher", sound);
		receiveGcmMessage("title", "Order shipped", "body", "On its way", "target", "orders/17");

		Notification shown = shadowOf(notifications()).getNotification(idOf("Order shipped"));
		assertEquals(sound, shown.sound);
		// The config's empty vibration pattern and customLedColor of false are expected to leave
		// vibration and lights to the system defaults, while its sound URI replaces the default
		// sound.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
	}

	@Test
	public void appSettingsWithAnIconThatRDrawableLacksShowNothing() {
		installAppSettings(false, "target", "no_such_icon", null);
		// An icon name that resolves to no drawable is expected to post nothing rather than fall
		// back to another icon.
		receiveGcmMessage("title", "Order shipped", "body", "On its way", "target", "orders/17");

		assertEquals(0, shown().length);
	}
}
