/*
 * Starts activities with Robolectric's choreographer paused and advances the main looper in fixed
 * 20 ms steps. It polls with a real-time limit while background threads finish. base() starts one
 * loopback HttpServer per JVM that answers from FILES and routes every https address to it. A
 * request is held while HELD has a latch for its path. FILES and HELD are static, so their entries
 * remain for later tests in the same JVM.
 */
package com.priroza.downloadervideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the host for the tests: starts activities, runs frames and waits for background work, and
 * serves files from a server on this machine.
 */
final class TestHost {
    /** Bodies by path; a path with a latch waits for it before answering. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static final Map<String, CountDownLatch> HELD = new ConcurrentHashMap<>();
    /**
     * Created once and never stopped; later calls to base reuse it.
     */
    private static HttpServer server;

    private TestHost() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Frames run as the clock moves, not at every vsync: MainActivity's layout listener asks
        // for a new layout at each pass.
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        frames();
        return activity;
    }

    static void frames() {
        // Twenty steps of 20 ms move the looper clock 400 ms, running every task due by then.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Presses a button of the dialog shown last, as a person would. */
    static void answer(int button) {
        // The dialog must already have been shown by the step before; getLatestAlertDialog returns
        // the most recent one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        frames();
    }

    /** Back asks before leaving: No stays, Yes leaves. */
    static void backAsksBeforeLeaving(Activity activity) {
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of wall time. Each round sleeps 20 ms so background threads
        // progress, then idles the looper 20 ms so whatever they posted to the main thread runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the size fetched for url to reach the map that the lists read. */
    static void waitForSize(String url, int size) {
        waitFor(() -> {
            // Reads the map under its own monitor.
            synchronized (WebVDFIActivity.videoInfos) {
                MediaMeta meta = WebVDFIActivity.videoInfos.get(url);
                return meta != null && meta.getSize() == size;
            }
        });
    }

    /**
     * The base URL of the server, started once. Every https address is answered by it too, as
     * the fixed hosts that the code builds are pointed at this machine.
     */
    static synchronized String base() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and the server listens on loopback only.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // getPath leaves out the query, so "/a.mp4?x=1" and "/a.mp4" are served the same
                // entry.
                String path = exchange.getRequestURI().getPath();
                CountDownLatch latch = HELD.get(path);
                try {
                    if (latch != null) {
                        latch.await();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still answers the request.
                    Thread.currentThread().interrupt();
                }
                byte[] body = FILES.get(path);
                // A missing body is answered with 404 and length -1, which HttpServer sends as a
                // response with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            // A cached pool lets one request wait on its latch without blocking the others.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            final int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
                }
            });
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
