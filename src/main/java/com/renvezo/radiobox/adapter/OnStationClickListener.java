/*
 * Callback that receives the id of a station the user taps in the list.
 */
package com.renvezo.radiobox.adapter;

public interface OnStationClickListener {
    void onStationClick(int id);
}
