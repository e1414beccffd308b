package com.lorvenia.dotgethersport;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.PreferenceStore;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Robolectric tests: one stub API server per JVM (HttpClient is pointed at it through the
 * dotgether.api.origin property), waiting on the paused main looper, and members made over plain HTTP.
 */
public final class TestSupport {

    private static ApiServer server;

    private TestSupport() {
    }

    /** A signed-up member: mobile, token, invite code. */
    public static final class Member {
        public String mobile, token, code;
    }

    public static final String PASSWORD = "secret123";
    private static int nextMobile = (int) (System.nanoTime() % 1000000);

    /** Signs a new member up with a fresh mobile and the given nickname. */
    public static synchronized Member member(String nickname) {
        Member member = new Member();
        member.mobile = String.format("1375%07d", nextMobile++);
        member.token = signUp(member.mobile, PASSWORD, nickname);
        member.code = JsonParser.parseString(call("GET", "/api/v1/member/members/me", member.token, null))
                .getAsJsonObject().get("invite_code").getAsString();
        return member;
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Whether HttpClient runs and queues no request: every answer has been handed to the main thread. */
    public static boolean httpIdle() {
        ThreadPoolExecutor http = ReflectionHelpers.getStaticField(HttpClient.class, "executor");
        return http.getActiveCount() == 0 && http.getQueue().isEmpty();
    }

    /** Idles the main looper and sleeps in small steps until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers a member (SMS code, register, login, nickname) and returns their token. */
    public static String signUp(String mobile, String password, String nickname) {
        ApiServer api = server();
        call("POST", "/api/v1/auth/send-sms-code", null, form("mobile", mobile, "context", "register"));
        call("POST", "/api/v1/member/members/register", null,
                form("mobile", mobile, "code", api.smsCode(mobile), "password", password));
        String token = login(mobile, password);
        try {
            call("POST", "/api/v1/member/members/me", token, new JSONObject().put("nickname", nickname).toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return token;
    }

    /** Logs in over HTTP and signs the app in: token and profile on BaseApplication, token in preferences. */
    public static ProfileBean signIn(String mobile, String password) {
        String token = login(mobile, password);
        ProfileBean profile = ProfileBean.getBean(call("GET", "/api/v1/member/members/me", token, null));
        BaseApplication app = BaseApplication.getInstance();
        app.setToken(token);
        app.setProfile(profile);
        PreferenceStore.put(app, PreferenceStore.KEY_TOKEN, token);
        return profile;
    }

    private static String login(String mobile, String password) {
        try {
            return new JSONObject(call("POST", "/api/v1/auth/login", null, form("username", mobile, "password", password)))
                    .getString("token");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String form(String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return body.toString();
    }

    /** One request to the stub server; a status other than 2xx fails the test with the answer. */
    public static String call(String method, String path, String token, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(answer);
                in.close();
            }
            String text = answer.toString(StandardCharsets.UTF_8);
            if (code / 100 != 2) {
                throw new AssertionError(method + " " + path + " answered " + code + ": " + text);
            }
            return text;
        } catch (IOException e) {
            throw new AssertionError(method + " " + path + " failed", e);
        }
    }
}
