/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived takes
 * the title and message and the optional kanrino, message_id and tppushid keys from the data map.
 * sendNotification then picks the screen to open: a watch screen when kanrino is present, else a
 * message screen when message_id is present, else the watch list. Every notification uses ID 0, so
 * a new one replaces the earlier one if it is still showing.
 */
package com.cyvevio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevio.androidapp.ListWatchesActivity;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.WatchShow;
import com.cyvevio.androidapp.message.MessageShowActivity;
import com.cyvevio.http.TPSharedPreferences;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    protected TPSharedPreferences mTPPrefs;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        L.d("From: " + remoteMessage.getFrom());
        if (remoteMessage.getData() != null) {
            Map data = remoteMessage.getData();
            // Concatenating with "" turns a missing key into the text "null" instead of a null
            // reference.
            String title = "" + data.get("title");
            String message = "" + data.get("message");
            String kanrino = "";
            // The optional keys are checked first so that a missing one stays empty, and
            // sendNotification reads an empty string as absent.
            if (data.get("kanrino") != null) {
                kanrino = "" + data.get("kanrino");
            }
            String message_id = "";
            if (data.get("message_id") != null) {
                message_id = "" + data.get("message_id");
            }
            String tp_push_id = "";
            if (data.get("tppushid") != null) {
                tp_push_id = "" + data.get("tppushid");
            }
            L.d("title=" + title + ", message=" + message + ", kanrino=" + kanrino + ", message_id=" + message_id);

            sendNotification(title, message, kanrino, message_id, tp_push_id);
        }

    }

    private void sendNotification(String title, String message, String kanrino, String message_id, String tp_push_id) {
        int defaultsetting_int;

        Intent intent;
        // kanrino takes priority over message_id, and tp_push_id is passed only with these two
        // targets.
        if (!kanrino.isEmpty()) {
            intent = new Intent(this, WatchShow.class);
            intent.putExtra("kanri_no", kanrino);
            intent.putExtra("tp_push_id", tp_push_id);
        } else if (!message_id.isEmpty()) {
            intent = new Intent(this, MessageShowActivity.class);
            intent.putExtra("id", message_id);
            intent.putExtra("tp_push_id", tp_push_id);
        } else {
            intent = new Intent(this, ListWatchesActivity.class);
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);



        // Sound and lights come from the system defaults; vibration comes from the explicit
        // pattern set below.
        defaultsetting_int = Notification.DEFAULT_SOUND
                | Notification.DEFAULT_LIGHTS;
        mTPPrefs = new TPSharedPreferences(getBaseContext());
        // CLEAR_TOP reuses an instance of the target activity already in the task and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives it the
        // extras of this push, not those of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setVibrate(new long[]{100, 100, 100, 100})
                .setDefaults(defaultsetting_int)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIcon);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Any exception thrown while posting the notification is caught and ignored.
        try {
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } catch (Exception e) {
        }
    }
}
