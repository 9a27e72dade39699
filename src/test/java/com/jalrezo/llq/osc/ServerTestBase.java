/*
 * Base for Robolectric tests whose HTTP calls need answers. Before each test it starts a new
 * StubServer, points ApiConfig.baseUrl and ApiRequest.routes at it, and clears all Hawk storage;
 * after each test it stops the server. waitFor and waitForReplies let a test run the main looper
 * until asynchronous replies have been delivered.
 */
package com.jalrezo.llq.osc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.base.ApiConfig;
import androidx.base.ApiRequest;

import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.Videos;

/** Runs the app against a fresh stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        ApiConfig.baseUrl = server.url();
        ApiRequest.routes.putAll(Videos.routes(server.url()));
        // Runs after the URLs are set, so settings left by an earlier test, such as a signed-in
        // user, do not carry over into this one.
        Hawk.deleteAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until cond holds, for the replies that arrive from the server. */
    protected static void waitFor(BooleanSupplier cond) {
        // Polls for at most 10 seconds of real time, idling the main looper on each 20 ms round.
        // It fails with "timed out" once the time is up.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the app's requests in flight have answered, then runs their replies. */
    protected static void waitForReplies() {
        // Counts both running and queued calls on the shared OkHttp dispatcher. The idle that
        // follows runs any callbacks posted to the main looper as the last call finished.
        waitFor(() -> ApiRequest.client.dispatcher().runningCallsCount() + ApiRequest.client.dispatcher().queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
