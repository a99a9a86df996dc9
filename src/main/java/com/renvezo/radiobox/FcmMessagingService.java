package com.renvezo.radiobox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.v;
import android.support.v4.app.y;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yen.radio.R;

import java.util.Map;

/**
 * Turns incoming push data messages into a notification. Only the "notification" type produces
 * anything visible.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    private static final String CHANNEL_ID = "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID";

    private y notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = y.a(this);
        // Notification channels exist only from API 26. Recreating an existing channel on every
        // service start is harmless.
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
    public final void a(RemoteMessage remoteMessage) {
        super.a(remoteMessage);
        // Builds the data map once and caches it in b, so later reads reuse it. Non-string values
        // and the messaging service's own keys are left out.
        if (remoteMessage.b == null) {
            // Collect the string payload entries, skipping the service's own keys
            Bundle bundle = remoteMessage.a;
            android.support.v4.g.a_2<String, String> data = new android.support.v4.g.a_2<>();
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
            remoteMessage.b = data;
        }

        final Map<String, String> data = remoteMessage.b;
        // Messages with no payload are logged with their sender and otherwise ignored.
        if (data == null || data.isEmpty()) {
            Log.i(TAG, "onMessageReceived: " + remoteMessage.a.getString("from") + ": empty data");
            return;
        }
        final String type = data.get("type");
        if (TextUtils.isEmpty(type)) {
            Log.w(TAG, "onMessageReceived: empty message type value");
            return;
        }

        Log.v(TAG, "onMessageReceived: " + data.toString());

        // Unknown types fall through silently.
        switch (type) {
            case "notification":
                showNotification(data);
                break;
        }
    }

    @Override
    public final void a() {
        super.a();
        Log.v(TAG, "onDeletedMessages");
    }

    @Override
    public final void a(String msgId) {
        super.a(msgId);
        Log.v(TAG, "onMessageSent: " + msgId);
    }

    @Override
    public final void a(String msgId, Exception exception) {
        super.a(msgId, exception);
        Log.w(TAG, "onSendError: " + msgId, exception);
    }

    @Override
    public final void b(String token) {
        super.b(token);
        // Every new token queues a job with no arguments.
        JobService.enqueue(this, JobWorker.createIntent());
    }

    private void showNotification(Map<String, String> data) {
        v.d builder = new v.d(this, CHANNEL_ID);
        builder.a(R.drawable.ic_notification);
        builder.A = "promo";
        builder.D = 1;
        builder.a(0L);
        builder.m = false;
        builder.N.defaults = Notification.DEFAULT_SOUND;
        builder.b();

        final String title = data.get("title");
        builder.a(title);

        // Every payload entry, including type, title and body, becomes a string extra for
        // MainActivity.
        Bundle extras = new Bundle(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent. A tap
        // therefore always carries the latest message's extras.
        builder.f = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final String body = data.get("body");
        final String text = data.get("text");
        // body wins over text. subtext is used only alongside text.
        if (!TextUtils.isEmpty(body)) {
            builder.b(body);
            v.c bigTextStyle = new v.c();
            bigTextStyle.a(body);
            builder.a(bigTextStyle);
            builder.l = 1;
        } else if (!TextUtils.isEmpty(text)) {
            builder.b(text);
            String subText = data.get("subtext");
            if (!TextUtils.isEmpty(subText)) {
                builder.c(subText);
            }
        }

        Notification notification = builder.d();
        // The fixed tag and id make each message replace the previous notification rather than
        // stack.
        notificationManager.a("news", 15, notification);
    }
}
