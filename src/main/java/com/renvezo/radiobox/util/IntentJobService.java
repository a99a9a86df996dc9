/*
 * Supplies a static enqueueWork that hands every piece of work to JobIntentService under the fixed
 * job id 1, so callers never pick an id.
 */
package com.renvezo.radiobox.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * A JobIntentService whose work all goes under one job id.
 */
public abstract class IntentJobService extends JobIntentService {
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, ComponentName component, Intent work) {
        JobIntentService.enqueueWork(context, component, JOB_ID, work);
    }
}
