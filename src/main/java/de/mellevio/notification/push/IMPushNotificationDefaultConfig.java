/*
 * Supplies the fallback notification settings that the receiver uses when the app has no config
 * class of its own. It gives each notification its own id derived from the target, and turns on
 * sound, a custom vibration and a white blinking LED.
 */
package de.mellevio.notification.push;

import android.net.Uri;

public class IMPushNotificationDefaultConfig implements IMPushNotificationConfig {

	@Override
	public boolean singleNotificationOnly() {
		return false;
	}
	
	@Override
	public String identificationField() {
		return "target";
	}
	
	@Override
	public String iconName() {
		return "ic_launcher";
	}

	@Override
	public boolean useSound() {
		return true;
	}

	@Override
	public boolean useVibrate() {
		return true;
	}

	@Override
	public boolean useLed() {
		return true;
	}

	@Override
	public Uri soundUri() {
		return null;
	}

	@Override
	public long[] vibratePattern() {
		// Android reads this as alternating wait and vibrate times in milliseconds: wait 0,
		// vibrate 50, wait 100, vibrate 150, wait 200, vibrate 350.
		return new long[] { 0, 50, 100, 150, 200, 350 };		
	}
	
	
	@Override
	public boolean customLedColor() {
		return true;
	}
	
	@Override
	public int ledColor() {
		return 0xFFFFFFFF;	// White on ARGB format
	}

	@Override
	public int ledOnMS() {
		return 500;
	}
	
	@Override
	public int ledOffMS() {
		return 500;
	}
}
