/*
 * Every request goes through handle, which reads the query, the whole body and the Authorization
 * header into a Request and then calls the synchronized dispatch. Dispatch tries the routes in the
 * order the four areas registered them, so all handlers run one at a time over the shared
 * in-memory data. A path that only matches under another method gets 405, an unmatched path gets
 * 404, and a RuntimeException becomes 500 with its text as the detail. A 204 or empty answer is
 * sent with no body.
 */
package apiserver;

/*
 * Stand-in for the app's backend API server: a small HTTP server (JDK com.sun.net.httpserver, Gson) on
 * 127.0.0.1 that does the work of every endpoint the app calls, in memory. This file starts and stops it,
 * routes requests, identifies the caller by "Authorization: Token <t>" and holds the JSON and paging
 * helpers; Accounts, Parties, Moments and Files hold the data and answer their areas.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final int PAGE_SIZE = 10;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    final Accounts accounts;
    final Parties parties;
    final Moments moments;
    final Files files;

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("API server could not start on port " + port, e);
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        accounts = new Accounts(this);
        parties = new Parties(this);
        moments = new Moments(this);
        files = new Files(this);
        accounts.register();
        parties.register();
        moments.register();
        files.register();
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code sent to this mobile (null if none). */
    public String smsCode(String mobile) {
        synchronized (this) {
            return accounts.smsCodes.get(mobile);
        }
    }

    String origin() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ApiServer server = start(port);
        System.out.println("API server listening on " + server.origin());
    }

    // ---- routing ----

    interface Handler {
        Object handle(Request request, Matcher path) throws ApiError;
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean needsMember;
        Handler handler;
    }

    /** Adds a route; the pattern is matched against the whole path, e.g. "/api/v1/moment/moments/(\\d+)". */
    void route(String method, String pattern, boolean needsMember, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.pattern = Pattern.compile(pattern);
        route.needsMember = needsMember;
        route.handler = handler;
        routes.add(route);
    }

    /** An answer other than 200 with a JSON body: new Reply(201, obj), or raw bytes for files. */
    static class Reply {
        int status;
        Object body;
        byte[] bytes;
        String contentType;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A refusal: status and a JSON body ({"detail": ..} or {"field": [..]}). */
    static class ApiError extends Exception {
        final int status;
        final Object body;

        ApiError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    static ApiError detail(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("detail", message);
        return new ApiError(status, body);
    }

    static ApiError fieldError(String field, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(field, Collections.singletonList(message));
        return new ApiError(400, body);
    }

    static class Request {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] bytes;
        String body;
        Accounts.Member member;

        String query(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        /** The body's fields, from a JSON object or a form body; values as strings. */
        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            String text = body.trim();
            if (text.startsWith("{")) {
                JsonObject object = json();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    JsonElement value = entry.getValue();
                    fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? "" : value.toString());
                }
            } else {
                fields.putAll(parseForm(text, true));
            }
            return fields;
        }

        String field(String name) {
            String value = fields().get(name);
            return value == null ? "" : value;
        }

        JsonObject json() {
            String text = body.trim();
            if (!text.startsWith("{")) {
                return new JsonObject();
            }
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.query = parseForm(exchange.getRequestURI().getRawQuery(), true);
            request.bytes = readAll(exchange.getRequestBody());
            request.body = new String(request.bytes, StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            reply = dispatch(request, auth);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, Collections.singletonMap("detail", String.valueOf(e)));
        }
        byte[] out;
        String type;
        if (reply.bytes != null) {
            out = reply.bytes;
            type = reply.contentType;
        } else {
            out = reply.body == null ? new byte[0] : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = reply.status == 204 || out.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : out.length);
        if (!empty) {
            OutputStream stream = exchange.getResponseBody();
            stream.write(out);
        }
        exchange.close();
    }

    private synchronized Reply dispatch(Request request, String auth) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            try {
                request.member = accounts.memberForAuthorization(auth);
                if (route.needsMember && request.member == null) {
                    throw detail(401, "身份认证信息未提供。");
                }
                Object result = route.handler.handle(request, matcher);
                return result instanceof Reply ? (Reply) result : new Reply(200, result);
            } catch (ApiError e) {
                return new Reply(e.status, e.body);
            }
        }
        return pathKnown
                ? new Reply(405, Collections.singletonMap("detail", "方法 \"" + request.method + "\" 不被允许。"))
                : new Reply(404, Collections.singletonMap("detail", "未找到。"));
    }

    // ---- helpers ----

    /** One page of items as {count, next, previous, page, pages, results}; next and previous are paths, "" at the ends. */
    static Map<String, Object> page(Request request, List<?> items) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(request.query("page")));
        } catch (NumberFormatException ignored) {
        }
        int count = items.size();
        int pages = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(count, (page - 1) * PAGE_SIZE);
        int to = Math.min(count, from + PAGE_SIZE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", count);
        result.put("next", page < pages ? pageLink(request, page + 1) : "");
        result.put("previous", page > 1 ? pageLink(request, Math.min(page - 1, pages)) : "");
        result.put("page", page);
        result.put("pages", pages);
        result.put("results", new ArrayList<>(items.subList(from, to)));
        return result;
    }

    private static String pageLink(Request request, int page) {
        StringBuilder link = new StringBuilder(request.path).append('?');
        for (Map.Entry<String, String> entry : request.query.entrySet()) {
            if (!entry.getKey().equals("page")) {
                link.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
            }
        }
        return link.append("page=").append(page).toString();
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * a=1&b=2 to a map; values are URL-decoded where they can be; with plusIsSpace a "+" is a
     * space, as in any form body or query.
     */
    static Map<String, String> parseForm(String text, boolean plusIsSpace) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key, plusIsSpace), decode(value, plusIsSpace));
        }
        return map;
    }

    private static String decode(String text, boolean plusIsSpace) {
        String decoded;
        try {
            decoded = URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = text;
        }
        // A raw UTF-8 request line reaches us as ISO-8859-1 characters: turn them back.
        boolean latin = false;
        for (char c : decoded.toCharArray()) {
            if (c > 0xFF) {
                return decoded;
            }
            latin |= c >= 0x80;
        }
        return latin ? new String(decoded.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : decoded;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Great-circle distance in metres (haversine). */
    static long distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    static Map<String, Object> message(String text) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("detail", text);
        return body;
    }
}
