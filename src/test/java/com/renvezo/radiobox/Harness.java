/*
 * Keeps a map of started services by class name and a back stack of activity controllers, and
 * drives both through run(). run() alternates idling the main looper with taking the next
 * started-service intent or queued job. IntentServices and JobIntentService work run once on a
 * fresh instance that is destroyed right after. Other services stay in the map until they stop
 * themselves. A static block routes http through DeviceHttpHandler, and app() sets an ANDROID_ID
 * and registers both content providers for the current application.
 */
package com.renvezo.radiobox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import com.renvezo.stubs.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs every started service as the system would and idles the
 * main looper until nothing is queued. Started services stay alive until they stop themselves.
 */
public final class Harness {
    /**
     * Keyed by class name and shared by start() and bind(), so bound and started calls reach the
     * same instance.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Launched screens, oldest first; only launch adds to this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Counts across every start in this harness, so each onStartCommand gets a new start id,
     * beginning at 1.
     */
    private int startId;

    /**
     * Calls app() for its setup side effects and makes every media source report an hour of
     * playback with no preparation delay.
     */
    public Harness() {
        app();
        // the host's decoder: every stream plays, an hour long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * Creates the service as the system does for a bind, and connects every bindService to it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T bind(Class<T> type) {
        // Reuses an instance that start() already made. Otherwise it creates one and keeps it, so
        // later starts reach the same service.
        T service = (T) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
        IBinder binder = service.onBind(new Intent("android.media.browse.MediaBrowserService").setClass(app(), type));
        // Registers the returned binder so every bindService for this component receives it
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), type), binder);
        return service;
    }

    /**
     * Starts an activity as the system does: a single-top activity on top of the back stack gets
     * the intent through onNewIntent; any other start adds a screen to the back stack.
     */
    public Activity launch(Intent intent) {
        // Null when nothing has been launched yet, and then a new activity is always built.
        ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        try {
            // The intent must name a component. A component missing from the manifest throws
            // NameNotFoundException, which becomes an AssertionError.
            ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // Reuse happens only when the single-top activity is also the same class as the top
            // screen. For example, launching single-top X over X delivers the intent to the
            // existing X, while launching it over Y adds a new X.
            if (top != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    && top.get().getClass().getName().equals(info.name)) {
                top.newIntent(intent);
            } else {
                // setup() runs create, start, postCreate, resume and visible, so the screen is
                // fully shown before it joins the stack.
                top = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                screens.add(top);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Lets services and posted work started by the new screen, or by onNewIntent, finish
        // before the activity is returned.
        run();
        return top.get();
    }

    /** Launches the activity that the screen on top of the back stack started last. */
    public Activity follow() {
        // Takes and consumes the top screen's next started intent. The top screen must have
        // started something, or launch fails on the null intent.
        return launch(shadowOf(screens.get(screens.size() - 1).get()).getNextStartedActivity());
    }

    /** The back stack's screens, oldest first. */
    public List<Activity> screens() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> screen : screens)
            activities.add(screen.get());
        return activities;
    }

    /** The running instance of a started service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Null before the first start and after the service stops itself. IntentServices and job
        // services are never stored here.
        return (T) running.get(type.getName());
    }

    static {
        DeviceHttpHandler http = new DeviceHttpHandler();
        try {
            // The factory answers only http and returns null for every other protocol, so those
            // keep the JVM's default handlers. Java allows one factory per JVM, so a second call
            // throws, and the first installation stays in force.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? http : null);
        } catch (Error alreadySetByAnotherSandbox) {
            // kept
        }
    }

    /** Starts the API stand-in server and points the app's requests at it. */
    public static ApiServer server() throws Exception {
        return new ApiServer().start();
    }

    /** Starts the API stand-in server and runs the app's first full load against it. */
    public ApiServer loaded() throws Exception {
        // The server must be up before the full load starts. run() then drives the load's services
        // until nothing is left queued.
        ApiServer server = server();
        WorkerService.startLoadFull(app());
        run();
        return server;
    }

    /**
     * The app, on a device that has an ANDROID_ID as every device has. A list query that an earlier
     * test's background thread makes after that test has ended makes the providers anew for the
     * earlier app, so they are made again for this one.
     */
    public static Application app() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // ANDROID_ID is written only when it is missing, so a value a test set is kept.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0000c0ffee00");
        // A provider whose context is not this app was left bound to an earlier test's
        // application. setupContentProvider builds and registers a new one for this authority.
        if (ShadowContentResolver.getProvider(DbContract.CONTENT_URI).getContext() != app)
            Robolectric.setupContentProvider(ContentProvider.class, DbContract.CONTENT_URI.getAuthority());
        if (ShadowContentResolver.getProvider(Uri.parse("content://" + SuggestionProvider.AUTHORITY)).getContext() != app)
            Robolectric.setupContentProvider(SuggestionProvider.class, SuggestionProvider.AUTHORITY);
        return app;
    }

    /** Runs queued services and main-looper work until neither is left. */
    public void run() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // At most 500 rounds. Each round idles the looper and then handles one started service or
        // one job, and the loop returns at the first round that finds neither.
        for (int round = 0; round < 500; round++) {
            // Idling first lets posted work start services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent != null)
                start(intent);
            else if (!JobWorkShadow.work.isEmpty())
                runJob(JobWorkShadow.work.remove(0));
            else
                return;
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * Runs services and the main looper until the condition holds, at most thirty seconds: a
     * test's first screen also loads and instruments the framework's classes.
     */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after run() and the condition, so one slow round can
        // overshoot the 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            run();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            // The 20 ms pause gives background threads time to progress between rounds.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void runJob(Object[] job) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    ((JobInfo) job[0]).getService().getClassName());
            Service service = Robolectric.buildService(type).create().get();
            // The method is looked up on JobIntentService, where it is declared, and made
            // accessible because it is protected. invoke still dispatches to the subclass's
            // override.
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, ((JobWorkItem) job[1]).getIntent());
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
                return;
            }
            Service service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            // Checked after every start, so a service that keeps running stays available to later
            // starts and to bind().
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(name);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
