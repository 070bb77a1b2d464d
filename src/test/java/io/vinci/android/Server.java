package io.vinci.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.vinci.android.api.VinciClient;
import io.vinci.stub.StubServer;

import java.util.function.BooleanSupplier;

/**
 * The server stand-in for the tests, started once and set as the app's API base URL before the
 * app starts.
 */
public class Server {
    private static StubServer server;

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = new StubServer();
                server.model = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/frozen_inference_graph.pb"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            VinciClient.apiUrls[0] = server.url();
        }
        return server;
    }

    public static int hits(String path) {
        return server.hits.containsKey(path) ? server.hits.get(path).get() : 0;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
