/*
 * Gives each test class a running ApiServer, plus helpers that drive Robolectric's main looper
 * until asynchronous HTTP answers arrive. MainActivity.serverUrl is pointed at the server before
 * the class's tests run, so tests that change it must restore it themselves.
 */
package org.telneza.moepad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.telneza.stub.ApiServer;

/** Starts the API server stand-in and points the app at it, as a run does. */
public abstract class AppTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() reports the one it chose;
        // pages are served from stubs/api-data.
        server = ApiServer.start(0, new File("stubs/api-data"), new File("target/feedback.log"));
        MainActivity.serverUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Points the app at a loopback port where nothing listens, so its requests fail. */
    protected static void pointAtClosedPort() throws Exception {
        // The socket only reserves a free port number and is closed when the block ends, so
        // connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            MainActivity.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    /** Runs the main looper, where the app's HTTP answers arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass moves the looper clock by 10 ms and sleeps 10 ms of real time so HTTP
            // threads can post their answers. The deadline fails the test after about 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts MainActivity as the host does and waits until its first page has loaded. */
    protected static MainActivity startMain(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Either a loaded or a failed title ends the wait, so a failed first load returns too.
        waitFor(() -> !main.currentTitle.equals("") || !main.failedTitle.equals(""));
        return main;
    }

    /** The activity that an activity started last, as the host would start it. */
    protected static Intent nextStarted(Activity activity) {
        // Removes the intent from the shadow's queue, so each call returns the next one and then
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
