/*
 * Puts a fixed whole-country row in front of a cursor's rows by shifting every position by one
 * before handing it to ResourceCursorAdapter. Subclasses bind the cursor rows. Position 0 has no
 * item, has id 0, and gets a view built here.
 */
package com.renvezo.radiobox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.yen.radio.R;

/**
 * A cursor list whose first row is the whole-country choice; row n + 1 is cursor row n.
 */
public abstract class BaseCursorAdapter extends ResourceCursorAdapter {
    public BaseCursorAdapter(Context context, int layout) {
        // Starts with no cursor and no auto-requery.
        super(context, layout, null, false);
    }

    @Override
    public int getCount() {
        // With no cursor, super gives 0, so the list still shows the whole-country row; 5 cursor
        // rows give a count of 6.
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position > 0 ? super.getItem(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position > 0 ? super.getItemId(position - 1) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 3 shows cursor row 2.
        return position > 0 ? super.getView(position - 1, convertView, parent) : getView(convertView, parent);
    }

    /**
     * The whole-country row.
     */
    public View getView(View convertView, ViewGroup parent) {
        // newView inflates the row layout, which must contain android.R.id.text1.
        View view = convertView != null ? convertView : newView(parent.getContext(), null, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(R.string.wholeCountry);
        // A recycled cursor row may carry an icon, so the drawables are cleared.
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        return view;
    }
}
