package com.selrivio.tracklink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: a message from FCM is shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {

    @Test
    public void aPushMessageIsShownAsANotification() {
        RemoteMessage message = new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("not", "Speeding").addData("message", "Truck 101: 124 km/h").build();
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("pushes", shown.getChannelId());
        assertEquals("Truck 101: 124 km/h", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
