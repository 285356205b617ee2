/*
 * Turns incoming GCM broadcasts into system notifications. onReceive passes only regular data
 * messages to showNotificationForMessage. That method drops messages with a missing or blank title
 * or body and builds the app's launch intent carrying the parsed message. It then loads the app's
 * config class or the default, resolves the icon, sets sound, vibration and LED, picks a
 * notification id, and posts the notification. Any exception thrown along the way is caught and
 * logged in onReceive, so nothing is shown.
 */
package de.mellevio.notification.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.mellevio.RHelper;

import java.util.zip.CRC32;

public class IMPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Any exception here is logged, and the message shows nothing.
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			String messageType = gcm.getMessageType(intent);

			// Other GCM message types, such as deleted or send-error notices, are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				this.showNotificationForMessage(ctx, intent);
			}
		} catch (Exception e) {
			Log.e(IMPushNotificationsPlugin.LOGTAG, "Unable to show a notification for the GCM message", e);
		}
	}

	private void showNotificationForMessage(Context ctx, Intent intent) {
		// See if we have valid parcelable pushnotification in the intent
		IMPushNotificationParcelable notification = IMPushNotificationParcelable.createFromBundle(intent.getExtras());
		if (notification == null) {
			return;
		}
		try {
			// A null or whitespace-only title or body ends processing without showing anything.
			if (notification.getDescription() == null
				|| notification.getTitle() == null
				|| notification.getDescription().trim().length() == 0) {
				return;
			}
			if (notification.getTitle().trim().length() == 0) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// Create Intent to launch the app
		Intent appMainIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		appMainIntent.putExtra(IMPushNotificationsPlugin.EXTRA_PUSH_NOTIFICATION, notification);
		appMainIntent.putExtra(IMPushNotificationsPlugin.EXTRA_VIA_PUSH_NOTIFICATION, true);
		// The identity hash acts as a per-launch marker: the plugin stores the last hash it
		// handled and ignores an intent carrying the same one again.
		appMainIntent.putExtra(IMPushNotificationsPlugin.EXTRA_MAIN_INTENT_HASH, System.identityHashCode(appMainIntent));
		appMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Load the App specific config for the notification
		IMPushNotificationConfig pushConfig;
		try {
			// An app can override the settings with a class named after its package plus
			// ".IMPushNotificationConfig" that has a no-argument constructor. Any failure to load
			// or cast it falls back to the default config.
			Class<?> c = Class.forName(ctx.getPackageName() + ".IMPushNotificationConfig");
			pushConfig = (IMPushNotificationConfig) c.newInstance();
		} catch (Exception e) {
			pushConfig = new IMPushNotificationDefaultConfig();
		}

		/**
		 * Create the notification and show it in the notifications drawer
		 */
		int icon = this.determineNotificationIcon(ctx, pushConfig);
		// -1 means the icon could not be resolved, and in that case no notification is posted.
		if (icon != -1) {
			Notification pushNotification = new Notification(icon, notification.getTitle(), System.currentTimeMillis());
			this.initNotification(pushNotification, pushConfig);

			NotificationManager pushNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationID = 0;
			
			// In single mode every existing notification is cancelled and id 0 is reused.
			if (pushConfig.singleNotificationOnly()) {
				// Remove old/existing notifications from the notification
				// drawer
				pushNotificationManager.cancelAll();
			} else {
				String field = null;
				if ("target".equals(pushConfig.identificationField())) {
					field = notification.getTarget();					
				} else if ("title".equals(pushConfig.identificationField())) {
					field = notification.getTitle();
				} else if ("body".equals(pushConfig.identificationField())) {
					field = notification.getDescription();
				}			
				if (field != null) {	
					CRC32 checksumCalcer = new CRC32();
					// getBytes uses the platform default charset. Equal text yields the same id,
					// so a new message with the same field replaces the earlier notification.
					checksumCalcer.update(field.getBytes());
					// Create/get a unique notification id by using the checksum of the identification field.
					notificationID = (int) checksumCalcer.getValue();
				} else {
					Log.w(IMPushNotificationsPlugin.LOGTAG, "Unable to create unique notification id from field: '" + pushConfig.identificationField() + "' for notification with title '" + notification.getTitle() + "'. NotificationID 0 was used!");
				}
			}
			
			// Define the activity to start when the user clicks on the
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(
				ctx, 
				notificationID,
				appMainIntent, 
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT // Usable once, replaces the extras of an existing one
			);
			// The notification id is also the PendingIntent request code, so notifications with
			// different ids keep separate launch intents. With FLAG_UPDATE_CURRENT, a later
			// message with the same id overwrites the extras of the earlier one.
			pushNotification.contentIntent = contentIntent;

			pushNotification.extras.putString(Notification.EXTRA_TITLE, notification.getTitle());
			pushNotification.extras.putString(Notification.EXTRA_TEXT, notification.getDescription());

			// Publish the notification
			pushNotificationManager.notify(notificationID, pushNotification);
		}
	}

	private int determineNotificationIcon(Context ctx, IMPushNotificationConfig pushConfig) {
		int icon = -1;
		Class<?> pluginRDrawable = RHelper.getRDrawable(ctx);

		if (pluginRDrawable == null) {
			Log.e(IMPushNotificationsPlugin.LOGTAG, "Unable to determine the drawable class. Can't show a notification");
			return icon;
		}

		try {
			// The drawable field is static, so getInt reads the resource id whose name is given by
			// iconName. An unknown name throws and leaves the icon at -1.
			icon = pluginRDrawable.getDeclaredField(pushConfig.iconName()).getInt(pluginRDrawable);
		} catch (Exception e) {
			Log.e(IMPushNotificationsPlugin.LOGTAG, "Unable to fetch the notification icon from drawable. Can't show a notification");
		}
		return icon;
	}

	private void initNotification(Notification pushNotification, IMPushNotificationConfig pushConfig) {
		// Remove the notification once the user clicks on it
		pushNotification.flags = Notification.FLAG_AUTO_CANCEL;

		if (pushConfig.useSound()) {
			Uri soundURI = pushConfig.soundUri();
			if (soundURI == null) {
				pushNotification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				pushNotification.sound = soundURI;
			}
		}
		if (pushConfig.useVibrate()) {
			long[] vibratePattern = pushConfig.vibratePattern();
			// An empty pattern selects the system default vibration instead of a custom one.
			if (vibratePattern.length <= 0) {
				pushNotification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				pushNotification.vibrate = vibratePattern;
			}
		}
		if (pushConfig.useLed()) {
			pushNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			// Without custom values, the system default light settings are used.
			if (pushConfig.customLedColor()) {
				pushNotification.ledARGB = pushConfig.ledColor();
				pushNotification.ledOnMS = pushConfig.ledOnMS();
				pushNotification.ledOffMS = pushConfig.ledOffMS();
			} else {
				pushNotification.defaults |= Notification.DEFAULT_LIGHTS;
			}
		}
	}
}
