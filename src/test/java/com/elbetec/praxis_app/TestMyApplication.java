/*
 * Makes each Robolectric test sandbox look like a fresh app process. Class loading points the
 * JVM's default TLS trust at a local PKCS12 store. onCreate resets process-wide singletons by
 * reflection, installs the keystore provider and stores the backend URL before the real start
 * runs. afterTest drains the app's Rx threads before the next application is built. backend()
 * starts one PracticeBackend lazily and reuses it, awaitBackgroundWork lets tests wait for app
 * code on Rx threads to go quiet, and a single watchdog thread interrupts a test thread that runs
 * past four minutes.
 */
package com.elbetec.praxis_app;

import androidkeystore.AndroidKeyStoreProvider;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;
import backend.PracticeBackend;

import java.io.IOException;

/**
 * The app as the Robolectric host starts it (Robolectric takes a Test-prefixed Application of the
 * manifest's): the device's AndroidKeyStore is registered first, as a device has it; then the
 * practice backend stand-in runs on this machine (one per test sandbox) and the app's backend
 * setting ({@code pa_api_base_url}) points at it before the app starts.
 */
public class TestMyApplication extends MyApplication implements org.robolectric.TestLifecycleApplication {
    /**
     * Shared by every test in this class loader; backend() is its only writer and is synchronized,
     * so concurrent first calls start one server.
     */
    private static PracticeBackend backend;

    static {
        // The device trusts the backend stand-in's TLS certificate as an installed CA (the app's
        // TLS-only clients reach it at PracticeBackend.httpsBaseUrl()).
        System.setProperty("javax.net.ssl.trustStore", new java.io.File("stubs/backend/tls/trust.p12").getAbsolutePath());
        // These default-SSL system properties are set in the static initializer so they are in
        // place before the app opens its first TLS connection.
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The backend stand-in the app is pointed at. */
    public static synchronized PracticeBackend backend() {
        if (backend == null) {
            try {
                backend = PracticeBackend.start();
            } catch (IOException e) {
                // The failure is wrapped unchecked so onCreate needs no throws clause; backend
                // stays null, so the next call tries again.
                throw new IllegalStateException("backend stand-in does not start", e);
            }
        }
        return backend;
    }

    /** When the current test started (its application's onCreate), and the thread it runs on. */
    private static volatile long testStart;
    /**
     * Written by each test's onCreate and read by the watchdog thread; volatile lets the watchdog
     * see the newest start time and thread without locking.
     */
    private static volatile Thread testThread;
    /**
     * Guarded by the class lock in watchForHang and set once, so one watchdog serves all later
     * tests.
     */
    private static Thread watchdog;

    /**
     * A test still running after four minutes hangs: every thread's stack is printed (the CI log
     * shows where) and the test's thread is interrupted, so that the run goes on.
     */
    private static synchronized void watchForHang() {
        testStart = System.currentTimeMillis();
        testThread = Thread.currentThread();
        // Later tests only reset the clock and the thread; this early return keeps a second
        // watchdog from being made.
        if (watchdog != null) return;
        watchdog = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                // The check runs every 5 s against 240000 ms. A test started at t=0 is reported at
                // the first poll at or after 240 s, so a report can come up to about 5 s late.
                if (System.currentTimeMillis() - testStart < 240000) continue;
                StringBuilder dump = new StringBuilder("HANG: a test runs for four minutes; its threads:\n");
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    dump.append('"').append(t.getKey().getName()).append("\" ").append(t.getKey().getState()).append('\n');
                    for (StackTraceElement e : t.getValue()) dump.append("    at ").append(e).append('\n');
                }
                System.out.println(dump);
                // The clock is reset first, so a thread that ignores the interrupt is dumped and
                // interrupted again only after another four minutes, not every five seconds.
                testStart = System.currentTimeMillis();
                testThread.interrupt();
            }
        }, "hang watchdog");
        // Daemon, so a sleeping watchdog never keeps the JVM alive after the last test.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    @Override
    public void onCreate() {
        // Called first so the four-minute clock covers the whole start, including the resets
        // below.
        watchForHang();
        // Each test is a fresh process on a device: the sandbox's process-wide services start
        // empty (the work of the test before ended in afterTest).
        io.reactivex.rxjava3.schedulers.Schedulers.start();
        try {
            // Reflection reaches the locator's private service map and CryptoService's static
            // flags. A renamed field fails the start with IllegalStateException instead of leaving
            // the earlier test's state behind.
            java.lang.reflect.Field services = ServiceLocator.class.getDeclaredField("services");
            services.setAccessible(true);
            ((java.util.Map<?, ?>) services.get(ServiceLocator.getInstance())).clear();
            // the crypto service's flags of this process ("a key pair was made here", "exporting")
            for (String flag : new String[] {"keyPairExists", "exporting"}) {
                java.lang.reflect.Field f = com.elbetec.praxis_app.core.services.CryptoService.class.getDeclaredField(flag);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The news schedule of the test before ends with it too.
        com.elbetec.praxis_app.core.managers.NewsScheduler.stop();
        com.elbetec.praxis_app.news.model.NewsItem.isUpdating = false;
        // Installed before super.onCreate so the provider is present when the app starts.
        AndroidKeyStoreProvider.install();
        // commit() writes synchronously, so the URL is stored before super.onCreate runs; the
        // first test's call to backend() starts the server.
        PreferenceStore.getPreferences(this).edit().putString("pa_api_base_url", backend().baseUrl()).commit();
        super.onCreate();
    }

    @Override
    public void beforeTest(java.lang.reflect.Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The test's background work ends with it, while its application still stands: a thread of it
     * that asked for the application while the next one was made would wait for that, holding
     * whatever lock it held (the database's, the service locator's), which that start may need.
     */
    @Override
    public void afterTest(java.lang.reflect.Method method) {
        try {
            // The first pass waits for work still running. The schedulers are then shut down, and
            // the second pass waits for the threads this interrupted.
            awaitAppThreads(false);
            // the threads still waiting are interrupted, and end their error paths here too
            io.reactivex.rxjava3.schedulers.Schedulers.shutdown();
            awaitAppThreads(false);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, for example one set by the watchdog, instead of
            // swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until the app's background threads run none of its own code (a request the app makes at
     * start, without a token, then ends), as a user's first tap comes after the start has settled.
     */
    public static void awaitBackgroundWork() throws InterruptedException {
        // The account source reloads the account in the background when it is made: it is made
        // here, so that this reload is over before a test signs in.
        ServiceLocator.getInstance().getService(com.elbetec.praxis_app.account.AccountSource.class);
        awaitAppThreads(true);
    }

    private static void awaitAppThreads(boolean runMainLooper) throws InterruptedException {
        // Deadline of 15000 ms; when it passes, the method simply returns, so work that runs
        // longer does not fail the caller here.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // A thread parked in app code (a retry's timer, say) waits and runs nothing; one
                // whose timer went with the schedulers of a test before waits for good.
                if (!t.getKey().getName().startsWith("Rx") || t.getKey().getState() != Thread.State.RUNNABLE) continue;
                for (StackTraceElement e : t.getValue()) {
                    // A RUNNABLE Rx thread counts as busy if any frame of its stack is in the
                    // app's package; stacks with only library frames count as idle.
                    busy |= e.getClassName().startsWith("com.elbetec.praxis_app");
                }
            }
            // Quiet for a while: work that the main looper's tasks start has begun by then.
            quiet = busy ? 0 : quiet + 1;
            // Needs fifteen quiet polls in a row, each at least 20 ms apart, so about 300 ms or
            // more; any busy poll resets the count to 0.
            if (quiet == 15) return;
            // Only awaitBackgroundWork passes true. Running queued main-looper tasks can start new
            // background work, which the following polls then see.
            if (runMainLooper) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
