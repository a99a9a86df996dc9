/*
 * Receives push messages, gathers the string entries of each payload into a map, and for messages
 * whose "type" is "notification" posts a notification that opens MainActivity with the payload as
 * extras. onCreate prepares the notification manager and, from Android O on, creates the channel
 * the notification builder uses. onNewToken queues background work through JobService. The delete,
 * sent and send-error callbacks only log.
 */
package com.renvezo.radiobox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yen.radio.R;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    private static final String CHANNEL_ID = "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID";

    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Message", NotificationManager.IMPORTANCE_DEFAULT);
            final NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Builds the data map once and caches it in the message, so later reads reuse it. Non-string values
        // and the messaging service's own keys are left out.
        if (remoteMessage.data == null) {
            // Collect the string payload entries, skipping the service's own keys
            Bundle bundle = remoteMessage.bundle;
            ArrayMap<String, String> data = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (key.startsWith("google.")
                            || key.startsWith("gcm.")
                            || key.equals("from")
                            || key.equals("message_type")
                            || key.equals("collapse_key")) {
                        continue;
                    }
                    data.put(key, strValue);
                }
            }
            remoteMessage.data = data;
        }

        final Map<String, String> data = remoteMessage.data;
        // The map can be empty when every payload entry was a service key or a non-string value.
        if (data == null || data.isEmpty()) {
            Log.i(TAG, "onMessageReceived: " + remoteMessage.bundle.getString("from") + ": empty data");
            return;
        }
        final String type = data.get("type");
        // A missing or empty "type" stops here. A non-empty type other than "notification" passes
        // this check, but the switch below does nothing for it.
        if (TextUtils.isEmpty(type)) {
            Log.w(TAG, "onMessageReceived: empty message type value");
            return;
        }

        Log.v(TAG, "onMessageReceived: " + data.toString());

        switch (type) {
            case "notification":
                showNotification(data);
                break;
        }
    }

    @Override
    public final void onDeletedMessages() {
        super.onDeletedMessages();
        Log.v(TAG, "onDeletedMessages");
    }

    @Override
    public final void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.v(TAG, "onMessageSent: " + msgId);
    }

    @Override
    public final void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Log.w(TAG, "onSendError: " + msgId, exception);
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        JobService.enqueue(this, JobWorker.createIntent());
    }

    private void showNotification(Map<String, String> data) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setCategory("promo");
        builder.setVisibility(1);
        // A zero time with showWhen off keeps the notification from showing any timestamp.
        builder.setWhen(0L);
        builder.setShowWhen(false);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);

        final String title = data.get("title");
        builder.setContentTitle(title);

        // Every payload entry, including "type" and "title", is copied as a string extra, so
        // MainActivity receives the same keys the message carried.
        Bundle extras = new Bundle(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the previous
        // pending intent, so a tap always delivers the latest extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        final String body = data.get("body");
        final String text = data.get("text");
        // "body" takes precedence over "text". Only a body gets the expandable big-text style and
        // the raised priority, and "subtext" is used only in the "text" branch; with neither
        // present, only the title is shown.
        if (!TextUtils.isEmpty(body)) {
            builder.setContentText(body);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            builder.setStyle(bigTextStyle);
            builder.setPriority(1);
        } else if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
            String subText = data.get("subtext");
            if (!TextUtils.isEmpty(subText)) {
                builder.setSubText(subText);
            }
        }

        Notification notification = builder.build();
        // A fixed tag and id mean that each new notification replaces the one shown before instead
        // of adding another.
        notificationManager.notify("news", 15, notification);
    }
}
