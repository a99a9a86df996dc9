/*
 * Pings the worker service for the current station every 300000 ms (five minutes) while playback
 * is active; once inactive or without a station, the chain stops.
 */
package com.renvezo.radiobox;

final class StationRefreshRunnable implements Runnable {
    final PlayerService service;

    StationRefreshRunnable(PlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (this.service.currentStation != null && this.service.application.isActive()) {
            WorkerService.startPing(this.service, this.service.currentStation._id);
            this.service.handler.postDelayed(this.service.advanceRunnable, 300000L);
        }
    }
}
