/*
 * Forwards content changes of the adapter's cursor, including changes this process caused, to
 * onContentChanged.
 */
package com.renvezo.radiobox.adapter;

import android.database.ContentObserver;
import android.os.Handler;

final class CursorContentObserver extends ContentObserver {
    final CursorRecyclerAdapter adapter;

    public CursorContentObserver(CursorRecyclerAdapter adapter) {
        // new Handler() binds to the constructing thread's Looper, so that thread must have one.
        super(new Handler());
        this.adapter = adapter;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfNotification) {
        adapter.onContentChanged();
    }
}
