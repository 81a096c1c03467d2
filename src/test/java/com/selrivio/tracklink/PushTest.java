package com.selrivio.tracklink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.selrivio.traklink.AppHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: each message from FCM is shown as a notification that opens its own
 * notification's history; an "alarm" push plays the app's alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {

    private static void push(String notification, String text, String sound) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("not", notification).addData("message", text);
        if (sound != null) message.addData("sound", sound);
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message.build());
    }

    @Test
    public void eachPushIsShownAndOpensItsOwnHistory() throws IOException {
        push("Overspeed", "Truck 101: 124 km/h", null);
        // a notification's id is the second that it came in
        long second = System.currentTimeMillis() / 1000;
        await(() -> System.currentTimeMillis() / 1000 > second);
        push("Yard exit", "Van 102 left the yard", "alarm");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> shown = new HashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications())
            shown.put(n.extras.getString(Notification.EXTRA_TEXT), n);
        assertEquals(2, shown.size());
        assertEquals("pushes", shown.get("Truck 101: 124 km/h").getChannelId());
        for (Map.Entry<String, String> push : Map.of("Truck 101: 124 km/h", "Overspeed", "Van 102 left the yard", "Yard exit").entrySet()) {
            Intent[] opens = shadowOf(shown.get(push.getKey()).contentIntent).getSavedIntents();
            assertEquals(push.getValue(), opens[opens.length - 1].getStringExtra("notificationName"));
        }

        // the raw resource that an "alarm" push plays, looked up by name as the service does (from
        // Android 8 the push channel's sound is heard instead)
        Context app = RuntimeEnvironment.getApplication();
        int alarm = app.getResources().getIdentifier("alarm", "raw", app.getPackageName());
        try (InputStream sound = app.getResources().openRawResource(alarm)) {
            assertEquals("RIFF", new String(sound.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }
}
