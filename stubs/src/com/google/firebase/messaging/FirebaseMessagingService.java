// Stand-in for Firebase's messaging service, with the decompiled member names the app calls:
// the push host starts it with com.google.firebase.MESSAGING_EVENT (the message's Bundle as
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
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction()))
            a(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()))
            b(intent.getStringExtra("token"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A message arrived. */
    public void a(RemoteMessage message) {
    }

    /** Messages were deleted on the server. */
    public void a() {
    }

    /** An upstream message was sent. */
    public void a(String msgId) {
    }

    /** An upstream message failed. */
    public void a(String msgId, Exception exception) {
    }

    /** A new token was issued. */
    public void b(String token) {
    }
}
