/*
 * Shows the country page (page id 0) or starred page (1) of stations in a RecyclerView fed by a
 * CursorLoader. onViewCreated builds the adapter and starts the loader only in the list or
 * no-results states; onCreateLoader filters by page, chosen country and search words.
 * computeViewState derives a page state from the row count and the Application's init state,
 * countries and country id, and updateViews maps it through StateSwitchMap to show the list,
 * status text or progress bar. setQuery reruns the loader under the same gate; status-text taps
 * open the country menu or retry the download, and station taps open StationActivity with all
 * listed ids.
 */
package com.renvezo.radiobox.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.DbContract;
import com.renvezo.radiobox.StationActivity;
import com.renvezo.radiobox.WorkerService;
import com.renvezo.radiobox.adapter.OnStationClickListener;
import com.renvezo.radiobox.adapter.StationListAdapter;
import com.renvezo.radiobox.adapter.StationListAdapterWithAds;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.widget.ListItemDecoration;
import com.yen.radio.R;

import java.util.ArrayList;
import java.util.List;

public final class StationListPageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnStationClickListener {
    private static final String TAG = "StationListPageFragment";
    /**
     * Argument and saved-state keys; the selection, selection-args and sort-order keys are used
     * only inside the bundle onCreateLoader builds and reads back.
     */
    private static final String
            KEY_PAGE_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_PAGE_ID",
            KEY_STATE = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_STATE",
            KEY_QUERY = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_QUERY",
            KEY_SELECTION = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION",
            KEY_SELECTION_ARGS = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION_ARGS",
            KEY_SORT_ORDER = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SORT_ORDER";
    /**
     * Both arrays are indexed by page id, so only ids 0 and 1 work; the loader ids differ because
     * both pages register with the activity's single LoaderManager.
     */
    private static final int[] loaderIds = new int[] {1, 2}, pageTitles =
            new int[] {R.string.pageCountry, R.string.pageStarred};

    private Application app;

    private int pageId;
    private int loaderId;
    private RecyclerView stationList;
    private TextView noResultsView;
    private ProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;
    private StationListAdapter adapter;
    /**
     * Search text; null or empty means onCreateLoader adds no word filter.
     */
    private String query;
    private LoaderManager loaderManager;
    /**
     * Set by onPrepareOptionsMenu and used by onClick to open the country menu; null until the
     * menu has been prepared.
     */
    private Menu optionsMenu;

    //<editor-fold desc="Factory">
    public static StationListPageFragment newInstance(int pageId, String query) {
        Bundle args = new Bundle(2);
        args.putInt(KEY_PAGE_ID, pageId);
        args.putString(KEY_QUERY, query);
        StationListPageFragment fragment = new StationListPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A page id outside 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public static int getPageTitle(int pageId) {
        return pageTitles[pageId];
    }
    //</editor-fold>

    //<editor-fold desc="Fragment life cycle">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and optionsMenu gets set.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            pageId = args.getInt(KEY_PAGE_ID, 0);
            // A page id other than 0 or 1 throws here.
            loaderId = loaderIds[pageId];
            query = args.getString(KEY_QUERY);
        }
        Log.v(TAG, "onCreate #" + pageId + ": " + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_list_page, container, false);
        stationList = (RecyclerView)view.findViewById(R.id.stationListView);
        stationList.addItemDecoration(new ListItemDecoration(getContext()));

        noResultsView = (TextView)view.findViewById(R.id.noResults);
        // Taps go to onClick, which acts only in the choose-country and load-error states.
        noResultsView.setOnClickListener(this);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A saved query replaces the argument one, so a search set later through setQuery
            // survives recreation.
            query = savedInstanceState.getString(KEY_QUERY);
        }
        // Must be set before computeViewState runs below, since the state reads the Application's
        // init state and country data.
        app = (Application)getContext().getApplicationContext();
        layoutManager = new LinearLayoutManager(getContext());
        stationList.setLayoutManager(layoutManager);
        // Only the country page on API 15 or newer gets the ad-showing adapter.
        if (pageId == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            adapter = new StationListAdapterWithAds(getContext(), this);
        } else {
            adapter = new StationListAdapter(getContext(), this);
        }
        stationList.setAdapter(adapter);

        // The activity's manager rather than the fragment's, so the distinct ids in loaderIds keep
        // the two pages' loaders apart.
        loaderManager = getActivity().getSupportLoaderManager();
        // With allowChangeState true, a country page with a chosen country counts as list or no
        // results even while the download runs, so the loader starts: countries loaded, country 5,
        // init state 2 gives LOADING first, then NO_RESULTS on an empty adapter. Other states only
        // draw the status views.
        switch (StateSwitchMap.stateMap[computeViewState(true) - 1]) {
            case PageState.SHOW_LIST:
            case PageState.NO_RESULTS:
                loaderManager.initLoader(loaderId, null, this);
                break;
            default:
                updateViews();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // cursor is the result of the query built in onCreateLoader. Swapping it changes the row count, so the
        // views are recomputed afterwards.
        Log.v(TAG, "onLoadFinished #" + pageId);
        adapter.swapCursor(cursor);
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the scroll position; onViewStateRestored hands it to the new layout manager
        // created in onViewCreated.
        outState.putParcelable(KEY_STATE, layoutManager.onSaveInstanceState());
        outState.putString(KEY_QUERY, query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable layoutState = savedInstanceState.getParcelable(KEY_STATE);
            // Runs after onViewCreated, so layoutManager already exists here.
            layoutManager.onRestoreInstanceState(layoutState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold desc="Actions">
    @Override
    public void onStationClick(int stationId) {
        Log.v(TAG, "onItem #" + stationId);
        Cursor cursor = adapter.getCursor();
        // The adapter shares this cursor, so its position is saved here and restored after the
        // walk to leave row binding undisturbed.
        int position = cursor.getPosition();
        // Playlist of the first column of every row, in list order; an empty cursor skips the loop
        // and leaves an empty array.
        int[] playList = new int[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                playList[i++] = cursor.getInt(0);
            } while (cursor.moveToNext());
            cursor.moveToPosition(position);
        }

        Intent intent = new Intent(getContext(), StationActivity.class);
        intent.putExtra(StationActivity.KEY_STATION_ID, stationId);
        intent.putExtra(StationActivity.KEY_AUTO_START, false);
        intent.putExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", true);
        intent.putExtra(StationActivity.KEY_PLAY_LIST, playList);
        startActivity(intent);
    }
    //</editor-fold>

    //<editor-fold desc="LoaderCallbacks">
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        final int countryId = app.getCountryId();
        // Starts with the always-true "1 = 1" so every filter can be appended with a leading AND.
        StringBuilder selection = new StringBuilder("1 = 1");
        String[] selectionArgs = null;
        // Page 1 keeps starred rows; page 0 filters by country only once one is chosen, with the
        // int id written straight into the SQL.
        if (pageId == 1) {
            selection.append(" AND starred != 0");
        } else if (pageId == 0 && countryId > 0) {
            selection.append(" AND countryId = " + countryId);
        }
        // Each space-separated lowercase word adds a LIKE ? that must also match. Example: page 0,
        // country 7, query "Jazz FM" gives "1 = 1 AND countryId = 7 AND searchText LIKE ? AND
        // searchText LIKE ?" with args "%jazz%" and "%fm%". A double space yields an empty word
        // whose "%%" matches every row.
        if (!TextUtils.isEmpty(query)) {
            String[] words = query.toLowerCase().split(" ");
            List<String> selectionList = new ArrayList<>(words.length);
            for (String word : words) {
                selection.append(" AND searchText LIKE ?");
                selectionList.add("%" + word + "%");
            }
            selectionArgs = selectionList.toArray(new String[selectionList.size()]);
        }
        // The parts pass through this bundle and are read straight back for the CursorLoader; rows
        // sort by listeners, then rank, highest first, then ascending _id.
        Bundle args = new Bundle(3);
        args.putString(KEY_SELECTION, selection.toString());
        args.putStringArray(KEY_SELECTION_ARGS, selectionArgs);
        args.putString(KEY_SORT_ORDER, "listeners DESC, rank DESC, _id");
        // Columns are those DbContract gives for the Station model.
        return new CursorLoader(getContext(), DbContract.buildUri("station"),
                DbContract.getColumns(Station.class),
                args.getString(KEY_SELECTION),
                args.getStringArray(KEY_SELECTION_ARGS),
                args.getString(KEY_SORT_ORDER));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is releasing and redraws the status views for the now empty
        // adapter.
        adapter.swapCursor(null);
        updateViews();
    }
    //</editor-fold>

    //<editor-fold desc="Options menu">
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;
    }
    //</editor-fold>

    //<editor-fold desc="Interactions">
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noResults:
                // With false, a chosen country does not turn LOADING or LOAD_ERROR into list or no
                // results, so a load error with a country chosen still reaches the retry branch.
                int state = computeViewState(false);
                if (state == PageState.CHOOSE_COUNTRY) {
                    // Opens the country menu item as if it had been picked; needs optionsMenu to
                    // have been prepared.
                    optionsMenu.performIdentifierAction(R.id.countryMenu, 0);
                } else if (state == PageState.LOAD_ERROR) {
                    // Retries the download: just the chosen country's list when one is set,
                    // otherwise the full load.
                    if (app.getCountryId() > 0)
                        WorkerService.startUpdateList(getContext(), app.getCountryId());
                    else WorkerService.startLoadFull(getContext());
                }
                break;
        }
    }

    public void setQuery(String query) {
        this.query = query;
        // Before onViewCreated there is no manager; the query is only stored, and onCreateLoader
        // picks it up when the loader first starts.
        if (loaderManager != null) {
            // Same state gate as onViewCreated: states 1 and 2 query, with getLoader telling an
            // existing loader for this id from none. Other states destroy the loader.
            switch (StateSwitchMap.stateMap[computeViewState(true) - 1]) {
                case PageState.SHOW_LIST:
                case PageState.NO_RESULTS:
                    if (loaderManager.getLoader(loaderId) != null)
                        loaderManager.restartLoader(loaderId, null, this);
                    else loaderManager.initLoader(loaderId, null, this);
                    break;
                default:
                    loaderManager.destroyLoader(loaderId);
            }
        }
    }

    public void refreshList() {
        // Rebinds rows without querying again; does nothing before the view is created.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void refreshStatus() {
        // The adapter check skips work before onViewCreated has built the views. Once the
        // Application reports ready, the activity's menu is rebuilt, which calls
        // onPrepareOptionsMenu again.
        if (adapter != null) {
            updateViews();
            if (app.getInitState() == Application.INIT_STATE_READY) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private int computeViewState(boolean allowChangeState) {
        // Page 1 is list or no results by row count. Page 0 with rows is the list; without rows,
        // init state 2 means loading, 1 means load error, else no results. Once the country list
        // exists, no chosen country (id 0 or less) forces CHOOSE_COUNTRY even over rows, and with
        // allowChangeState a chosen one reduces the state to list or no results. Any other page id
        // is a load error. Example: page 0, no rows, init state 1, countries loaded, country 3
        // gives LOAD_ERROR with false and NO_RESULTS with true.
        int state;
        if (pageId == 1) {
            state = adapter.getCount() > 0 ? PageState.SHOW_LIST : PageState.NO_RESULTS;
        } else if (pageId == 0) {
            state = adapter.getCount() > 0 ? PageState.SHOW_LIST : app.getInitState() == 2 ?
                    PageState.LOADING : app.getInitState() == 1 ?
                    PageState.LOAD_ERROR : PageState.NO_RESULTS;
            if (app.getCountries() != null) {
                if (app.getCountryId() <= 0) {
                    state = PageState.CHOOSE_COUNTRY;
                } else if (allowChangeState) {
                    state = adapter.getCount() > 0 ? PageState.SHOW_LIST : PageState.NO_RESULTS;
                }
            }
        } else {
            state = PageState.LOAD_ERROR;
        }
        return state;
    }

    private void updateViews() {
        // Uses computeViewState(false) so loading and error stay visible. Each case sets the
        // visibility of the list, status text and progress bar; the status states also set the
        // text and its bottom drawable. A map entry of 0 matches no case and leaves the views as
        // they were.
        switch (StateSwitchMap.stateMap[computeViewState(false) - 1]) {
            case PageState.CHOOSE_COUNTRY:
                stationList.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(R.string.chooseCountry);
                noResultsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.b_globe_gray);
                progressBar.setVisibility(View.GONE);
                break;
            case PageState.SHOW_LIST:
                stationList.setVisibility(View.VISIBLE);
                noResultsView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case PageState.NO_RESULTS:
                stationList.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(R.string.noResults);
                noResultsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_logo_grey_x3);
                progressBar.setVisibility(View.GONE);
                break;
            case PageState.LOADING:
                stationList.setVisibility(View.GONE);
                noResultsView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case PageState.LOAD_ERROR:
                stationList.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(R.string.errorListLoading);
                noResultsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.b_sync_gray);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }
    //</editor-fold>
}
