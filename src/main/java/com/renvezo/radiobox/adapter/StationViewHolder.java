/*
 * Binds one Station to a list row and reports taps on it. bind highlights the row with a colored
 * background and a bold name when the station is the application's current one, loads the logo
 * through the shared image loader and fills in the name and genres. The holder is its row's click
 * listener and passes the bound station's id to the adapter's listener.
 */
package com.renvezo.radiobox.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

final class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final StationListAdapter adapter;
    private final ImageView logoView;
    private final TextView nameView;
    private final TextView genresView;
    /**
     * The last station bound; onClick reports its id.
     */
    private Station station;


    public StationViewHolder(StationListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        view.setOnClickListener(this);
        logoView = (ImageView) view.findViewById(R.id.stationLogo);
        nameView = (TextView) view.findViewById(R.id.name);
        genresView = (TextView) view.findViewById(R.id.genres);
    }

    public void bind(Station station) {
        this.station = station;

        // Both branches set the background and the typeface, because a recycled holder otherwise
        // keeps the style of the station it showed before.
        if (this.station._id == adapter.application.getStationId()) {
            itemView.setBackgroundResource(R.color.currentStationItemBg);
            nameView.setTypeface(null, Typeface.BOLD);
        } else {
            itemView.setBackgroundResource(android.R.color.transparent);
            nameView.setTypeface(null, Typeface.NORMAL);
        }

        // The logo is requested on every bind, so a recycled row's image view is pointed at the
        // new station's logo URL.
        ImageLoader.getInstance().displayImage(adapter.application.getLogoUrl(this.station), logoView);
        nameView.setText(this.station.name);
        genresView.setText(this.station.getGenresText());
    }

    @Override
    public void onClick(View v) {
        Log.v("StationListAdapter", "Click #" + station._id + ": " + station.name);
        adapter.clickListener.onStationClick(station._id);
    }
}
