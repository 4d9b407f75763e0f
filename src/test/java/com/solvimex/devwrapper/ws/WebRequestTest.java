/*
 * Tests WebRequest against a local server whose /api context records each request's method,
 * application-authorization header and body. It answers {"ok":true} with 404 for paths ending in
 * missing and 200 otherwise. run() installs a callback that stores either the code and body text
 * or the exception in outcome. It then executes the request and polls the main looper until
 * something arrives or ten seconds pass.
 */
package com.solvimex.devwrapper.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    /**
     * Holds the code and then the body text on an answer, or a single exception on an error.
     */
    private final List<Object> outcome = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("application-authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void run(WebRequest request) throws Exception {
        request.setWsResponse(new WebRequest.WSResponse() {
            @Override
            public void wsResult(Integer responseCode, JSONObject response) {
                outcome.add(responseCode);
                outcome.add(response == null ? null : response.toString());
            }

            @Override
            public void wsError(Exception e) {
                outcome.add(e);
            }
        });
        request.execute();
        // If nothing arrives in time, outcome stays empty and the test fails when it reads it.
        long deadline = System.currentTimeMillis() + 10000;
        while (outcome.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void postSendsJsonWithTheTokenAndGetsTheJsonAnswer() throws Exception {
        // Given a body, the request is expected to be a POST that carries the token header.
        WebRequest post = new WebRequest(url("/api/items"), "{\"name\":\"a\"}");
        post.setToken("secret-token");
        run(post);
        assertEquals("POST secret-token {\"name\":\"a\"}", received.get(0));
        assertEquals(200, outcome.get(0));
        assertEquals("{\"ok\":true}", outcome.get(1));
    }

    @Test
    public void getOutcomes() throws Exception {
        run(new WebRequest(url("/api/items")));
        // An absent header reads as null and an empty body leaves the trailing space, so this
        // means a GET with no token and no body.
        assertEquals("GET null ", received.get(0));
        assertEquals("{\"ok\":true}", outcome.get(1));

        outcome.clear();
        run(new WebRequest(url("/api/missing")));
        assertEquals(404, outcome.get(0));
        // The 404 carries the same JSON body as a 200, yet no response object is expected.
        assertNull(outcome.get(1));

        outcome.clear();
        String unreachable = url("/api/items");
        // The URL keeps the port from before the stop, so the connection is refused and expected
        // through wsError as a ConnectException.
        server.stop(0);
        run(new WebRequest(unreachable));
        assertTrue(String.valueOf(outcome), outcome.get(0) instanceof ConnectException);
    }
}
