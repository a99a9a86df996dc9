/*
 * Feeds a ViewPager the pages of one station; the page list holds only ABOUT, so there is one
 * AboutFragment. FragmentPagerAdapter keeps its fragments and does not call getItem again for an
 * existing page. setStation therefore changes the station on that page in place.
 */
package com.renvezo.radiobox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvezo.radiobox.fragment.AboutFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.ViewPager;

import java.util.Collections;
import java.util.List;

/**
 * The pages of one station; an item's id is its page type's ordinal. This version has the about
 * page only.
 */
public class StationPagesAdapter extends FragmentPagerAdapter {
    public enum PageType {
        ABOUT, PLAYLIST, CHANNELS, REGIONS
    }

    /**
     * getCount and getItemId read this list, so its order decides the pages.
     */
    public final List<PageType> pageTypes = Collections.singletonList(PageType.ABOUT);
    public final ViewPager viewPager;
    private Station station;

    public StationPagesAdapter(FragmentManager fm, ViewPager viewPager, Station station, int parentId, int[] playList) {
        super(fm);
        this.viewPager = viewPager;
        this.station = station;
    }

    /**
     * Shows another station on the pages that exist.
     */
    public void setStation(Station station, int parentId) {
        this.station = station;
        // instantiateItem returns the page's existing fragment, or makes one through getItem,
        // which already sees the new station. The cast holds because getItem only makes
        // AboutFragment.
        for (int i = 0; i < getCount(); i++)
            ((AboutFragment) instantiateItem(viewPager, i)).setStation(station);
    }

    @Override
    public Fragment getItem(int position) {
        return AboutFragment.newInstance(station);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by this id, so the about page is found again by
        // ordinal 0 when the activity is recreated.
        return pageTypes.get(position).ordinal();
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }
}
