/*
 * Keyed by sku; a query that found no details leaves the map empty.
 */
package com.renvezo.radiobox.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The details of the products asked for, by sku.
 */
public class Inventory {
    public final Map<String, SkuDetails> skuMap = new HashMap<>();
}
