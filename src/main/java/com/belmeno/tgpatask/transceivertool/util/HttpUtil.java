/*
 * Wraps HttpURLConnection for single requests. post and get share exchange, putFile streams a
 * file, and all three go through open, which applies this instance's timeouts. Each call opens and
 * disconnects its own connection, so one HttpUtil can be reused, but the setters must run before a
 * call to take effect.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One HTTP(S) exchange with the SDK's servers; the timeouts are in ms. */
public class HttpUtil {
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 5000;

    public void setmConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setmReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /** POSTs the JSON body; the answer's body on HTTP 200, else null. */
    public String post(String url, String body) {
        return exchange("POST", url, body);
    }

    /** The answer's body on HTTP 200, else null. */
    public String get(String url) {
        return exchange("GET", url, null);
    }

    /** PUTs the file with the auth code; the HTTP status, 0 when no answer came. */
    public int putFile(String url, String authCode, String path) {
        HttpURLConnection conn = null;
        try {
            conn = open("PUT", url);
            conn.setRequestProperty("Authorization", authCode);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);
            // The file is copied straight into the request body. A missing or unreadable file
            // lands in the catch and yields 0, the same as a network failure.
            try (InputStream in = new FileInputStream(path); OutputStream out = conn.getOutputStream()) {
                in.transferTo(out);
            }
            // Any status is returned as it is and the caller decides what it means.
            // ReportBase.upload2Cos treats 200 as success and any other status as an auth failure.
            return conn.getResponseCode();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "put failed: " + e);
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String method, String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        conn.setUseCaches(false);
        return conn;
    }

    private String exchange(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url);
            // A null body, as sent by get, means no request body and no Content-Type header.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only 200 counts as success, so a 201 or 204 answer also yields null, which
            // ReportBase.report reads as an undelivered report.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e(ConfigConsts.LOG_TAG, method + " " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            // Releases the connection on every path, including the early null return and a thrown
            // exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
