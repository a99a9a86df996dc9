/*
 * Shadows the framework's JobScheduler implementation so that each enqueue records its job and
 * work item in a static list before the normal shadow handling runs. Harness.run takes entries
 * from the front, oldest first, and Robolectric calls reset between tests to empty the list.
 */
package com.renvezo.radiobox;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the JobScheduler keeps the work that JobIntentService.enqueueWork hands it, so
 * that the Harness can run it as the system would. Registered in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWorkShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry is {JobInfo, JobWorkItem}, in that order, as Harness casts them.
     */
    static final List<Object[]> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(new Object[]{job, item});
        return super.enqueue(job, item);
    }

    @Resetter
    public static void reset() {
        work.clear();
    }
}
