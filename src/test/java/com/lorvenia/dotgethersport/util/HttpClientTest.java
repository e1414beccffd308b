/*
 * Runs HttpClient against a local com.sun HttpServer to check how it builds requests and routes
 * answers. startServer records each request, answers 201 with a small JSON object for paths ending
 * in /ok and 400 with a field error otherwise, and points the dotgether.api.origin system property
 * at the server. The test calls post, request and get and compares what the server saw with what
 * the callback got, and stopServer puts the property back.
 */
package com.lorvenia.dotgethersport.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String savedOrigin;
    private final List<String> seen = new ArrayList<>();   // what the server received
    private final List<String> results = new ArrayList<>(); // what the callback got, on which thread

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, read back through getAddress() when the origin is
        // set; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            // One line per request: method, path with query, the Authorization and Content-Type
            // headers (null when absent), then the body read as UTF-8.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " | " + ex.getRequestHeaders().getFirst("Authorization")
                    + " | " + ex.getRequestHeaders().getFirst("Content-Type") + " | " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = ex.getRequestURI().getPath().endsWith("/ok") ? "{\"a\":1}".getBytes() : "{\"mobile\":[\"wrong\"]}".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/ok") ? 201 : 400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Saved so stopServer can restore or clear it, keeping the override out of later tests in
        // the same JVM.
        savedOrigin = System.getProperty("dotgether.api.origin");
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        if (savedOrigin == null) System.clearProperty("dotgether.api.origin"); else System.setProperty("dotgether.api.origin", savedOrigin);
    }

    private HttpClient.HttpCallback callback() {
        return new HttpClient.HttpCallback() {
            // main= records whether the callback ran on the main looper's thread; every expected
            // line needs true, for errors as well as successes.
            @Override public void onError(int code, String body) { results.add("error " + code + " " + body + " main=" + (Looper.myLooper() == Looper.getMainLooper())); }
            @Override public void onResponse(int code, String body) { results.add("ok " + code + " " + body + " main=" + (Looper.myLooper() == Looper.getMainLooper())); }
        };
    }

    @Test
    public void routesByStatusSendsTokenAndRewritesOrigin() {
        BaseApplication.getInstance().setToken("t1");
        // Scheme and host are replaced by the property's origin while path and query stay, so this
        // reaches the local server as /api/v1/x/ok?p=1, with the token sent as "Token t1" and the
        // body as JSON.
        HttpClient.post("https://game-api.example/api/v1/x/ok?p=1", "{\"k\":1}", callback());
        TestSupport.waitFor("2xx answer", () -> results.size() == 1);
        assertEquals("ok 201 {\"a\":1} main=true", results.get(0));
        assertEquals("POST /api/v1/x/ok?p=1 | Token t1 | application/json; charset=utf-8 | {\"k\":1}", seen.get(0));

        // With no token the request carries no Authorization header, logged as null; request()
        // posts its body as form data.
        BaseApplication.getInstance().setToken(null);
        HttpClient.request("http://api.teamplay.example:8080/api/v1/auth/bad", "a=1&b=2", callback());
        TestSupport.waitFor("4xx answer", () -> results.size() == 2);
        assertEquals("error 400 {\"mobile\":[\"wrong\"]} main=true", results.get(1));
        assertEquals("POST /api/v1/auth/bad | null | application/x-www-form-urlencoded; charset=utf-8 | a=1&b=2", seen.get(1));

        // Nothing listens on port 1, so the connection fails and onError gets -1 with an empty
        // body, hence the two spaces in the expected text.
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:1"); // nothing listens there
        HttpClient.get("https://backend.example/api/v1/x/ok", callback());
        TestSupport.waitFor("I/O failure", () -> results.size() == 3);
        assertEquals("error -1  main=true", results.get(2));
    }
}
