package de.mellevio;

import android.net.Uri;

import de.mellevio.notification.push.IMPushNotificationDefaultConfig;

/**
 * An app's own notification settings, as an app adds them. Only a test that installs them uses
 * them: otherwise this class can't be created, and the plug-in falls back to its defaults.
 */
public class IMPushNotificationConfig extends IMPushNotificationDefaultConfig {
	public static boolean installed, single;
	public static String field, icon;
	public static Uri sound;

	public IMPushNotificationConfig() {
		if (!installed) {
			throw new IllegalStateException("not installed by this test");
		}
	}

	@Override
	public boolean singleNotificationOnly() {
		return single;
	}

	@Override
	public String identificationField() {
		return field;
	}

	@Override
	public String iconName() {
		return icon;
	}

	@Override
	public Uri soundUri() {
		return sound;
	}

	@Override
	public long[] vibratePattern() {
		return new long[0];
	}

	@Override
	public boolean customLedColor() {
		return false;
	}
}
