/*
 * Subclasses the support ViewPager under the same simple name and keeps only the constructor that
 * layout inflation calls with attributes.
 */
package com.renvezo.radiobox.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The station pages' pager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
