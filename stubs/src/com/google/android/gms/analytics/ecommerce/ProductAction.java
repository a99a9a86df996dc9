// Stand-in for Google Analytics' ecommerce ProductAction (a(...) as the app calls it): the action
// and its list a hit reports.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    private final String action;
    private String list;

    public ProductAction(String action) {
        this.action = action;
    }

    /** The product action list. */
    public ProductAction a(String list) {
        this.list = list;
        return this;
    }

    @Override
    public String toString() {
        return action + "/" + list;
    }
}
