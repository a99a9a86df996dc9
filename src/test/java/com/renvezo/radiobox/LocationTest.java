package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yen.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends LoadedAppTest {

    /**
     * The country must exist, because the result of moveToFirst is not checked before reading the
     * id.
     */
    private int countryId(String code) {
        try (Cursor c = app.getContentResolver().query(DbContract.buildUri("country"), new String[]{"_id"},
                "iso2Code = ?", new String[]{code}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Queues the regions download for one country and runs the harness until the job and its
     * follow-up work are done.
     */
    private void download(String code) {
        WorkService.enqueue(app, JobWorker.getRegionsIntent(countryId(code)));
        harness.run();
    }

    /**
     * Reads each row's text1 from a view freshly made by the adapter, so the result reflects the
     * adapter's data even before the list has laid out.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return rows;
    }

    /**
     * Clicks through performItemClick with an adapter-made view and id 0, then runs the harness so
     * any started work settles.
     */
    private void click(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        harness.run();
    }

    /**
     * Returns the empty-state text only while it is visible, and null otherwise.
     */
    private static String text(Activity activity) {
        TextView text = activity.findViewById(R.id.noResults);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Builds the screen with one int extra and waits up to 30 seconds for its rows to equal the
     * expected list.
     */
    private <T extends Activity> T open(Class<T> type, String key, int value, List<String> expected) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra(key, value)).setup().get();
        harness.runUntil(() -> rows(activity).equals(expected));
        return activity;
    }

    /** Taps the country on the countries screen of a fresh install and opens the screen it starts. */
    private Activity tapOnFreshInstall(String name) throws InterruptedException {
        // Launching through the harness puts the screen on the back stack, which lets follow take
        // the intent it starts next.
        CountriesActivity countries = (CountriesActivity) harness.launch(new Intent(app, CountriesActivity.class));
        harness.runUntil(() -> rows(countries).contains(name));
        ListView list = countries.findViewById(R.id.list);
        int position = rows(countries).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return harness.follow();
    }

    @Test
    public void countriesListAllOrAContinentsAndOpenRegionsOrSelect() throws Exception {
        download("gh");
        download("ng");
        download("uk");
        // Continent id 0 lists every country, and row 2, Ghana, is drawn bold.
        CountriesActivity all = open(CountriesActivity.class, "com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", 0,
                Arrays.asList("United States", "WW", "Ghana", "Nigeria", "United Kingdom"));
        ListView list = all.findViewById(R.id.list);
        assertEquals(Typeface.BOLD, ((TextView) list.getAdapter().getView(2, null, list)).getTypeface().getStyle());

        // Continent id 1 lists only Ghana and Nigeria under the title Africa. Tapping row 1,
        // Nigeria, starts the regions screen with Nigeria's row id.
        CountriesActivity africa = open(CountriesActivity.class, "com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", 1,
                Arrays.asList("Ghana", "Nigeria"));
        assertEquals("Africa", africa.getSupportActionBar().getTitle());
        click(africa, 1);
        Intent regions = shadowOf(africa).getNextStartedActivity();
        assertEquals(RegionsActivity.class.getName(), regions.getComponent().getClassName());
        assertEquals(countryId("ng"), regions.getIntExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", 0));
        assertEquals(2, server.count("/json/ng/regions"));

        // a country known to have neither regions nor cities is chosen at once
        click(all, 4);
        // Row 4 is the United Kingdom, so the main screen is started on the country page and the
        // app stores "uk".
        Intent main = shadowOf(all).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", false));
        assertEquals("uk", app.getCountryCode());
    }

    @Test
    public void freshInstallTapOnACountryWithRegionsDownloadsAndListsThem() throws Exception {
        // On a fresh install, the regions screen fetches Ghana's regions exactly once. Its first
        // row is the whole-country choice.
        RegionsActivity activity = (RegionsActivity) tapOnFreshInstall("Ghana");
        harness.runUntil(() -> rows(activity).equals(Arrays.asList("Whole country", "Ashanti", "Greater Accra")));
        assertEquals("Ghana", activity.getSupportActionBar().getTitle());
        assertEquals(1, server.count("/json/gh/regions"));

        // Row 2, Greater Accra, opens its cities. Tapping Tema, row 1, sets city id 12 and starts
        // the main screen.
        click(activity, 2);
        CitiesActivity accra = (CitiesActivity) harness.follow();
        harness.runUntil(() -> rows(accra).equals(Arrays.asList("Accra", "Tema")));
        click(accra, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(accra).getNextStartedActivity().getComponent().getClassName());
        assertEquals(12, app.cityId);

        // Whole country, row 0, chooses Ghana and leaves regionId at 0.
        click(activity, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(countryId("gh"), app.getCountryId());
        assertEquals(0, app.regionId);
    }

    @Test
    public void freshInstallTapOnACountryWithCitiesOnlyEndsOnItsCities() throws Exception {
        // Nigeria's regions screen lists its cities directly. Tapping Lagos, row 2, sets both the
        // country and city 31.
        RegionsActivity activity = (RegionsActivity) tapOnFreshInstall("Nigeria");
        harness.runUntil(() -> rows(activity).equals(Arrays.asList("Whole country", "Abuja", "Lagos")));
        click(activity, 2);
        assertEquals(countryId("ng"), app.getCountryId());
        assertEquals(31, app.cityId);
    }

    @Test
    public void freshInstallTapOnACountryWithNeitherChoosesIt() throws Exception {
        // The screen that follow opens starts the main screen on the country page with "uk"
        // chosen, then finishes itself.
        Activity activity = tapOnFreshInstall("United Kingdom");
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", false));
        assertEquals("uk", app.getCountryCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void regionStatesLoadingErrorAndRetry() throws Exception {
        int gh = countryId("gh");
        // The server is stopped before the screen opens, so once the harness runs, only the
        // progress spinner is showing.
        server.stop();
        RegionsActivity activity = Robolectric.buildActivity(RegionsActivity.class, new Intent(app, RegionsActivity.class)
                .putExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", gh)).setup().get();
        app.setInitState(2);
        harness.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        // The download fails against the stopped server, and the screen replaces the spinner with
        // the retry message.
        download("gh");
        assertEquals("The regions could not be loaded. Tap to retry.", text(activity));
        // The new server replaces the stopped one in the field, so stopServer stops it after the
        // test. Tapping the message retries, fills three rows and hides the message.
        server = Harness.server();
        activity.findViewById(R.id.noResults).performClick();
        harness.runUntil(() -> rows(activity).size() == 3);
        assertEquals(null, text(activity));
    }
}
