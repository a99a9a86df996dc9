/*
 * Holds the int codes of a station list page's states. values returns them in order, 1 to 5, as a
 * new array on each call.
 */
package com.renvezo.radiobox.fragment;

/**
 * The states of a station list page, 1-based as StateSwitchMap indexes them.
 */
final class PageState {
    static final int SHOW_LIST = 1;
    static final int NO_RESULTS = 2;
    static final int LOADING = 3;
    static final int CHOOSE_COUNTRY = 4;
    static final int LOAD_ERROR = 5;

    private PageState() {
    }

    static int[] values() {
        return new int[]{SHOW_LIST, NO_RESULTS, LOADING, CHOOSE_COUNTRY, LOAD_ERROR};
    }
}
