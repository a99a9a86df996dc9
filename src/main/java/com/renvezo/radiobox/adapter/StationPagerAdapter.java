/*
 * Supplies two station-list pages to a ViewPager and keeps the search query the pages are built
 * with. Page titles come from StationListPageFragment, except that a non-empty firstTabTitle
 * replaces the first one. setQuery with commit, refreshPages and clearPages each reach both pages
 * through instantiateItem, so setViewPager must be called before any of them.
 */
package com.renvezo.radiobox.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.renvezo.radiobox.fragment.StationListPageFragment;

/**
 * Fragment pages of station lists
 */
public final class StationPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private ViewPager viewPager;
    /**
     * Passed to pages that getItem creates later; existing pages receive the query only when
     * setQuery commits it.
     */
    private String query;
    private String firstTabTitle;

    public StationPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for the position, so
        // the query is fixed at creation.
        return StationListPageFragment.newInstance(position, this.query);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0 && !TextUtils.isEmpty(firstTabTitle)) {
            return firstTabTitle;
        }
        return context.getString(StationListPageFragment.getPageTitle(position));
    }

    /**
     * The country page and the starred page.
     */
    @Override
    public int getCount() {
        return 2;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setQuery(String query, boolean commit) {
        this.query = query;
        if (commit) {
            // The loop bound 2 must match getCount.
            for (int i = 0; i < 2; i++) {
                // instantiateItem returns the fragment the FragmentManager already holds for this
                // position and creates one through getItem only when none exists.
                StationListPageFragment fragment = (StationListPageFragment) instantiateItem(viewPager, i);
                fragment.setQuery(query);
            }
        }
    }

    public void setFirstTabTitle(String firstTabTitle) {
        this.firstTabTitle = firstTabTitle;
    }

    public void refreshPages() {
        for (int i = 0; i < 2; i++) {
            StationListPageFragment fragment = (StationListPageFragment) instantiateItem(viewPager, i);
            fragment.refreshList();
        }
    }

    public void clearPages() {
        for (int i = 0; i < 2; i++) {
            StationListPageFragment fragment = (StationListPageFragment) instantiateItem(viewPager, i);
            // Calls refreshStatus rather than refreshList on each page.
            fragment.refreshStatus();
        }
    }
}
