/*
 * Runs queued work intents, such as the regions download queued from RegionsActivity, on a
 * background IntentService thread, passing each one to a JobWorker created with the service.
 */
package com.renvezo.radiobox;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class WorkService extends IntentService {
    private JobWorker work;

    public static void enqueue(Context context, Intent intent) {
        intent.setClass(context, WorkService.class);
        try {
            // On Android O and later, startForegroundService requires the service to call
            // startForeground soon after it starts, which onCreate does. A SecurityException is
            // only logged, so that work is dropped.
            ContextCompat.startForegroundService(context, intent);
        }
        catch (SecurityException e) {
            Log.w("WorkService", e.getMessage());
        }
    }

    public WorkService() {
        super("WorkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        work = new JobWorker(this);

        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            final String channelId = "com.renvezo.radiobox.WorkService.CHANNEL_ID";
            // The channel has no importance and no badge, so the required foreground notification
            // stays out of sight.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(channelId, "Service", importance);
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
            final int notificationId = 1;
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .build();
            startForeground(notificationId, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order; a null intent is skipped.
        if (intent == null) return;
        work.handleIntent(intent);
        return;
    }
}
