/*
 * Loads a Station by id from the database in the background, then starts playback with it on the
 * main thread; an id with no station starts nothing.
 */
package com.renvezo.radiobox;

import com.renvezo.radiobox.model.Station;

final class StationLookupTask extends ServiceTask {
    final PlayerService service3;

    private StationLookupTask(PlayerService service) {
        super(service);
        this.service3 = service;
    }

    StationLookupTask(PlayerService service, byte ignored) {
        this(service);
    }

    @Override
    protected final Station doInBackground(final Object[] params) {
        final Integer[] ids = (Integer[]) params;
        // params must be an Integer array, and only its first id is used.
        return DbContract.getDatabase().load(DbContract.buildUri("station", ids[0]), Station.class, this.service3);
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Station station = (Station) result;
        if (station != null)
            this.service3.startPlayer(station);
    }
}
