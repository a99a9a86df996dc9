/*
 * Copies a product's fields out of the store's details Bundle once, into final fields.
 */
package com.renvezo.radiobox.billing;

import android.os.Bundle;

/**
 * A product as the store describes it; priceMicros is the price in millionths of the currency.
 */
public class SkuDetails {
    public final String sku;
    public final String title;
    public final String description;
    public final String price;
    public final int priceMicros;
    public final String currency;

    SkuDetails(Bundle details) {
        sku = details.getString("productId");
        title = details.getString("title");
        description = details.getString("description");
        price = details.getString("price");
        // The Bundle holds a long; for example, 990000 micros is 0.99 of the currency.
        priceMicros = (int) details.getLong("price_amount_micros");
        currency = details.getString("price_currency_code");
    }
}
