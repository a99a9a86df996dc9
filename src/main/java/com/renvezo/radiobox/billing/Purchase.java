/*
 * Records the sku of a purchase the store answered with RESULT_OK.
 */
package com.renvezo.radiobox.billing;

public class Purchase {
    public final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
