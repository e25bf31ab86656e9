package za.co.lannelor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import za.co.lannelor.stubserver.AppServer;
import za.co.lannelor.util.SyncUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in tests and the start run: it starts the app server's replacement, runs
 * the services the app asks to start (one instance per service while it runs, as a device does),
 * starts the activities it asks for and idles the main looper while it waits.
 */
public final class TestHost {
    /**
     * One controller per service class, as the system keeps one instance of a service while it
     * runs.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id of each service's latest start, used to tell whether a stopSelf(id) was for that
     * start.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * The application the maps belong to. A new application, as in the next test, empties them.
     */
    private static Application runningFor;
    /**
     * Start ids rise across all services and are never reset: 1, 2, 3 and so on.
     */
    private static int startId;
    private static ActivityController<? extends Activity> shown;
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private TestHost() {
    }

    /** Starts the app server (once per JVM) with its seed data. */
    public static void startServer() {
        AppServer.start();
        // The server starts once, but its data is reset on every call.
        AppServer.reset();
    }

    /**
     * The host as a new process of the app finds it: the app server with its seed data, the storage
     * mounted, and SyncUtil with no sync called yet and no sync times.
     */
    public static void newProcess() {
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resetSyncUtil();
    }

    /** SyncUtil as a new process finds it: no sync called yet and no sync times. */
    public static void resetSyncUtil() {
        ReflectionHelpers.setStaticField(SyncUtil.class, "instance", null);
        SyncUtil.LAST_SYNC_CATEGORIES = SyncUtil.LAST_SYNC_ENTITLEMENTS = SyncUtil.LAST_SYNC_PRODUCTS = SyncUtil.LAST_SYNC_HIGHLIGHTS
                = SyncUtil.LAST_SYNC_TRACKING = SyncUtil.LAST_SYNC_BOOKMARKS = SyncUtil.LAST_SYNC_GOOGLE_PRICE = -2L;
    }

    /** Starts the activity the app asked for last, failing unless it is of the given class. */
    public static <T extends Activity> T startNext(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent means the app asked for no activity.
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        return start(cls, intent);
    }

    /** Runs services and the main looper until the app has asked for an activity. */
    public static void awaitStartedActivity() {
        waitFor("an activity to start", 30000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Starts the activity the app asks for next, once it has asked, failing unless it is of the given class. */
    public static <T extends Activity> T awaitNext(Class<T> cls) {
        awaitStartedActivity();
        return startNext(cls);
    }

    /** Shows an activity as the system does: the one shown before pauses, and ends if it finished. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Only an activity of the current application is paused. One left from an earlier test's
        // application is not touched.
        if (shown != null && shown.get().getApplication() == RuntimeEnvironment.getApplication()) {
            shown.pause().stop();
            // A stopped activity is destroyed only if it finished, as the system keeps the others.
            if (shown.get().isFinishing()) shown.destroy();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        shown = controller;
        return controller.get();
    }

    /** A screen the test built itself, closed with the shown ones when the test ends. */
    public static <T extends Activity> ActivityController<T> opened(ActivityController<T> controller) {
        screens.add(controller);
        return controller;
    }

    /** Hands every intent the app passed to startService to its service. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means a new test. The last test's services are forgotten, not
        // destroyed.
        if (app != runningFor) {
            running.clear();
            lastStartIds.clear();
            runningFor = app;
        }
        Intent intent;
        // The loop drains the queue, including starts that a service's onStartCommand queues while
        // it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // An implicit intent is for another app's service (the store's billing): none is on this host.
                if (intent.getComponent() == null) continue;
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(cls);
                // A service that stopped itself is destroyed and a new instance is created for
                // this start, as the system would do.
                if (controller == null || stopped(controller.get())) {
                    if (controller != null) controller.destroy();
                    controller = Robolectric.buildService(cls, intent).create();
                    running.put(cls, controller);
                    publishRunningService(app, cls);
                }
                // The id is raised before use, so the first start is 1.
                lastStartIds.put(cls, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A service stopped itself once stopSelf came for its latest start (stopSelf(id) for an older one doesn't stop it). */
    private static boolean stopped(Service service) {
        ShadowService shadow = shadowOf(service);
        // 0 means plain stopSelf(). With starts 4 and 7, stopSelf(4) leaves the service running,
        // while stopSelf(7) or stopSelf() stops it.
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        return shadow.isStoppedBySelf() && (id == 0 || id >= lastStartIds.get(service.getClass()));
    }

    /**
     * Lists a service where the system would, before it starts, as Ion looks there to see a
     * service alive and drops the answer to a request of a service it doesn't find there, leaving
     * a blocking get() waiting for good. Ion reads the list on its own threads, so a service is only
     * ever added to the list Robolectric keeps: a list replaced (setServices) is empty for a moment.
     */
    private static void publishRunningService(Application app, Class<?> cls) {
        // Integer.MAX_VALUE asks for every running service.
        List<ActivityManager.RunningServiceInfo> infos = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : infos) {
            // Already listed, for example by an earlier instance, so nothing is added.
            if (info.service.getClassName().equals(cls.getName())) return;
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, cls);
        infos.add(info);
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** One pass of the host: the started services run, then the main looper idles. */
    public static void runOnce() {
        deliverStartedServices();
        // Services run first, so work they post to the main looper runs in the same pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the activity and runs one pass of the host. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runOnce();
    }

    /** Runs services and the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The timeout is wall-clock time, since background threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runOnce();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the timeout, so one that holds on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            pause();
        }
    }

    private static void pause() {
        try {
            // The 20 ms pause lets background threads run between passes.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started services until every intent service has finished its work. */
    public static void settle() {
        waitFor("the started services " + running.keySet(), 30000, TestHost::settled);
    }

    private static boolean settled() {
        // A queued start not yet delivered counts as unsettled.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) return false;
        for (ServiceController<? extends Service> controller : running.values()) {
            // Only intent services are awaited. Other services may run on without holding up
            // settle().
            if (controller.get() instanceof IntentService && !stopped(controller.get())) return false;
        }
        return true;
    }

    /**
     * Ends a test as a process would: the screens it showed close, as they would leave the app's
     * receivers in singletons that outlive the test otherwise, the started services finish and are
     * destroyed, and no background work is left to reach the next test's database. Services and
     * background work are awaited together, as either may start the other.
     */
    public static void finish() {
        // close() pauses, stops and destroys each screen.
        for (ActivityController<? extends Activity> controller : screens) controller.close();
        screens.clear();
        // Cleared so the next test's start() doesn't pause a closed activity.
        shown = null;
        // Each pass delivers the started services and runs what is due on the main looper; the
        // check comes after the pause, once a pool's thread has taken up the work the pass handed
        // it (until then the pool counts that work neither queued nor active).
        long end = System.currentTimeMillis() + 30000;
        do {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for the started services and the background work");
            runOnce();
            pause();
        } while (!settled() || !shadowOf(Looper.getMainLooper()).isIdle() || !idle(AsyncTask.THREAD_POOL_EXECUTOR)
                || !idle(LannelorApplication.mExecutor) || !idle(LOADER_EXECUTOR));
        // Services are destroyed only once everything has settled, so no pending work reaches a
        // destroyed one.
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }

    /** The support library's loaders run their queries on this pool. */
    private static final Executor LOADER_EXECUTOR;

    static {
        try {
            // The field is read by reflection. If it can't be found, loading TestHost fails.
            java.lang.reflect.Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            LOADER_EXECUTOR = (Executor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean idle(Executor executor) {
        // An executor that is not a ThreadPoolExecutor throws here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        // Idle means nothing running and nothing queued.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
}
