/*
 * Runs queued intents in the background by handing each one to a JobWorker created when the
 * service starts. Other classes add work through the static enqueue method.
 */
package com.renvezo.radiobox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvezo.radiobox.util.IntentJobService;

public class JobService extends com.renvezo.radiobox.util.IntentJobService {
    private static final String TAG = "JobService";
    private JobWorker worker;

    public static void enqueue(Context context, Intent intent) {
        try {
            IntentJobService.enqueueWork(context,
                    new ComponentName(context, JobService.class), intent);
        } catch (SecurityException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new JobWorker(this);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        worker.handleIntent(intent);
    }
}
