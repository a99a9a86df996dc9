/*
 * Updates MainActivity when Application broadcasts state. An init broadcast clears the pager and,
 * for state 0, runs the activity's query again. A state broadcast refreshes the action bar title
 * and subtitle, the pages and the floating button. Nothing happens until the activity's pager
 * adapter exists.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class StateBroadcastReceiver extends BroadcastReceiver {
    final MainActivity activity;

    StateBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.v("MainActivity", "broadcastSentReceiver.onReceive: " + intent.getAction());
        // getExtras() must be non-null, so each broadcast handled here needs extras.
        Log.v("MainActivity", intent.getExtras().toString());
        if (activity.pagerAdapter != null) {

            switch (intent.getAction()) {
                case "com.renvezo.radiobox.Application.ACTION_INIT_STATE":
                    activity.pagerAdapter.clearPages();
                    final int stateId = intent.getIntExtra(Application.KEY_STATE, 0);
                    // Other state ids leave the pager cleared with no new query.
                    if (stateId == 0)
                        activity.pagerAdapter.setQuery(activity.query, true);
                    break;

                case "com.renvezo.radiobox.Application.ACTION_STATE":
                    if (activity.actionBar != null) {
                        activity.actionBar.setTitle(activity.app.getStationName());
                        activity.actionBar.setSubtitle(activity.app.getStateText(activity.app.getStationId()));
                    }
                    activity.pagerAdapter.refreshPages();
                    activity.updateFab();
                    break;
            }
        }
    }
}
