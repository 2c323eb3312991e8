/*
 * A static reporter that posts a JSON description of the device and session to the configured
 * upload URL and returns the server's reply text. initOnce records the context, tag, user id and
 * device info the first time only. SetUploadURL can replace the URL at any time.
 * reportNetWorkByValneRia builds the body and copies the URL under the class lock, then performs
 * the blocking HTTP POST outside the lock, so it needs a background thread on Android.
 */
package com.valneria.gpm.reporter;

import android.content.Context;

import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.HttpProxyUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the report server at the upload URL that the game sets: reportNetWorkByValneRia posts
 * this device's and session's description and its network state, and answers the server's reply.
 */
public class RequestImp {
    private static String uploadURL = null;
    private static Context context = null;
    private static String tag = null;
    private static String openId = null;
    private static DeviceInfoHelper deviceInfoHelper = null;

    public static synchronized void SetUploadURL(String url) {
        uploadURL = url;
    }

    /**
     * Later calls keep the first values.
     */
    public static synchronized void initOnce(Context ctx, String moduleTag, String userId, DeviceInfoHelper dih) {
        // The context field serves as the initialised marker, so a call with a null ctx leaves a
        // later call free to initialise.
        if (context != null) {
            return;
        }
        context = ctx;
        tag = moduleTag;
        openId = userId;
        deviceInfoHelper = dih;
    }

    /**
     * Posts the report as JSON; throws when there is no URL, no init, or the server fails.
     */
    public static String reportNetWorkByValneRia(boolean launch) throws IOException, JSONException {
        String url;
        JSONObject body = new JSONObject();
        // Reading all the static state under one lock gives a consistent snapshot even if
        // SetUploadURL or initOnce run at the same time.
        synchronized (RequestImp.class) {
            if (context == null) {
                throw new IOException("reporter not initialised");
            }
            if (uploadURL == null || uploadURL.length() == 0) {
                throw new IOException("no upload url");
            }
            url = uploadURL;
            SessionState session = SessionState.getInstance();
            // "appid" carries the module tag given to initOnce, not SessionState's app id.
            body.put("appid", tag);
            body.put("openid", openId);
            body.put("device_id", session.getDeviceId());
            body.put("session_id", session.getSessionId());
            body.put("package", deviceInfoHelper.packageName);
            body.put("version", deviceInfoHelper.versionName);
            body.put("brand", deviceInfoHelper.deviceBrand);
            body.put("model", deviceInfoHelper.deviceModel);
            body.put("os", deviceInfoHelper.systemVersion);
            // Only the first element of the network status result is sent.
            body.put("network", NetworkUtil.getNetworkStatus(context).getFirst());
            body.put("launch", launch);
        }

        // Connects through HttpProxyUtil's proxy when it returns one, otherwise directly.
        HttpURLConnection conn = (HttpURLConnection) (HttpProxyUtil.getProxy() != null
                ? new URL(url).openConnection(HttpProxyUtil.getProxy()) : new URL(url).openConnection());
        try {
            // 10000 ms for both connect and read, so a stalled server ends in an exception rather
            // than a hang.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Closing the output stream completes the request body before the response code is
            // read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException.
            if (code != 200) {
                throw new IOException("server answered " + code);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
            }
            // The body is read in 1024-byte chunks until end of stream, then decoded as UTF-8.
            String reply = bos.toString("UTF-8");
            GPMLogger.logVerbose("server info: " + reply);
            return reply;
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect();
        }
    }
}
