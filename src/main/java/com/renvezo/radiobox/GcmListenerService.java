/*
 * Receives GCM push messages and turns those of type "notification" into a system notification.
 * Empty messages and messages without a type are logged and dropped, and other types are ignored.
 * The notification shows the title and body fields and expands to the full body. Opening it starts
 * MainActivity in a fresh task, with every field of the message as extras. The other callbacks
 * only log.
 */
package com.renvezo.radiobox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.yen.radio.R;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched once here and reused for every message.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public final void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        if (data == null || data.isEmpty()) {
            Log.i("GcmListenerService", "onMessageReceived: " + from + ": empty data");
            return;
        }

        String type = data.getString("type");
        if (TextUtils.isEmpty(type)) {
            Log.w("GcmListenerService", "_receiveCloudMessage(): empty message type value");
            return;
        }

        Log.v("GcmListenerService", "_receiveCloudMessage: " + data.toString());

        switch(type) {
            case "notification":
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setCategory("promo");
                builder.setVisibility(1); // public
                // No time is shown: the time is 0 and showWhen is off.
                builder.setWhen(0);
                builder.setShowWhen(false);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                builder.setAutoCancel(true);

                String title = data.getString("title");
                builder.setContentTitle(title);

                String text = data.getString("body");
                builder.setContentText(text);

                Intent actionIntent = new Intent(this, MainActivity.class)
                        .putExtras(data)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so
                // the extras always come from the newest message.
                PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 0, actionIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(actionPendingIntent);

                // Big text style
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text));

                Notification notification = builder.build();
                // Tag "news" with id 14 is fixed, so each new message replaces the one still
                // shown.
                notificationManager.notify("news", 14, notification);
                break;
        }
    }

    @Override
    public final void onDeletedMessages() {
        super.onDeletedMessages();
        Log.v("GcmListenerService", "onDeletedMessages");
    }

    @Override
    public final void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.v("GcmListenerService", "onMessageSent: " + msgId);
    }

    @Override
    public final void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
        Log.v("GcmListenerService", "onSendError: " + msgId + ": " + error);
    }
}
