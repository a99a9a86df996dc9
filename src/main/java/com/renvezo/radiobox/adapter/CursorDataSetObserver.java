/*
 * Mirrors the cursor's data-set events into the adapter: a change marks its data valid, an
 * invalidation marks it invalid, and both redraw the whole list.
 */
package com.renvezo.radiobox.adapter;

import android.database.DataSetObserver;

final class CursorDataSetObserver extends DataSetObserver {
    final CursorRecyclerAdapter adapter;

    CursorDataSetObserver(CursorRecyclerAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        // With dataValid false, getCount returns 0, so the list shows empty until the next change.
        adapter.dataValid = false;
        adapter.notifyDataSetChanged();
    }
}
