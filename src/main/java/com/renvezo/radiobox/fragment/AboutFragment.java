/*
 * Shows one station's about page and, for users who have not purchased, a banner driven by
 * BannerAd2. The station comes either straight from newInstance or, after the fragment is
 * recreated, from the database by the id in the arguments. onCreateView builds the banner and
 * onViewCreated fills the details. The start, resume, pause and destroy-view callbacks are
 * forwarded to the banner.
 */
package com.renvezo.radiobox.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.DbContract;
import com.renvezo.radiobox.ads.BannerAd2;
import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

/**
 * The station's about page: description, genres and logo, with a banner below them unless the
 * user is ad-free.
 */
public class AboutFragment extends Fragment {
    private static final String KEY_STATION_ID = "com.renvezo.radiobox.fragment.AboutFragment.KEY_STATION_ID";

    public BannerAd2 bannerAd2;
    private Station station;

    public static AboutFragment newInstance(Station station) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_STATION_ID, station._id);
        fragment.setArguments(args);
        fragment.station = station;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        Application app = (Application) getActivity().getApplication();
        // station is null when the system recreated the fragment, because only the id in the
        // arguments survives. The row is then loaded from the database by that id.
        if (station == null)
            station = DbContract.getDatabase().load(
                    DbContract.buildUri("station", getArguments().getInt(KEY_STATION_ID)), Station.class, app);
        // The purchase check runs once per view, so a purchase made while the view exists leaves
        // its banner until the view is rebuilt. ABOUT_BANNER_ORDER is a comma-separated list of
        // banner type names.
        if (!app.isPurchased())
            bannerAd2 = new BannerAd2(getActivity(), app.getString("ABOUT_BANNER_ORDER", null).split(","),
                    (ViewGroup) view.findViewById(R.id.bannerContainer));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStation(station);
    }

    /**
     * Shows the station's details, once the view exists.
     */
    public void setStation(Station station) {
        this.station = station;
        View view = getView();
        // This runs both from onViewCreated and from outside. Before the view exists it only
        // stores the station, and onViewCreated shows it later.
        if (view == null || station == null)
            return;
        ((TextView) view.findViewById(R.id.description)).setText(station.description);
        ((TextView) view.findViewById(R.id.genres)).setText(station.getGenresText());
        ImageLoader.getInstance().displayImage(
                ((Application) getActivity().getApplication()).getStationImage(station),
                (ImageView) view.findViewById(R.id.logo));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bannerAd2 != null)
            bannerAd2.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd2 != null)
            bannerAd2.onResume();
    }

    @Override
    public void onPause() {
        // The banner is paused before the fragment's own pause, the reverse of the start and
        // resume order.
        if (bannerAd2 != null)
            bannerAd2.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (bannerAd2 != null)
            bannerAd2.onDestroy();
        // Clearing the field lets the next onCreateView build a new BannerAd2 for the new view.
        bannerAd2 = null;
        super.onDestroyView();
    }
}
