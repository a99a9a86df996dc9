package com.renvezo.radiobox;

import android.support.v4.g.n;

import java.util.Comparator;

/**
 * Orders n pairs by the string in field b, case-sensitively. Any other element type throws
 * ClassCastException.
 */
final class TitleComparator implements Comparator<Object> {
    final MainActivity activity;

    TitleComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object object1, Object object2) {
        final n pair1 = (n) object1;
        final n pair2 = (n) object2;
        return ((String) pair1.b).compareTo((String) pair2.b);
    }
}
