/*
 * Robolectric tests for push messaging and token handling, using the app, harness and stub server
 * inherited from LoadedAppTest. deliver starts a messaging service with an action and key/value
 * extras, runs the harness, and returns whatever notification was posted under the given tag and
 * id, or null. The tests check the notification's title and text, the extras carried into the
 * MainActivity intent, the messages that post nothing, opening a station from notification extras,
 * and server registration after token refreshes.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends LoadedAppTest {

    /**
     * Extras are passed as alternating key and value strings, so an odd count would run past the
     * end of the array.
     */
    private Notification deliver(Class<?> service, String action, String tag, int id, String... extras) {
        Intent intent = new Intent(action).setClass(app, service);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.startService(intent);
        harness.run();
        // The notification is looked up by tag and id; null means nothing was posted under that
        // pair.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }

    private static String extra(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void gcmNotificationOpensMainActivityWithItsExtras() {
        // Tag "news" and id 14 are where GcmListenerService posts its notification.
        Notification n = deliver(GcmListenerService.class, "com.google.android.c2dm.intent.RECEIVE", "news", 14,
                "from", "42", "type", "notification", "title", "New station", "body", "Listen now", "gcm_stationId", "101");
        assertEquals("New station", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Listen now", extra(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("gcm_stationId"));
        // The sender key "from" is left out of the extras passed on to MainActivity, while data
        // keys such as gcm_stationId are kept.
        assertFalse(open.hasExtra("from"));
    }

    @Test
    public void gcmMessagesWithoutDataOrTypeShowNothing() {
        // A message with only a sender, or with data but no "type", posts no notification.
        assertNull(deliver(GcmListenerService.class, "com.google.android.c2dm.intent.RECEIVE", "news", 14, "from", "42"));
        assertNull(deliver(GcmListenerService.class, "com.google.android.c2dm.intent.RECEIVE", "news", 14,
                "from", "42", "title", "No type"));
    }

    @Test
    public void fcmNotificationPrefersBodyAndLeavesTheServiceKeysOut() {
        Notification n = deliver(FcmMessagingService.class, "com.google.firebase.MESSAGING_EVENT", "news", 15,
                "from", "42", "google.sent_time", "1", "type", "notification", "title", "Hi", "body", "Body",
                "text", "Text", "subtext", "Sub");
        // When both body and text are present, body is used as the text and subtext is dropped.
        assertEquals("Body", extra(n, Notification.EXTRA_TEXT));
        assertNull(extra(n, Notification.EXTRA_SUB_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Hi", open.getStringExtra("title"));
        assertFalse(open.hasExtra("google.sent_time"));
        assertFalse(open.hasExtra("from"));
        // The FCM service creates its own notification channel before posting.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID"));

        n = deliver(FcmMessagingService.class, "com.google.firebase.MESSAGING_EVENT", "news", 15,
                "type", "notification", "title", "Hi", "text", "Text", "subtext", "Sub");
        // Without a body, text is used as the text and subtext is shown.
        assertEquals("Text", extra(n, Notification.EXTRA_TEXT));
        assertEquals("Sub", extra(n, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void fcmMessageWithOnlyServiceKeysShowsNothing() {
        // A message holding only sender and google.* keys posts no notification.
        assertNull(deliver(FcmMessagingService.class, "com.google.firebase.MESSAGING_EVENT", "news", 15,
                "from", "42", "google.message_id", "7"));
    }

    @Test
    public void mainActivityFromANotificationOpensTheStation() {
        // The station id arrives as a string, and the auto-play flag "TRUE" in upper case still
        // turns on auto start.
        Intent intent = new Intent(app, MainActivity.class).putExtra("gcm_stationId", "102").putExtra("gcm_autoPlay", "TRUE");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent station = shadowOf(activity).getNextStartedActivity();
        assertEquals(102, station.getIntExtra(StationActivity.KEY_STATION_ID, 0));
        assertTrue(station.getBooleanExtra(StationActivity.KEY_AUTO_START, false));
        assertTrue(station.getBooleanExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", false));

        intent = new Intent(app, MainActivity.class).putExtra("gcm_stationId", "joy");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A station id that isn't a number opens no station.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tokenRefreshesRegisterWithTheServer() {
        // An instance-id refresh gets a token and registers it with the server once.
        deliver(InstanceIDListenerService.class, "com.google.android.gms.iid.InstanceID", "none", 0);
        assertTrue(app.hasToken());
        assertEquals(1, server.count("/json/updategcm/"));

        deliver(FcmMessagingService.class, "com.google.firebase.messaging.NEW_TOKEN", "none", 0, "token", "t2");
        // A new FCM token triggers a second registration.
        assertEquals(2, server.count("/json/updategcm/"));
    }

    @Test
    public void workServiceRunsItsIntentThroughJobWorkerInTheForeground() {
        WorkService.enqueue(app, JobWorker.createIntent());
        harness.run();
        // The enqueued JobWorker intent does the same token registration, and the test checks it
        // reached the server once.
        assertEquals(1, server.count("/json/updategcm/"));
        assertTrue(app.hasToken());
    }
}
