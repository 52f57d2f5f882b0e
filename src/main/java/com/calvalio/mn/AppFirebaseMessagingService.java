/*
 * Handles incoming FCM messages by reading the "message" and "nurl" entries from the data payload
 * and posting a notification whose tap opens MainActivity with the URL and a from-notification
 * flag. Each post also increments App's in-memory counter and sets the launcher badge to that
 * count. New tokens are stored in SecurityStatus, as in the instance ID service.
 */
package com.calvalio.mn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "NX.FirebaseMsgService";
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;


    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "New token: " + s);
        SecurityStatus.getInstance().setFcmToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification message: "
                + remoteMessage.getData().get("message"));

        Log.d(TAG, "Notification nurl: "
                + remoteMessage.getData().get("nurl"));

        // A key absent from the data map yields null, which is passed through as the notification
        // text or as the nurl extra.
        sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("nurl"));
    }

    private void sendNotification(String msg, String nurl) {

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromNotification", true);
        intent.putExtra("nurl", nurl);
        // The Date goes in as a Serializable extra, so the reader must fetch it with
        // getSerializableExtra.
        intent.putExtra("ts", new Date());

        // Example: a millisecond time of 1700000012345 gives "12345", so the id is 12345. Ids
        // range from 0 to 99999 and repeat every 100 seconds.
        long utime = new Date().getTime();
        String timestamp = String.valueOf(utime);

        // Last five digits of the current time serve as notification id and request code
        int notificationId= Integer.valueOf(timestamp.substring(timestamp.length() - 5));


        // The request code keeps each notification's PendingIntent apart. When an id repeats, the
        // matching one takes the new extras, as extras do not count in intent matching.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets the full message show when the notification is expanded, while
        // setContentText shows the collapsed single line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_n)
                .setColor(Color.argb(1, 255, 255, 255))
                .setContentTitle(getString(R.string.app_name))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentText(msg);


        // Relies on App.onCreate having run. This counter is App's in-memory one, not the
        // persisted count in AppStatus.
        App app=App.getInstance();
        app.setNotificationCount(app.getNotificationCount() + 1);
        ShortcutBadger.with(getApplicationContext()).count(app.getNotificationCount());

        mBuilder.setContentIntent(contentIntent);

        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
