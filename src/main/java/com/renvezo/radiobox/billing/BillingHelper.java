/*
 * Serves one screen's billing through the static InAppBillingStore calls, answering each request
 * synchronously through its listener. startSetup only marks the helper ready and reports success;
 * queryInventory needs that mark, and dispose clears it. Each inventory query also updates the
 * application's purchased flag. The receiver reruns the query whenever the store broadcasts a
 * change.
 */
package com.renvezo.radiobox.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingStore;
import com.renvezo.radiobox.Application;

/**
 * Talks to the store for one screen: setup, the inventory (which also tells the application
 * whether anything is purchased) and the purchase flow.
 */
public class BillingHelper {
    public final Activity activity;
    /** Registered by the screen while it is resumed: the store's purchases changed. */
    public final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
    /**
     * Passes null, so a broadcast refreshes only the purchases and the purchased flag, without
     * product details.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryInventory(null);
        }
    };
    private final BillingClient.InventoryListener inventoryListener;
    private boolean setUp;

    public BillingHelper(Activity activity, BillingClient.InventoryListener inventoryListener) {
        this.activity = activity;
        this.inventoryListener = inventoryListener;
    }

    public void startSetup(BillingClient.SetupListener listener) {
        setUp = true;
        listener.onSetupFinished(new BillingException(InAppBillingStore.RESULT_OK));
    }

    public void dispose() {
        setUp = false;
    }

    /**
     * The details of the sku (none for null) and the purchases; fails before setup.
     */
    public void queryInventory(String sku) {
        if (!setUp) {
            // Calls back with a null inventory, so listeners must check the exception before using
            // the inventory.
            inventoryListener.onInventoryFinished(new BillingException(InAppBillingStore.RESULT_ERROR), null);
            return;
        }
        Inventory inventory = new Inventory();
        // If the store has no details for the sku, the map stays empty and the query still
        // succeeds.
        Bundle details = sku != null ? InAppBillingStore.getSkuDetails(sku) : null;
        if (details != null)
            inventory.skuMap.put(sku, new SkuDetails(details));
        ((Application) activity.getApplication()).setPurchased(!InAppBillingStore.getPurchases().isEmpty());
        // The purchased flag was set just before this call, so the listener sees it already
        // updated. A purchase of any sku counts.
        inventoryListener.onInventoryFinished(new BillingException(InAppBillingStore.RESULT_OK), inventory);
    }

    public void launchPurchaseFlow(String sku, String skuType, BillingClient.PurchaseListener listener) {
        int response = InAppBillingStore.purchase(sku);
        // A Purchase is built only on RESULT_OK; any other code reaches the listener with null.
        listener.onPurchaseFinished(new BillingException(response),
                response == InAppBillingStore.RESULT_OK ? new Purchase(sku) : null);
    }

    /**
     * The store answers purchases directly, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
