/*
 * Shows the single no-ads product named in the app settings and lets the user buy it. onCreate
 * reads the SKU, derives its type and starts billing setup. onSetupFinished then queries the
 * inventory for that SKU, and onInventoryFinished stores the returned SkuDetails and redraws. A
 * button click launches the purchase flow, whose result comes back through onActivityResult into
 * BillingHelper and then onPurchaseFinished. Every screen change goes through showState, and both
 * the click and a finished purchase report the sale to Firebase Analytics and the Google Analytics
 * tracker.
 */
package com.renvezo.radiobox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.billing.BillingClient;
import com.renvezo.radiobox.billing.BillingException;
import com.renvezo.radiobox.billing.BillingHelper;
import com.renvezo.radiobox.billing.Inventory;
import com.renvezo.radiobox.billing.Purchase;
import com.renvezo.radiobox.billing.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yen.radio.R;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener, BillingClient.PurchaseListener, BillingClient.SetupListener, BillingClient.InventoryListener {
    private Application app;
    private ProgressBar progress;
    private LinearLayout container;
    private TextView title;
    private TextView description;
    private TextView message;
    private FrameLayout buttonContainer;
    private Button button;

    /**
     * Created in onCreate before any early return, so the lifecycle methods below can always use
     * it, even when the SKU is unusable.
     */
    private BillingHelper billing;
    private String sku;
    private String skuType;
    /**
     * Details from the last successful inventory query that contained the SKU; null until then,
     * and every price and title shown or reported is taken from it.
     */
    private SkuDetails skuDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        ActionBar actionbar = getDelegate().getSupportActionBar();
        if (actionbar != null) {
            actionbar.setElevation(0);
        }

        progress = (ProgressBar) findViewById(R.id.progress);
        container = (LinearLayout) findViewById(R.id.container);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        message = (TextView) findViewById(R.id.message);
        buttonContainer = (FrameLayout) findViewById(R.id.buttonContainer);
        button= (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        app = (Application) getApplication();
        billing = new BillingHelper(this, this);

        // The type comes from a marker inside the SKU: for example "a.inapp.noads" gives "inapp"
        // and "a.subs.noads" gives "subs". A missing or empty SKU, or one with neither marker,
        // shows the fatal message, and billing setup never starts.
        sku = app.getString("PRODUCT_NOAD_SKU", null);
        if (sku != null && sku.contains(".inapp.")) skuType = "inapp";
        else if (sku != null && sku.contains(".subs.")) skuType = "subs";
        if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(skuType)) {
            showState(R.string.purchaseFatal);
            return;
        }

        billing.startSetup(this);
    }

    @Override
    public void onDestroy() {
        Log.v("PurchaseActivity", "onDestroy");
        billing.dispose();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.v("PurchaseActivity", "onResume");
        super.onResume();
        // Queries the inventory again each time the screen comes back, and listens for the
        // helper's broadcasts only while resumed; onPause unregisters the same receiver, so the
        // two calls must stay paired.
        billing.queryInventory(null);
        billing.activity.registerReceiver(billing.receiver, billing.filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        billing.activity.unregisterReceiver(billing.receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("PurchaseActivity", "onActivityResult");
        // The helper sees the result first; only a result it does not claim goes to the default
        // handling.
        if (billing.handleActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Hides the product panel behind the spinner while the purchase flow runs;
        // onPurchaseFinished restores it through showState.
        progress.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        billing.launchPurchaseFlow(sku, skuType, this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkout");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
        if (skuDetails != null) {
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, skuDetails.currency);
            // Prices are held in micros, millionths of a currency unit, so 990000 is reported as
            // 0.99.
            double price = skuDetails.priceMicros;
            bundle.putString(FirebaseAnalytics.Param.PRICE, String.valueOf(price / 1000000d));
        }
        app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

        if (skuDetails != null) {
            String productId = skuDetails.sku;
            String localizedPrice = skuDetails.price;
            int priceMicros = skuDetails.priceMicros;
            double price = skuDetails.priceMicros;
            String currency = skuDetails.currency;
            String title = skuDetails.title;
            Log.v("PurchaseActivity", "onClick: " + productId + "; " + localizedPrice + "; " + priceMicros + "; " + (price / 1000000d) + "; " + currency);

            Product productAction =
                    new Product()
                            .setId(productId)
                            .setName(title)
                            .setPrice(priceMicros / 1000000d);
            ProductAction action =
                    new ProductAction("checkout")
                            .a("purchase");
            Tracker tracker = app.getTracker();
            // Values set on the tracker stay on it for later hits, which is why
            // onInventoryFinished and onPurchaseFinished set the screen and currency again before
            // sending.
            tracker.set("&cd", "purchase");
            tracker.set("&cu", currency);
            tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(productAction).setProductAction(action).build());
        }
    }

    @Override // BillingClient.SetupListener
    public final void onSetupFinished(BillingException e) {
        Log.v("PurchaseActivity", "onIabSetupFinished");

        // A failed setup ends here with the fatal message; the inventory is queried only after a
        // successful setup.
        if (!e.isSuccess()) {
            showState(R.string.purchaseFatal);
            return;
        }

        billing.queryInventory(sku);
    }

    @Override // BillingClient.InventoryListener
    public final void onInventoryFinished(BillingException e, Inventory result) {
        Log.v("PurchaseActivity", "onQueryInventoryFinished");
        progress.setVisibility(View.GONE);

        if (!e.isSuccess()) {
            showState(R.string.purchaseFatal);
            return;
        }

        // This local shadows the field. The field is overwritten only when details were found, so
        // a result that lacks the SKU keeps the previous details on screen.
        SkuDetails skuDetails = result.skuMap.get(sku);
        Log.v("PurchaseActivity", "skuDetails: " + skuDetails);

        if (skuDetails != null) {
            // The impression hit is sent only on the first details received, and never to a user
            // who already owns the product.
            if (this.skuDetails == null && !app.isPurchased()) {
                Product impression =
                        new Product()
                                .setId(skuDetails.sku)
                                .setName(skuDetails.title)
                                .setPrice(skuDetails.priceMicros / 1000000d);
                Tracker tracker = app.getTracker();
                tracker.set("&cd", "purchase");
                tracker.set("&cu", skuDetails.currency);
                tracker.send(new HitBuilders.ScreenViewBuilder().addImpression(impression, "purchase").build());
            }
            this.skuDetails = skuDetails;
        }

        // Zero means no message, so the buy button shows unless showState finds the product
        // already purchased.
        showState(0);
    }

    @Override // BillingClient.PurchaseListener
    public final void onPurchaseFinished(BillingException e, Purchase purchase) {
        // showState hides the button whenever a message is set, so it is made visible again here
        // to allow another attempt.
        if (!e.isSuccess()) {
            showState(R.string.purchaseError);
            button.setVisibility(View.VISIBLE);
            return;
        }
        showState(R.string.purchaseDone);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "purchase");
        // The item id comes from the purchase itself, while currency and price still depend on the
        // stored details.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, purchase.sku);
        if (skuDetails != null) {
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, skuDetails.currency);
            double price = skuDetails.priceMicros;
            bundle.putString(FirebaseAnalytics.Param.PRICE, String.valueOf(price / 1000000d));
        }
        app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

        if (skuDetails != null) {
            Product productAction =
                    new Product()
                            .setId(skuDetails.sku)
                            .setName(skuDetails.title)
                            .setPrice(skuDetails.priceMicros / 1000000d);
            ProductAction action =
                    new ProductAction("purchase")
                            .a("purchase");
            Tracker tracker = app.getTracker();
            tracker.set("&cd", "purchase");
            tracker.set("&cu", skuDetails.currency);
            tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(productAction).setProductAction(action).build());
        }
    }

    /**
     * Ends any loading state and shows the product panel. A non-zero message id puts that message
     * in place of the buy button, and zero shows the button. Owning the product always replaces
     * the given id with the already-purchased message.
     */
    private void showState(int messageResId) {
        progress.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        if (skuDetails != null) {
            String title = skuDetails.title;
            // strip the trailing "(...)" part of the product title
            if (!TextUtils.isEmpty(title) && title.endsWith(")")) {
                int p = title.lastIndexOf("(");
                if (p != -1) title = title.substring(0, p).trim();
            }
            this.title.setText(title);
            description.setText(skuDetails.description);
            button.setText(getString(R.string.purchasePrice, skuDetails.price));
        }
        else {
            // Here title is the field view again, because the local string exists only in the
            // branch above.
            title.setText("");
            description.setText("");
        }
        if (app.isPurchased()) messageResId = R.string.purchaseAlready;
        if (messageResId != 0) {
            message.setText(messageResId);
            message.setVisibility(View.VISIBLE);
            // The message takes the button's place: the button goes INVISIBLE, so it keeps its
            // space in the layout, and its container gets a fixed background.
            buttonContainer.setBackgroundColor(Color.parseColor("#244b7a"));
            button.setVisibility(View.INVISIBLE);
        }
        else button.setVisibility(View.VISIBLE);
    }
}
