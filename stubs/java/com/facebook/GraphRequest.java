/*
 * Stand-in for the Facebook SDK's Graph requests (an AAR): uploads of the logged-in user's media.
 * The Graph server is the one the system property facebook.graph.url names (a local stand-in);
 * with none set, a request fails. The body is PUT under the path; progress and the answer come on
 * the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {
    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    /** afterSuccess (may be null) runs on the main thread before the callback of a success. */
    public static void upload(final String path, final AccessToken token, final InputStream body, final long length,
                              final String contentType, final Runnable afterSuccess, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = put(path, token, body, length, contentType, callback, main);
            main.post(() -> {
                if (response.getError() == null && afterSuccess != null) {
                    afterSuccess.run();
                }
                callback.onCompleted(response);
            });
        }, "GraphUpload").start();
    }

    private static GraphResponse put(String path, AccessToken token, InputStream body, long length,
                                     String contentType, final Callback callback, Handler main) {
        String base = System.getProperty(GRAPH_URL_PROPERTY);
        HttpURLConnection connection = null;
        try (InputStream in = body) {
            if (base == null || base.isEmpty()) {
                return new GraphResponse(new FacebookRequestError(-1, "no Graph server set (" + GRAPH_URL_PROPERTY + ")"), path);
            }
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "OAuth " + token.getToken());
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (callback instanceof OnProgressCallback) {
                        final long current = sent;
                        main.post(() -> ((OnProgressCallback) callback).onProgress(current, length));
                    }
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                return new GraphResponse(new FacebookRequestError(status, connection.getResponseMessage()), path);
            }
            return new GraphResponse(null, path);
        } catch (IOException e) {
            return new GraphResponse(new FacebookRequestError(-1, e.toString()), path);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
