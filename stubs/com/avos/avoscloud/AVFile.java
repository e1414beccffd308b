// Stand-in for LeanCloud's com.avos.avoscloud.AVFile (file storage): uploads the file's bytes to the
// API server stub (POST <origin>/api/v1/files?name=<name>, origin from the system property
// dotgether.api.origin) and keeps the URL it answers.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AVFile {

    private final String name;
    private final byte[] data;
    private String url;

    private AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        File file = new File(absoluteLocalPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        try {
            return new AVFile(name, readAll(new FileInputStream(file)));
        } catch (IOException e) {
            throw new FileNotFoundException(absoluteLocalPath + ": " + e.getMessage());
        }
    }

    public String getUrl() {
        return url;
    }

    public void saveInBackground(final SaveCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    url = upload();
                } catch (Exception e) {
                    error = new AVException(-1, e.toString());
                }
                final AVException result = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.done(result);
                        }
                    }
                });
            }
        }).start();
    }

    private String upload() throws IOException {
        String origin = System.getProperty("dotgether.api.origin", "http://127.0.0.1:8000");
        URL target = new URL(origin + "/api/v1/files?name=" + URLEncoder.encode(name, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), "UTF-8");
            if (code / 100 != 2) {
                throw new IOException("upload failed: " + code + " " + body);
            }
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.get("url").getAsString();
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
