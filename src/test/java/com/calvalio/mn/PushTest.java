/*
 * Drives the app's Firebase messaging and instance-id services by hand, as the push server would.
 * A data message must become one auto-cancelling notification whose tap reopens MainActivity with
 * the message's URL and raises the badge. Tokens handed to either service must be stored in
 * SecurityStatus and logged by the App at its next onCreate.
 */
package com.calvalio.mn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messageBecomesNotificationThatOpensItsUrl() throws Exception {
        Bundle data = new Bundle();
        data.putString("message", "Tiene un mensaje nuevo");
        data.putString("nurl", "/mensajes/7");
        long before = System.currentTimeMillis();
        // The bundle has no "from" key, so both values reach the service as message data.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        long after = System.currentTimeMillis();

        NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        int id = shown[0].getId();
        // The id must be the clock in milliseconds modulo 100000, read at some moment during the
        // call. Adding 100000 before the last modulo lets it wrap. For example, before % 100000 =
        // 99990 and id 5 give (5 - 99990 + 100000) % 100000 = 15, which must be at most after -
        // before.
        assertTrue((id - before % 100000 + 100000) % 100000 <= after - before);
        Notification notification = shown[0].getNotification();
        assertEquals("MN", shadowOf(notification).getContentTitle());
        assertEquals("Tiene un mensaje nuevo", shadowOf(notification).getContentText());
        assertEquals("Tiene un mensaje nuevo", shadowOf(notification).getBigText());
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the content intent stands for the user tapping the notification.
        notification.contentIntent.send();
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromNotification", false));
        assertEquals("/mensajes/7", started.getStringExtra("nurl"));
        // The new notification counts as 1 on the App and is passed on to the launcher badge.
        assertEquals(1, Phone.app().getNotificationCount());
        assertTrue(ShadowLog.getLogsForTag("ShortcutBadger").get(0).msg.endsWith(": 1"));
    }

    @Test
    public void tokensAreStoredAndReadAtNextStart() {
        // onNewToken stores the token it is given.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", SecurityStatus.getInstance().getFcmToken());
        // onTokenRefresh takes the token from FirebaseInstanceId instead, so the stored value must
        // match that one.
        Robolectric.buildService(AppFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertEquals(refreshed, SecurityStatus.getInstance().getFcmToken());

        ShadowLog.clear();
        // The log is cleared first, so the first TOKEN entry comes from this onCreate reading the
        // stored token.
        Phone.app().onCreate();
        assertEquals(refreshed, ShadowLog.getLogsForTag("TOKEN").get(0).msg);
    }
}
