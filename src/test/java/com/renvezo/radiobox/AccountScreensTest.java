package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;
import com.renvezo.radiobox.ads.InterstitialActivity;
import com.yen.radio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends LoadedAppTest {
    /**
     * The no-ads product id; tests write it back as the configured SKU and mark it bought in the
     * billing store stub.
     */
    private static final String SKU = "com.yen.radio.inapp.noads";

    /**
     * The purchased flag and the gms failing switch are static, so they are reset after every
     * test. The fb switch is reset inside the test that sets it.
     */
    @After
    public void tearDown() {
        InAppBillingStore.setPurchased(SKU, false);
        com.google.android.gms.ads.AdNetwork.failing = false;
    }

    /**
     * Overrides one app config value by writing it under the KEY_CONFIG prefix. apply() updates
     * the in-memory preferences at once, so a screen built on the next line already sees the
     * value.
     */
    private void config(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Application.KEY_CONFIG + key, value).apply();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh pairing screen, types the code and taps pair. It then runs the harness so the
     * pairing request and its reply are handled before the screen is returned.
     */
    private PairActivity pairWith(String code) {
        PairActivity activity = Robolectric.buildActivity(PairActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.pair).performClick();
        harness.run();
        return activity;
    }

    @Test
    public void pairLinkIsUnderlinedAndOpensThePairingPage() {
        PairActivity activity = Robolectric.buildActivity(PairActivity.class).setup().get();
        Spanned link = (Spanned) ((TextView) activity.findViewById(R.id.link)).getText();
        // The underline must start exactly where the pairing host appears in the link text, not at
        // the start of the sentence.
        int start = link.toString().indexOf("api.service.example/pair");
        assertEquals(start, link.getSpanStart(link.getSpans(0, link.length(), UnderlineSpan.class)[0]));

        // the device has a browser
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.service.example/pair"));
        // Robolectric's package manager resolves no activity for a view intent until one is
        // registered, so a fake browser is added for this exact URI before the link is tapped.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        activity.findViewById(R.id.link).performClick();
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Pair stays disabled while the code field is empty and turns on as soon as any character
        // is entered.
        assertFalse(activity.findViewById(R.id.pair).isEnabled());
        ((EditText) activity.findViewById(R.id.code)).setText("1");
        assertTrue(activity.findViewById(R.id.pair).isEnabled());
    }

    @Test
    public void issuedCodePairsAndOthersAreRefused() throws Exception {
        // A wrong numeric code shows a toast, leaves the code field visible, keeps the screen open
        // and does not pair the app.
        PairActivity wrong = pairWith("123");
        assertEquals("The code was not accepted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.code).getVisibility());
        assertFalse(wrong.isFinishing());
        assertFalse(app.isPaired());

        // A code containing a letter returns the form to idle: the pair button is shown and the
        // progress spinner is hidden.
        PairActivity letters = pairWith("12a");
        assertEquals(View.VISIBLE, letters.findViewById(R.id.pair).getVisibility());
        assertEquals(View.GONE, letters.findViewById(R.id.progress).getVisibility());

        String code;
        try (InputStream page = new URL("http://api.service.example/pair").openStream()) {
            code = new Scanner(page).findInLine("\\d{6}");
        }
        assertTrue(pairWith(code).isFinishing());
        assertTrue(app.isPaired());
    }

    @Test
    public void purchaseShowsTheProductAndTheUnpaidStoreEndsInError() {
        // With the default config, the screen shows the product's title, description and price
        // label.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("Remove ads", text(activity, R.id.title));
        assertEquals("Listen without ads.", text(activity, R.id.description));
        assertEquals("Buy for $1.99", text(activity, R.id.button));

        // The billing stub does not complete the purchase, so tapping buy ends in the error
        // message. The button stays visible for another try, and the app stays unpurchased.
        activity.findViewById(R.id.button).performClick();
        assertEquals("The purchase did not go through.", text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertFalse(app.isPurchased());
    }

    @Test
    public void purchaseFatalWithoutSkuAndAlreadyPurchased() {
        // An empty SKU makes the purchase screen show the not-available message instead of a
        // product.
        config("PRODUCT_NOAD_SKU", "");
        PurchaseActivity fatal = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("Purchases are not available.", text(fatal, R.id.message));

        config("PRODUCT_NOAD_SKU", SKU);
        // Marking the SKU bought before the screen opens makes it report the earlier purchase. It
        // hides the buy button with INVISIBLE, which keeps the button's space in the layout.
        InAppBillingStore.setPurchased(SKU, true);
        PurchaseActivity bought = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("Already purchased: no ads.", text(bought, R.id.message));
        assertEquals(View.INVISIBLE, bought.findViewById(R.id.button).getVisibility());
        assertTrue(app.isPurchased());
    }

    /**
     * Opens the interstitial with a comma-separated banner order and one banner type to skip,
     * which may be null. It runs the harness so ad loads finish before the screen is returned.
     */
    private InterstitialActivity interstitial(String order, String skip) {
        Intent intent = new Intent(app, InterstitialActivity.class)
                .putExtra(InterstitialActivity.KEY_BANNER_ORDER, order)
                .putExtra(InterstitialActivity.KEY_SKIP_BANNER_TYPE, skip);
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        harness.run();
        return activity;
    }

    @Test
    public void interstitialRotatesTheOrderSkippingATypeAndReturnsOk() {
        // With order "am,fb" and "am" skipped, the fb banner is the one placed in the container.
        // The screen finishes with RESULT_OK, and its result carries the order "am,fb".
        InterstitialActivity activity = interstitial("am,fb", "am");
        ViewGroup container = activity.findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("am,fb", shadowOf(activity).getResultIntent().getStringExtra(InterstitialActivity.KEY_BANNER_ORDER));
        TextView remove = activity.findViewById(R.id.remove);
        // The remove-ads link is underlined through its paint flag, not through a span in its
        // text.
        assertTrue((remove.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // With both networks failing, no banner is added and the result is RESULT_CANCELED. Only
        // the gms switch is reset by tearDown, so the fb switch is cleared here.
        com.google.android.gms.ads.AdNetwork.failing = true;
        com.facebook.ads.AdNetwork.failing = true;
        InterstitialActivity none = interstitial("am,fb", null);
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.container)).getChildCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        com.facebook.ads.AdNetwork.failing = false;
    }

    @Test
    public void interstitialLayoutCloseAndRemoveAds() {
        // Interstitial type 2 picks a layout whose remove control is a Button. For order "am", its
        // container holds the gms AdView.
        config("BANNER_INTERSTITIAL_TYPE", "2");
        InterstitialActivity activity = interstitial("am", null);
        assertTrue(activity.findViewById(R.id.container).getParent() != null);
        assertTrue(activity.findViewById(R.id.remove) instanceof Button);
        assertTrue(((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Tapping remove starts the purchase screen, and tapping close finishes the interstitial.
        activity.findViewById(R.id.remove).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());

        // Without a SKU, the remove control is hidden with GONE and the screen starts nothing.
        config("PRODUCT_NOAD_SKU", "");
        InterstitialActivity noSku = interstitial("am", null);
        assertEquals(View.GONE, noSku.findViewById(R.id.remove).getVisibility());
        assertNull(shadowOf(noSku).getNextStartedActivity());
    }
}
