/*
 * Tests HttpManager's GET and JSON POST against a local HttpServer that logs each request as
 * "method path content-type api-key body" and echoes the body, answering 500 on /fail. POST
 * results come back to native as SimpleHttpPostCallback(success, body, tag), which await polls
 * for.
 */
package com.obsavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** HttpManager against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    private String base;
    /**
     * Copy-on-write because the handler appends on server threads while the test reads it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowNativeMain.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Headers that are absent are logged as "null".
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + ex.getRequestHeaders().getFirst("x-api-key") + " " + body);
            byte[] out = ("echo:" + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void await(String call) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, idling so posted callbacks reach native.
        for (int i = 0; i < 500 && ShadowNativeMain.calls().stream().noneMatch(c -> c.startsWith(call)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(call, ShadowNativeMain.calls().stream().anyMatch(c -> c.startsWith(call)));
    }

    @Test
    public void fetchEscapesSpacesAndPostReachesNative() throws Exception {
        // The space in the path is sent as %20, and a GET carries no content type or key.
        HttpManager.FetchURL(base + "/rank list");
        // The last argument becomes the x-api-key header; null leaves it out, and the tag comes
        // back in the callback.
        HttpManager.doSimpleHttpPost(base + "/post", "{\"a\":1}", 77, "key-1");
        await("SimpleHttpPostCallback(true, echo:{\"a\":1}, 77)");
        HttpManager.doSimpleHttpPost(base + "/post", "{}", 78, null);
        await("SimpleHttpPostCallback(true, echo:{}, 78)");
        assertTrue(seen.contains("GET /rank%20list null null "));
        assertTrue(seen.contains("POST /post application/json key-1 {\"a\":1}"));
        assertTrue(seen.contains("POST /post application/json null {}"));
    }

    @Test
    public void serverErrorOrNoServerGivesFalse() throws Exception {
        HttpManager.doSimpleHttpPost(base + "/fail", "{}", 5, null);
        await("SimpleHttpPostCallback(false, null, 5)");
        int closed;
        // Opens and closes a socket only to find a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        HttpManager.doSimpleHttpPost("http://127.0.0.1:" + closed + "/", "{}", 6, null);
        await("SimpleHttpPostCallback(false, null, 6)");
    }
}
