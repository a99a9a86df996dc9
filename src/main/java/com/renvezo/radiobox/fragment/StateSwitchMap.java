/*
 * Builds, once when the class loads, a table indexed by page state minus one that gives the case
 * number StationListPageFragment's switch statements branch on.
 */
package com.renvezo.radiobox.fragment;

// Maps each page state to a fixed case number used by switch statements
final class StateSwitchMap {
    static final int[] stateMap = new int[PageState.values().length];

    static {
        // Each entry sits in its own try block, so a state field missing at run time leaves that
        // slot at zero.
        try {
            stateMap[PageState.SHOW_LIST - 1] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            stateMap[PageState.NO_RESULTS - 1] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            stateMap[PageState.LOADING - 1] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            stateMap[PageState.CHOOSE_COUNTRY - 1] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            stateMap[PageState.LOAD_ERROR - 1] = 5;
        } catch (NoSuchFieldError ex) {
        }

    }
}
