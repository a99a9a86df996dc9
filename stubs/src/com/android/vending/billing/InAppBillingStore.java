// Stand-in for the Play Store's in-app billing service: it sells the products of its catalog,
// answers every purchase as unpaid, and owns nothing unless a test's own call sets a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    /** The payment was not made. */
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Map<String, String[]> catalog = new HashMap<>();
    private static final List<String> owned = new ArrayList<>();

    static {
        // sku -> title, description, price, price in micros, currency
        catalog.put("com.yen.radio.inapp.noads",
                new String[]{"Remove ads (Radio Box)", "Listen without ads.", "$1.99", "1990000", "USD"});
    }

    private InAppBillingStore() {
    }

    /** The product's details, or null when the store does not sell it. */
    public static Bundle getSkuDetails(String sku) {
        String[] product = catalog.get(sku);
        if (product == null)
            return null;
        Bundle details = new Bundle();
        details.putString("productId", sku);
        details.putString("title", product[0]);
        details.putString("description", product[1]);
        details.putString("price", product[2]);
        details.putLong("price_amount_micros", Long.parseLong(product[3]));
        details.putString("price_currency_code", product[4]);
        return details;
    }

    /** The skus this user owns. */
    public static List<String> getPurchases() {
        return new ArrayList<>(owned);
    }

    /** Buys the product: unpaid, so it fails, unless it is unknown or already owned. */
    public static int purchase(String sku) {
        if (!catalog.containsKey(sku))
            return RESULT_ITEM_UNAVAILABLE;
        return owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ERROR;
    }

    /** For tests only: the user owns the product. */
    public static void setPurchased(String sku, boolean value) {
        owned.remove(sku);
        if (value)
            owned.add(sku);
    }
}
