/*
 * Holds the title, body and target of one push message so it can ride in an Intent extra as a
 * Parcelable. The receiver builds it from the message bundle with createFromBundle and attaches it
 * to the app's launch intent. The plugin later reads it back from that intent and turns it into
 * JSON with toJSONObject for the JavaScript event.
 */
package de.mellevio.notification.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IMPushNotificationParcelable implements Parcelable {
	
	public static final String BUNDLE_TITLE = "title";
	public static final String BUNDLE_DESCRIPTION = "body";
	public static final String BUNDLE_TARGET = "target";
	public static final String BUNDLE_DATA = "data";

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields are written in the same order the private Parcel constructor reads them:
		// title, description, target. Reordering either side would swap values after unparcelling.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(target);
	}
	
	public static final Parcelable.Creator<IMPushNotificationParcelable> CREATOR = new Parcelable.Creator<IMPushNotificationParcelable>() {
		@Override
		public IMPushNotificationParcelable createFromParcel(Parcel in) {
			return new IMPushNotificationParcelable(in);
		}

		@Override
		public IMPushNotificationParcelable[] newArray(int size) {
			return new IMPushNotificationParcelable[size];
		}
	};
	
	/**
	 * The target comes from the "target" key if present, otherwise from "data", otherwise it is
	 * the empty string. A missing title or body is passed through as whatever the bundle returns
	 * for that key.
	 */
	public static IMPushNotificationParcelable createFromBundle(Bundle data) {
		String target;
		
		if (data.containsKey(BUNDLE_TARGET)) {
			target = data.getString(BUNDLE_TARGET);
		} else if (data.containsKey(BUNDLE_DATA)) {
			target = data.getString(BUNDLE_DATA);
		} else {
			Log.d(IMPushNotificationParcelable.class.getSimpleName(),
							"Found neither a target nor a data key in the notification intent extra");
			target = "";
		}
		return new IMPushNotificationParcelable(
				data.getString(BUNDLE_TITLE), 
				data.getString(BUNDLE_DESCRIPTION), 
				target
			);
	}
	
	private String title;
	public IMPushNotificationParcelable(String title, String description, String target) {
		this.title = title;
		this.description = description;
		this.target = target;
	}
	
	private IMPushNotificationParcelable(Parcel in) {
		this(
			in.readString(),
			in.readString(),
			in.readString()
			);
	}

	private String description;
	private String target;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the target
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * @return A json object representation of this push notification
	 * @throws JSONException 
	 */
	public JSONObject toJSONObject() throws JSONException {
		// The JSON key for the body is "description", while the bundle key it came from is "body".
		return new JSONObject().put(BUNDLE_TITLE, title).put("description", description).put(BUNDLE_TARGET, target);
	}	
}
