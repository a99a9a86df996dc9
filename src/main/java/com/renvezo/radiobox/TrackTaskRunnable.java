/*
 * Restarts track polling with a copy of the finished task; a task that is still running or missing
 * leaves things unchanged.
 */
package com.renvezo.radiobox;

import android.os.AsyncTask;

final class TrackTaskRunnable implements Runnable {
    final PlayerService service;

    TrackTaskRunnable(PlayerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.trackTask != null && this.service.trackTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.service.trackTask = this.service.trackTask.copy();
            this.service.trackTask.start();
        }
    }
}
