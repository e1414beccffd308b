package com.lorvenia.dotgethersport.moments;

import com.lorvenia.dotgethersport.TestSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Moments made and read over plain HTTP as a given member, to set up and check the tests' screens. */
final class MomentsApi {

    private MomentsApi() {
    }

    /** Posts a moment with the given number of (made-up) photo URLs; returns its id. */
    static String post(String token, String content, int photos) {
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < photos; i++) {
                list.put(new JSONObject().put("url", upload("p" + i + ".png")));
            }
            JSONObject body = new JSONObject().put("content", content).put("photos", list);
            return json(call("POST", "/api/v1/moment/moments", token, body.toString())).getString("id");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a small PNG as AVFile does; returns the URL the server gives it. */
    static String upload(String name) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            HttpURLConnection connection = (HttpURLConnection) new URL(origin() + "/api/v1/files?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(png.toByteArray());
            }
            return json(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
    }

    static String origin() {
        return "http://127.0.0.1:" + TestSupport.server().port();
    }

    /** One request; a status other than 2xx fails the test with the answer. */
    static String call(String method, String path, String token, String body) {
        return TestSupport.call(method, path, token, body);
    }
}
