package com.lorvenia.dotgethersport.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;

/** The stub server's rules the app's jobs rest on and its screens would not show wrong (plain JUnit). */
public class ApiServerRulesTest {

    private static ApiServer server;
    private static int lastStatus;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void relationshipFollowsBothSidesAndCountsMove() throws Exception {
        String a = member("17100000001"), b = member("17100000002");
        String codeB = get("/api/v1/member/members/me", b).get("invite_code").getAsString();
        String codeA = get("/api/v1/member/members/me", a).get("invite_code").getAsString();
        assertEquals("unrelated", get("/api/v1/member/members/" + codeB + "/public", a).get("relationship").getAsString());
        JsonObject answer = post("/api/v1/member/members/" + codeB + "/follow", a, "");
        assertEquals("followee", answer.get("relationship").getAsString());
        assertEquals(1, answer.get("followers_count").getAsInt());
        assertEquals("follower", get("/api/v1/member/members/" + codeA + "/public", b).get("relationship").getAsString());
        assertEquals("friend", post("/api/v1/member/members/" + codeA + "/follow", b, "").get("relationship").getAsString());
        assertEquals(1, get("/api/v1/member/members/friends", a).get("count").getAsInt());
        assertEquals("follower", post("/api/v1/member/members/" + codeB + "/unfollow", a, "").get("relationship").getAsString());
        assertEquals(0, get("/api/v1/member/members/me", a).get("friends_count").getAsInt());
        assertEquals("self", get("/api/v1/member/members/" + codeA + "/public", a).get("relationship").getAsString());
    }

    @Test
    public void pagingKeepsTheQueryAndEndsWithAnEmptyNext() throws Exception {
        String a = member("17100000003");
        for (int i = 0; i < 11; i++) {
            post("/api/v1/activity/activities", a, "{\"title\":\"t" + i + "\",\"location\":\"l\",\"start_time\":\"2000000000\","
                    + "\"end_time\":\"2000003600\",\"total_count\":\"4\",\"fee\":\"aa\",\"sport_type\":\"indoor\"}");
        }
        JsonObject first = get("/api/v1/activity/activities/detail-list?status=&sport_type=indoor", a);
        assertEquals(11, first.get("count").getAsInt());
        assertEquals("/api/v1/activity/activities/detail-list?status=&sport_type=indoor&page=2", first.get("next").getAsString());
        JsonObject second = get(first.get("next").getAsString(), a);
        assertEquals(1, second.getAsJsonArray("results").size());
        assertEquals("", second.get("next").getAsString());
        assertEquals(0, get("/api/v1/activity/activities/detail-list?status=3&sport_type=", a).get("count").getAsInt());
    }

    @Test
    public void partyAndMomentRefusals() throws Exception {
        String a = member("17100000004"), b = member("17100000005"), c = member("17100000006");
        post("/api/v1/activity/activities", a, "{\"title\":\"x\",\"location\":\"\",\"start_time\":\"\",\"fee\":\"\"}");
        assertEquals(400, lastStatus);
        assertEquals("请选择地点", lastBody.getAsJsonArray("location").get(0).getAsString());
        String id = post("/api/v1/activity/activities", a, "{\"title\":\"x\",\"location\":\"l\",\"start_time\":\"2000000000\","
                + "\"end_time\":\"2000003600\",\"total_count\":\"2\",\"fee\":\"all\",\"way\":\"noneed\"}").get("id").getAsString();
        assertEquals(1, post("/api/v1/activity/activities/" + id + "/join", b, "").get("status").getAsInt());
        assertEquals("ready", get("/api/v1/activity/activities/" + id + "/detail", a).get("status").getAsString());
        post("/api/v1/activity/activities/" + id + "/join", c, "");
        assertEquals(403, lastStatus);
        post("/api/v1/activity/activities/" + id + "/report", c, "{\"report_type\":\"fake\"}");
        assertEquals(200, lastStatus);
        assertEquals("你已经举报过该运动", post("/api/v1/activity/activities/" + id + "/report", c, "{\"report_type\":\"sex\"}").get("detail").getAsString());
        post("/api/v1/moment/moments/" + post("/api/v1/moment/moments", a, "{\"content\":\"hi\",\"photos\":[]}").get("id").getAsString() + "/delete", b, "");
        assertEquals(403, lastStatus);
    }

    private static JsonObject lastBody;

    private static String member(String mobile) throws Exception {
        call("POST", "/api/v1/auth/send-sms-code", null, "mobile=" + mobile + "&context=register");
        call("POST", "/api/v1/member/members/register", null, "mobile=" + mobile + "&code=" + server.smsCode(mobile) + "&password=secret");
        return call("POST", "/api/v1/auth/login", null, "username=" + mobile + "&password=secret").get("token").getAsString();
    }

    private static JsonObject get(String path, String token) throws Exception {
        return call("GET", path, token, null);
    }

    private static JsonObject post(String path, String token, String body) throws Exception {
        return call("POST", path, token, body);
    }

    private static JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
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
        lastStatus = connection.getResponseCode();
        InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(text);
        }
        String json = text.toString(StandardCharsets.UTF_8);
        lastBody = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        return lastBody;
    }
}
