package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The work that JobService and WorkService queue. Each job that WorkerService already does is
 * handed to WorkerService's own request, parse and store path.
 */
final class JobWorker {
    private static final String ACTION_GCM_REGISTRATION = "com.renvezo.radiobox.WorkerService.ACTION_GCM_REGISTRATION";

    private final Context context;

    JobWorker(Context context) {
        this.context = context;
    }

    /**
     * A new push token: registers it with the server.
     */
    static Intent createIntent() {
        return new Intent(ACTION_GCM_REGISTRATION);
    }

    void handleIntent(Intent intent) {
        Log.v("JobWorker", "handleIntent: " + intent.getAction());
        if (ACTION_GCM_REGISTRATION.equals(intent.getAction()))
            WorkerService.startGcmRegistration(context);
    }
}
