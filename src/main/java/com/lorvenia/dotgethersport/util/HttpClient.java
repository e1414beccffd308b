/*
 * All public entry points lead to send. It reads the token on the caller's thread, queues the
 * request on a shared pool, rewrites the URL through toApiUrl, reads the body with read and posts
 * the outcome back to the main looper. get sends no body. post sends JSON. request with a query
 * sends a form body, and request without one is a plain GET. The origin is read from the system
 * property on every request, so changing the property affects later calls.
 */
package com.lorvenia.dotgethersport.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvenia.dotgethersport.support.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the API. Every request goes to the one API origin (the system property
 * "dotgether.api.origin") with the path and query of the given URL. The request runs on a
 * background thread and the callback is handed to the main thread: a 2xx answer goes to
 * onResponse, any other answer and an I/O failure (code -1) to onError.
 */
public class HttpClient {

    private static final String ORIGIN_PROPERTY = "dotgether.api.origin";
    /**
     * Used when the system property is unset.
     */
    private static final String DEFAULT_ORIGIN = "http://127.0.0.1:8000";

    /**
     * At most four requests run at once. Further ones wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    public interface HttpCallback {
        void onError(int code, String body);

        void onResponse(int code, String body);
    }

    public static void get(String url, HttpCallback callback) {
        send("GET", url, null, null, callback);
    }

    public static void post(String url, String body, HttpCallback callback) {
        send("POST", url, body, "application/json; charset=utf-8", callback);
    }

    /**
     * A POST of a form body, such as "a=1&b=2".
     */
    public static void request(String url, String query, HttpCallback callback) {
        send("POST", url, query, "application/x-www-form-urlencoded; charset=utf-8", callback);
    }

    /**
     * With no query this is the same as get, not a POST.
     */
    public static void request(String url, HttpCallback callback) {
        get(url, callback);
    }

    private static void send(final String method, final String url, final String body,
                             final String contentType, final HttpCallback callback) {
        // The token is read before queuing, so a request uses the token present when it was
        // issued. With no application instance, or an empty token, no Authorization header is
        // sent.
        final String token = BaseApplication.getInstance() == null ? null : BaseApplication.getInstance().getToken();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String text;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(toApiUrl(url)).openConnection();
                    connection.setRequestMethod(method);
                    // A connect longer than 10 s or a read longer than 20 s throws and ends in
                    // code -1.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    if (!TextUtils.isEmpty(token)) {
                        connection.setRequestProperty("Authorization", "Token " + token);
                    }
                    // A null body means no output stream and no Content-Type, which is the case
                    // for every GET here.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    code = connection.getResponseCode();
                    // Codes of 400 and above are read from the error stream, which can be null.
                    // read then returns "".
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    text = read(in);
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.log(method + " " + url + " failed: " + e);
                    code = -1;
                    text = "";
                }
                final int resultCode = code;
                final String resultBody = text;
                // Posting to the main looper makes both callbacks run on the UI thread. callback
                // must not be null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200–299 count as success, so 1xx and 3xx codes also reach onError.
                        if (resultCode >= 200 && resultCode < 300) {
                            callback.onResponse(resultCode, resultBody);
                        } else {
                            callback.onError(resultCode, resultBody);
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the path and query of the URL and puts the API origin in front of them.
     */
    static String toApiUrl(String url) {
        String origin = System.getProperty(ORIGIN_PROPERTY, DEFAULT_ORIGIN);
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        String rest = url;
        // Only absolute URLs lose their host. "api/x" skips this block and becomes "/api/x".
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
            int slash = rest.indexOf('/');
            int question = rest.indexOf('?');
            if (slash < 0 || (question >= 0 && question < slash)) {
                slash = question;
            }
            rest = slash < 0 ? "" : rest.substring(slash);
        }
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        return origin + rest;
    }

    /**
     * Copies the stream in 4 KB chunks and decodes the whole result as UTF-8. A null stream gives
     * "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
