package com.renvezo.radiobox;

import android.support.v4.util.Pair;

import java.util.Comparator;

/**
 * Orders Pair objects by the string in field second, case-sensitively. Any other element type throws
 * ClassCastException.
 */
final class TitleComparator implements Comparator<Object> {
    final MainActivity activity;

    TitleComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object object1, Object object2) {
        final Pair pair1 = (Pair) object1;
        final Pair pair2 = (Pair) object2;
        return ((String) pair1.second).compareTo((String) pair2.second);
    }
}
