/*
 * Runs LoadUrlTask against a local HTTP server in which each path gives one kind of answer: a
 * plain 200, a redirect, a redirect back to itself, a heartbeat header, and three JSON bodies. A
 * Listener records the last error and heartbeat source. SimpleExoPlayer keeps in public fields
 * what the task handed it. Each test asserts on these after load has waited for the background
 * work and drained the main looper. Two tests provoke connection failures, one with a port that
 * has nothing listening and one with a socket that accepts and drops connections.
 */
package com.solvevia.playercores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solvevia.playerexts.callbacks.OnPreparePlayer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoadUrlTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Headers of each /plain request in arrival order. Server threads add to the list under its
     * own lock, and the history test compares entries 0 and 1.
     */
    private final List<Headers> requestHeaders = new ArrayList<>();
    /**
     * Shared by every load in one test, so a later load overwrites an earlier error or source.
     */
    private final Listener listener = new Listener();
    private HttpServer server;
    private String base;

    static class Listener implements OnPreparePlayer {
        int errorCode;
        String errorBody;
        String heartBeatSource;

        @Override
        public void onPrepareContentError(int code, String message) {
            errorCode = code;
            errorBody = message;
        }

        @Override
        public void onHeartBeat(String status, String backgroundLive, String titleLive, long timeEventLive, String source) {
            heartBeatSource = source;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known once the server is bound, before start, so the handlers below can put
        // base into their answers.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/plain", exchange -> {
            synchronized (requestHeaders) {
                requestHeaders.add(exchange.getRequestHeaders());
            }
            // No body, so the task gets nothing to parse as JSON.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The Location ends in .m3u8, which the test expects back as the extension.
        server.createContext("/redirect", exchange -> redirect(exchange, base + "/live/index.m3u8"));
        // Points back at its own URL, so the task meets the address it started from.
        server.createContext("/loop", exchange -> redirect(exchange, base + "/loop"));
        server.createContext("/header", exchange -> {
            // Carries the heartbeat URL in a response header instead of a JSON body.
            exchange.getResponseHeaders().add("X-OVP-Heartbeat", base + "/hb");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Status online with a source URL ending in .mp4.
        server.createContext("/online", exchange -> json(exchange,
                "{\"success\":true,\"data\":{\"status\":\"online\",\"source\":\"" + base + "/live/a.mp4\"}}"));
        // Status offline with a heartbeat URL and a background clip, but no source.
        server.createContext("/waiting", exchange -> json(exchange,
                "{\"success\":true,\"data\":{\"status\":\"offline\",\"url_heartbeat\":\"" + base + "/hb\","
                        + "\"background_live\":\"" + base + "/bg.mp4\"}}"));
        // success false, with no data.
        server.createContext("/refused", exchange -> json(exchange, "{\"success\":false}"));
        server.start();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task as an app does: made and executed on the main thread. */
    private SimpleExoPlayer load(String url) throws Exception {
        return load(url, new SimpleExoPlayer());
    }

    private SimpleExoPlayer load(String url, SimpleExoPlayer player) throws Exception {
        // Made on the test thread, which Robolectric treats as the main looper thread, as an app
        // would.
        LoadUrlTask task = new LoadUrlTask(context, url, "key", listener, player);
        task.execute();
        // Blocks up to 20 s for the background work and throws TimeoutException after that.
        task.get(20, TimeUnit.SECONDS);
        // Runs what the task queued on the main looper, such as its result delivery, before the
        // test reads the player.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void redirectPlaysLocationWithItsExtension() throws Exception {
        SimpleExoPlayer player = load(base + "/redirect");
        // The extension is the end of the final URL's name: index.m3u8 gives m3u8.
        assertEquals(base + "/live/index.m3u8", player.url);
        assertEquals("m3u8", player.extension);
        assertEquals("key", player.streamKey);
    }

    @Test
    public void locationBackToStartEndsEmpty() throws Exception {
        SimpleExoPlayer player = load(base + "/loop");
        // A Location equal to the requested URL leaves url and extension as "" rather than null.
        assertEquals("", player.url);
        assertEquals("", player.extension);
        // A task made without a player ends quietly on the same empty result.
        load(base + "/loop", null);
    }

    @Test
    public void jsonBodyIsReadAsHeartbeat() throws Exception {
        // Status online: the JSON source reaches onHeartBeat and becomes the played URL, with
        // extension mp4.
        SimpleExoPlayer online = load(base + "/online");
        assertEquals(base + "/live/a.mp4", listener.heartBeatSource);
        assertEquals(base + "/live/a.mp4", online.url);
        assertEquals("mp4", online.extension);

        SimpleExoPlayer waiting = load(base + "/waiting");
        // Status offline: background_live is played instead, and the heartbeat reaches the player
        // with fromHeader false.
        assertEquals(base + "/bg.mp4", waiting.url);
        assertEquals(base + "/hb", waiting.heartBeatInfo.getData().getUrlHeartbeat());
        assertFalse(waiting.heartBeatFromHeader);

        SimpleExoPlayer refused = load(base + "/refused");
        // success false gives error 503 with the raw body as its message, and nothing reaches the
        // player, so url stays null.
        assertEquals(503, listener.errorCode);
        assertEquals("{\"success\":false}", listener.errorBody);
        assertNull(refused.url);
    }

    @Test
    public void heartbeatHeaderHandsHeartbeatToPlayer() throws Exception {
        SimpleExoPlayer player = load(base + "/header");
        // The header heartbeat's url_heartbeat is the header value and fromHeader is true, while
        // the requested URL itself is played.
        assertEquals(base + "/hb", player.heartBeatInfo.getData().getUrlHeartbeat());
        assertTrue(player.heartBeatFromHeader);
        assertEquals(base + "/header", player.url);
    }

    @Test
    public void historyIsSentAsHeaders() throws Exception {
        SimpleExoPlayer player = load(base + "/plain");
        assertEquals(base + "/plain", player.url);
        // A few milliseconds pass so that a fresh timestamp would differ from the first.
        Thread.sleep(5);
        load(base + "/plain");

        Headers first = requestHeaders.get(0);
        Headers second = requestHeaders.get(1);
        // The first load sends watch duration "0", and the last endpoint is the bare host, not the
        // full URL.
        assertEquals("0", first.getFirst("x-watch-duration"));
        assertEquals("127.0.0.1", first.getFirst("x-last-endpoint"));
        // The second request repeats the first request's x-last-time despite the sleep, so the
        // value stays at the first recorded time instead of moving with each load.
        assertEquals(first.getFirst("x-last-time"), second.getFirst("x-last-time"));
        assertEquals("127.0.0.1", second.getFirst("x-last-endpoint"));
    }

    @Test
    public void failedConnectionWithNetworkUpIsError303() throws Exception {
        int port;
        // Binding to port 0 and then closing leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SimpleExoPlayer player = load("http://127.0.0.1:" + port + "/live");
        // With the network up, a refused connection gives error 303 whose message is JSON carrying
        // code "404".
        assertEquals(303, listener.errorCode);
        assertEquals("404", new JSONObject(listener.errorBody).getString("code"));
        assertNull(player.url);
    }

    @Test
    public void failedConnectionWithNetworkDownRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Util.isInternetAvailable false, which the test expects to lead
        // to repeated attempts.
        shadowOf(cm).setActiveNetworkInfo(null);
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket socket = new ServerSocket(0)) {
            // Accepts and at once closes every connection, counting them, until the try block
            // closes the socket and accept throws.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        attempts.incrementAndGet();
                        client.close();
                    }
                } catch (IOException closed) {
                }
            });
            acceptor.start();
            load("http://127.0.0.1:" + socket.getLocalPort() + "/live");
        }
        // At least 6 connection attempts were made before giving up, still ending in error 303.
        assertTrue(attempts.get() >= 6);
        assertEquals(303, listener.errorCode);
    }
}
