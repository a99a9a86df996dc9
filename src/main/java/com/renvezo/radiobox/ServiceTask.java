/*
 * Base class for background tasks tied to a PlayerService; from Honeycomb on, executeTask runs
 * them in parallel on the thread pool, and before that through execute.
 */
package com.renvezo.radiobox;

import android.os.AsyncTask;
import android.os.Build;

public abstract class ServiceTask extends AsyncTask {
    final PlayerService service;

    protected ServiceTask(PlayerService service) {
        this.service = service;
    }

    @SafeVarargs
    public final AsyncTask executeTask(final Object... params) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ? executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params)
                : execute(params);
    }
}
