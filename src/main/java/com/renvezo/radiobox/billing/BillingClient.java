/*
 * Groups BillingHelper's callbacks. Each gets a BillingException holding the response code,
 * success included, and a result that may be null.
 */
package com.renvezo.radiobox.billing;

/**
 * What the store's answers are handed to.
 */
public interface BillingClient {
    interface SetupListener {
        void onSetupFinished(BillingException e);
    }

    interface InventoryListener {
        void onInventoryFinished(BillingException e, Inventory inventory);
    }

    interface PurchaseListener {
        void onPurchaseFinished(BillingException e, Purchase purchase);
    }
}
