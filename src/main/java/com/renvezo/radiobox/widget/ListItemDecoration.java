/*
 * Reads the theme's listDivider drawable once, when the decoration is built. On each draw it
 * paints that drawable across the list's padded width, directly under the bottom edge of every
 * child currently attached.
 */
package com.renvezo.radiobox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every row of a vertical list.
 */
public final class ListItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public ListItemDecoration(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        // The drawable is taken out before recycle() hands the styled attributes back for reuse.
        attributes.recycle();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A theme with no listDivider leaves the drawable null, and then nothing is drawn.
        if (divider == null)
            return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The divider begins at the child's bottom and extends down by its intrinsic height,
            // so it sits in the gap below the row rather than over it.
            int top = child.getBottom();
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
