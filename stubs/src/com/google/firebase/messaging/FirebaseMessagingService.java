// Stand-in for Firebase's messaging service: the push host starts it with com.google.firebase.MESSAGING_EVENT (the message's Bundle as
// extras) or com.google.firebase.messaging.NEW_TOKEN (the token under "token").
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only message and new-token intents reach the callbacks. Deletions and upstream results
        // are never reported here.
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()))
            onNewToken(intent.getStringExtra("token"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Messages were deleted on the server. */
    public void onDeletedMessages() {
    }

    /** An upstream message was sent. */
    public void onMessageSent(String msgId) {
    }

    /** An upstream message failed. */
    public void onSendError(String msgId, Exception exception) {
    }

    /** A new token was issued. */
    public void onNewToken(String token) {
    }
}
