/*
 * Backs a RecyclerView with a Cursor while also implementing the older ListView Adapter interface.
 * swapCursor is the only method here that sets the cursor: it moves the two observers from the old
 * cursor to the new one, reads the _id column index and closes the old cursor. The dataValid flag,
 * written by swapCursor, the data-set observer and onContentChanged, gates reading, so while it is
 * false or the cursor is null, counts are 0, items are null and ids are 0. Subclasses supply the
 * view holders and the binding.
 */
package com.renvezo.radiobox.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter implements Adapter {
    protected Context context;

    /**
     * Starts false, and while it stays false, content changes have no effect.
     */
    protected boolean autoRequery;
    protected Cursor cursor;
    /**
     * Index of the _id column in the current cursor, or -1 when there is none; getItemId reads it.
     */
    protected int idColumnIndex;
    protected boolean dataValid;
    protected CursorContentObserver contentObserver;
    protected DataSetObserver dataSetObserver;

    public CursorRecyclerAdapter(Context context) {
        this.context = context;
        this.autoRequery = false;
        this.cursor = null;
        this.dataValid = false;
        this.idColumnIndex = -1;
        this.contentObserver = new CursorContentObserver(this);
        this.dataSetObserver = new CursorDataSetObserver(this);
    }

    public final Cursor getCursor() {
        return cursor;
    }

    public int getCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    /**
     * not used for RecyclerView
     *
     * @return the Cursor moved to the position, or null if the data is invalid
     * @see #getCursor()
     */
    @Override
    public Object getItem(int position) {
        if (dataValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // A failed move, such as a position past the end, gives id 0, the same as invalid data.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumnIndex);
        } else {
            return 0;
        }
    }

    /**
     * not supported by RecyclerView.Adapter
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Only logs and registers nothing, so callers of the ListView API get no change callbacks.
        Log.e("CursorRecyclerViewAdapt", "DataSetObserver is not supported by RecyclerView.Adapter");
    }

    /**
     * not supported by RecyclerView.Adapter
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        Log.e("CursorRecyclerViewAdapt", "DataSetObserver is not supported by RecyclerView.Adapter");
    }

    /**
     * not used for RecyclerView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (dataValid) {
            if (cursor.moveToPosition(position)) {
                // A new holder is created and bound for each call; a non-null convertView is
                // rejected rather than rebound.
                if (convertView == null) {
                    RecyclerView.ViewHolder holder = onCreateViewHolder(parent, getItemViewType(position));
                    onBindViewHolder(holder, position);
                    return holder.itemView;
                } else {
                    throw new IllegalStateException("getView(): reuse view is not supported by RecyclerView.Adapter");
                }
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        } else {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public final void swapCursor(Cursor newCursor) {
        Cursor oldCursor;
        // Swapping in the same cursor does nothing and closes nothing.
        if (newCursor == cursor) {
            oldCursor = null;
        } else {
            oldCursor = cursor;
            // The count is taken before the cursor changes, so the removal notice below covers the
            // rows that were shown.
            int oldCount = getCount();

            if (oldCursor != null) {
                if (contentObserver != null) {
                    oldCursor.unregisterContentObserver(contentObserver);
                }
                if (dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(dataSetObserver);
                }
            }

            cursor = newCursor;
            if (newCursor != null) {
                if (contentObserver != null) {
                    newCursor.registerContentObserver(contentObserver);
                }
                if (dataSetObserver != null) {
                    newCursor.registerDataSetObserver(dataSetObserver);
                }
                // Throws IllegalArgumentException when the new cursor has no _id column.
                idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                // notify the observers about the new cursor
                notifyDataSetChanged();
            } else {
                idColumnIndex = -1;
                dataValid = false;
                // notify the observers about the lack of a data set
                notifyItemRangeRemoved(0, oldCount);
            }
        }
        // The replaced cursor is closed here, so callers must not close or reuse it after passing
        // in a new one.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    protected final void onContentChanged() {
        if (autoRequery && cursor != null && !cursor.isClosed()) {
            // A requery that returns false sets dataValid false, so getCount drops to 0.
            dataValid = cursor.requery();
        }
    }
}
