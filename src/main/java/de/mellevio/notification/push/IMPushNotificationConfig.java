package de.mellevio.notification.push;

import android.net.Uri;

/**
 * An app overrides these settings with its own class named IMPushNotificationConfig in its root
 * package, created through a no-argument constructor. If that class cannot be loaded or cast,
 * IMPushNotificationDefaultConfig is used. An identificationField value other than the three
 * listed, or a null field in the notification, gives notification id 0.
 */
public interface IMPushNotificationConfig {

	/**
	 *         If you want the plugin to consider all notifications as one only.
	 *         If this is true, only the last notification received will be
	 *         displayed, older notifications are removed from the drawer.
	 *         Otherwise the plugin uses the field defined in @see identificationField 
	 *         to build the notification id. If this field is missing in the push
	 *         notification, the id 0 is used.
	 */
	public boolean singleNotificationOnly();
	
	/**
	 * 
	 * @return String of "target", "title" or "body"
	 */
	public String identificationField();
	
	/**
	 *  If you want to play a notification sound or not (only valid if a notification arrived)
	 * */
	public boolean useSound();
	
	/**
	 *  If you want to vibrate the phone if a notification arrives 
	 **/	
	public boolean useVibrate();
	
	/**
	 *  If you want to use the LED notification light 
	 **/
	public boolean useLed();
	
	/**
	 * @return Name of the icon to display on the notifications (located in res/drawable)
	 */
	public String iconName();
	
	/**
	 * @return the URI to the notification sound to play or null to use the default
	 */
	public Uri soundUri();
	
	/**
	 * It is only considered if its length is > 0, otherwise the default vibration is used.
	 * @return The time to wait and vibratre before starting your notification sound, 
	 *         time to vibrate, time not to vibrate, etc.
	 */
	public long[] vibratePattern();
	
	/**
	 * If this value is true the plugin uses the following config values for ledColor, ledOnMS and
	 * ledOffMS.
	 * @return false if you want to use the default phone led parameters.
	 */
	public boolean customLedColor();
	
	/**
	 * @return On ARGB format. Is only used if customLedColor() returns true.
	 */
	public int ledColor();
	
	/**
	 * @return How many milliseconds the led is on if customLedColor() is true.
	 */
	public int ledOnMS();
	
	/**
	 * @return How many milliseconds the led is off if customLedColor() is true.
	 */
	public int ledOffMS();
}
