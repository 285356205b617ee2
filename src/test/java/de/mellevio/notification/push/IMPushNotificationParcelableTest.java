/*
 * Checks IMPushNotificationParcelable on its own: how createFromBundle picks a GCM message's
 * target from its extras, and whether writing to a Parcel and reading back through CREATOR keeps
 * its three strings.
 */
package de.mellevio.notification.push;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMPushNotificationParcelableTest {

	@Test
	public void theTargetFallsBackToDataThenToEmpty() {
		Bundle message = new Bundle();
		// With no target extra, the expected target comes from the data extra; an empty Bundle
		// gives the empty string, not null.
		message.putString("data", "orders/17");
		assertEquals("orders/17", IMPushNotificationParcelable.createFromBundle(message).getTarget());
		assertEquals("", IMPushNotificationParcelable.createFromBundle(new Bundle()).getTarget());
	}

	@Test
	public void aParcelRoundTripKeepsTitleDescriptionAndTarget() {
		Parcel parcel = Parcel.obtain();
		new IMPushNotificationParcelable("Order shipped", "On its way", "orders/17").writeToParcel(parcel, 0);
		// Rewinds the parcel so that CREATOR reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		IMPushNotificationParcelable copy = IMPushNotificationParcelable.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList("Order shipped", "On its way", "orders/17"),
			Arrays.asList(copy.getTitle(), copy.getDescription(), copy.getTarget()));
	}
}
