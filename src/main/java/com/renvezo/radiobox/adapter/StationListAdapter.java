/*
 * Shows station rows from a cursor. Each row inflates station_list_item into a StationViewHolder,
 * and binding reads the cursor at that position into a Station through DbContract.readRow. The
 * application object and the click listener are kept for the view holders, which use them to mark
 * the current station and to report taps.
 */
package com.renvezo.radiobox.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.DbContract;
import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

public class StationListAdapter extends CursorRecyclerAdapter {
    final Application application;
    final OnStationClickListener clickListener;

    public StationListAdapter(Context context, OnStationClickListener clickListener) {
        super(context);
        // The application context must be com.renvezo.radiobox.Application, or this cast throws
        // ClassCastException.
        this.application = (Application) context.getApplicationContext();
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.station_list_item, parent, false);
        return new StationViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItem is virtual, so in StationListAdapterWithAds the list position is first shifted
        // past ad rows to reach the cursor row.
        Cursor cursor = (Cursor) getItem(position);
        Station station = DbContract.readRow(Station.class, cursor);
        // The cast holds because onCreateViewHolder here creates only StationViewHolder.
        StationViewHolder stationHolder = (StationViewHolder) holder;
        stationHolder.bind(station);
    }
}
