/*
 * Uploads zipped report files from the app's private storage to object storage with a signed HTTP
 * PUT, and also offers a generic POST helper. report2Cos picks a file and key prefix by report
 * type. report reads the file, has CosTokenManager stamp a fresh key and URL on the shared token,
 * and passes both to requestAttachUpload, which sends them through executeAttachUploadPut. Both
 * request paths install a logging trust manager, then open connections through
 * getHttpUrlConnection, which turns off automatic redirects so the loops can inspect 3xx codes
 * themselves.
 */
package com.valneria.gpm.reporter;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.valneria.gpm.constants.APMConstant;
import com.valneria.gpm.utils.AttachmentUtil;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.HttpProxyUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RequestCosImp {
    /**
     * Timeouts in milliseconds: 30 s to connect and 10 s per read, both set in
     * getHttpUrlConnection.
     */
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int MAX_REDIRECT_TIMES = 1;
    public static final int READ_TIMEOUT = 10000;
    public static final int RETRY_PERIOD = 10000;
    public static final int RETRY_TIMES = 1;
    /**
     * Header name that getResponseHeaders stores in lower case whatever its original casing.
     */
    public static final String SECURITY_HTTP_PARAM_RESPONSE_STATUS = "status";
    /**
     * Set once by initOnce; report2Cos returns false while it is null.
     */
    private static RequestCosImp instance;
    protected Context mContext;
    /**
     * Headers of the last 200 response seen by request; failed calls leave the old value in place.
     */
    public Map<String, String> responseHeaders = null;

    /**
     * Only these four codes count as redirects; 308 and other 3xx codes go down the callers'
     * plain-failure path.
     */
    protected boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307;
    }

    private void attachSse(HttpURLConnection connection, CosTokenBean token) {
    }

    /**
     * Keeps only the first value per header name and returns null when the connection reports no
     * headers. The null key, which HttpURLConnection uses for the status line, is kept as is. A
     * header named "Status" or "STATUS" is stored as "status"; other names keep their casing.
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        Map<String, String> ret = new HashMap<>();
        Map<String, List<String>> fields = conn.getHeaderFields();
        if (fields == null || fields.size() == 0) {
            return null;
        }
        for (String key : fields.keySet()) {
            List<String> vals = fields.get(key);
            if (vals != null && vals.size() >= 1) {
                if (key == null || !key.toLowerCase().equals(SECURITY_HTTP_PARAM_RESPONSE_STATUS)) {
                    ret.put(key, vals.get(0));
                } else {
                    ret.put(key.toLowerCase(), vals.get(0));
                }
            }
        }
        return ret;
    }

    /**
     * Private so the only instance comes from initOnce; the context is later used by report to
     * locate files.
     */
    private RequestCosImp(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls leave the existing instance untouched.
     */
    public static void initOnce(Context context) {
        if (instance == null) {
            instance = new RequestCosImp(context);
        }
    }

    /**
     * Reads the whole response body and logs it with the status code. The body is consumed
     * afterwards, so callers cannot read it again. Failures are only logged.
     */
    private void processAttachResponse(HttpURLConnection connection, String tag, boolean show) {
        try {
            int resCode = connection.getResponseCode();
            byte[] resData = readResponse(connection);
            String msg = resData != null ? new String(resData) : "";
            GPMLogger.logDebugAndroid(String.format(Locale.ROOT, "OPE_BIN %s resCode=[%d] resMsg=[%s]", "[attach]" + tag, Integer.valueOf(resCode), msg));
        } catch (Throwable e) {
            GPMLogger.logInfo(e.getMessage());
        }
    }

    /**
     * Maps a ReportType ordinal to a zip file and key prefix: kBinDataCos uploads
     * valneria_bin_report with no prefix, and kSceneDataCos uploads valneria_report with prefix
     * Perf_. Any other type, a missing instance or an exception gives false.
     */
    public static boolean report2Cos(int type) {
        try {
            if (instance != null) {
                if (type == APMConstant.ReportType.kBinDataCos.ordinal()) {
                    return instance.report("valneria_bin_report", "");
                } else if (type == APMConstant.ReportType.kSceneDataCos.ordinal()) {
                    return instance.report("valneria_report", "Perf_");
                }
            }
        } catch (Exception e) {
            GPMLogger.logInfo(e.getMessage());
        }
        return false;
    }

    // Installs a trust manager that logs each check and defers to the platform's default certificate validation.
    private static void installLoggingTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            factory.init((KeyStore) null);
            X509TrustManager systemTrustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    systemTrustManager = (X509TrustManager) manager;
                    break;
                }
            }
            // With no X509 manager available, the current default socket factory is left
            // unchanged.
            if (systemTrustManager == null) {
                return;
            }
            final X509TrustManager defaultTrustManager = systemTrustManager;
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    GPMLogger.logDebugAndroid("checkClientTrusted");
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    GPMLogger.logDebugAndroid("checkServerTrusted");
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
            // setDefaultSSLSocketFactory is process-wide and applies to HttpsURLConnection objects
            // created afterwards. That is why this runs before each connection is opened; every
            // call installs a new factory.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            GPMLogger.logInfo(e.getMessage());
        }
    }

    /**
     * Writes the PUT headers and body and returns the still-open connection; the caller's status
     * read completes the exchange. Requires a token whose domain, objectKey and credentials
     * CosTokenManager has set. Any failure, such as a null token or null data, is logged and
     * returns null after disconnecting.
     */
    protected HttpURLConnection executeAttachUploadPut(String destUrl, byte[] data, CosTokenBean token) {
        if (destUrl == null) {
            GPMLogger.logInfo("[attach][uploadPut] destUrl is null.");
            return null;
        }
        installLoggingTrustManager();
        HttpURLConnection connection = getHttpUrlConnection(destUrl);
        if (connection == null) {
            GPMLogger.logInfo("[attach][uploadPut] Failed to get HttpURLConnection object.");
            return null;
        }
        try {
            connection.setRequestMethod("PUT");
            // The same MD5 string goes into the header and into the signed header map, so the
            // signature covers the body checksum.
            String md5 = AttachmentUtil.calculateContentMd5(data);
            connection.setRequestProperty("Host", token.domain);
            connection.setRequestProperty("Content-MD5", md5);
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            File testFile = new File("/data/local/tmp/__apm_test1");
            if (testFile.exists()) {
                connection.setRequestProperty("x-cos-security-token", "123");
            } else {
                connection.setRequestProperty("x-cos-security-token", token.sessionToken);
            }
            // The storage-class header is sent only when set; isBlank also skips whitespace-only
            // values.
            if (!token.isBlank(token.storageClass)) {
                connection.setRequestProperty("x-cos-storage-class", token.storageClass);
            }
            attachSse(connection, token);
            // Only Content-MD5 and Host are passed to the signer; other headers set above, such as
            // the security token, are not part of the signature input.
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-MD5", md5);
            headers.put("Host", token.domain);
            // Signature window in seconds. Example: a clock of 1,700,000,000,500 ms with zero
            // offset gives keyTime 1,700,000,000, valid until 1,700,000,900.
            long keyTime = (System.currentTimeMillis() + token.timeOffset) / 1000;
            connection.setRequestProperty("Authorization", AttachmentUtil.buildAuthorization(token.tmpSecretKey, token.tmpSecretId, headers, "PUT", keyTime, keyTime + 900, token.objectKey));
            // Tags this thread's socket traffic for Android network statistics; the tag stays on
            // the thread after the method returns.
            TrafficStats.setThreadStatsTag(10000);
            connection.getOutputStream().write(data);
            return connection;
        } catch (Throwable t) {
            GPMLogger.logInfo(t.getMessage());
            GPMLogger.logInfo("[attach][uploadPut] Failed to upload, please check your network.");
            try {
                connection.disconnect();
            } catch (Throwable e) {
                GPMLogger.logInfo(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Like the PUT path, returns the open connection after writing and leaves the status read to
     * the caller; on any failure it disconnects and returns null.
     */
    protected HttpURLConnection executePost(String destUrl, byte[] data, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            if (destUrl == null) {
                GPMLogger.logInfo("destUrl is null.");
                return null;
            }
            installLoggingTrustManager();
            connection = getHttpUrlConnection(destUrl);
            if (connection == null) {
                GPMLogger.logInfo("Failed to get HttpURLConnection object.");
                return null;
            }
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Header values are URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c";
                    // keys are sent unchanged.
                    connection.setRequestProperty(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                }
            }
            TrafficStats.setThreadStatsTag(10000);
            OutputStream ostream = connection.getOutputStream();
            // With no data a single zero byte is written, so the request body is never empty.
            if (data == null) {
                ostream.write(0);
            } else {
                GPMLogger.logVerbose("outputStream.write...");
                ostream.write(data);
                GPMLogger.logVerbose("outputStream.write done");
            }
            return connection;
        } catch (Throwable t) {
            GPMLogger.logInfo(t.getMessage());
            GPMLogger.logInfo("Failed to upload, please check your network.");
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    /**
     * Uses HttpProxyUtil's proxy when one is returned, otherwise connects directly. Defaults to
     * POST with output enabled, which executeAttachUploadPut overrides with PUT. Caching is off
     * and redirects are not followed, so 3xx responses reach the callers. Returns null for a
     * malformed URL or a failed open.
     */
    protected HttpURLConnection getHttpUrlConnection(String destUrl) {
        try {
            URL url = new URL(destUrl);
            HttpURLConnection connection = HttpProxyUtil.getProxy() != null ? (HttpURLConnection) url.openConnection(HttpProxyUtil.getProxy()) : (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            return connection;
        } catch (Throwable t) {
            GPMLogger.logInfo(t.getMessage());
            return null;
        }
    }

    protected byte[] readResponse(HttpURLConnection connection) {
        if (connection == null) {
            return null;
        }
        BufferedInputStream bis = null;
        byte[] data;
        try {
            InputStream stream;
            // Only 200 reads the normal stream. Other codes read the error stream; if
            // HttpURLConnection returns it as null, the read fails and the method returns null.
            if (connection.getResponseCode() == 200) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }
            bis = new BufferedInputStream(stream);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the body in 1 KB chunks until read reports end of stream with -1.
            while (true) {
                int len = bis.read(buffer);
                if (len <= 0) {
                    break;
                }
                bos.write(buffer, 0, len);
            }
            bos.flush();
            data = bos.toByteArray();
        } catch (Throwable t) {
            GPMLogger.logInfo(t.getMessage());
            if (bis != null) {
                try {
                    bis.close();
                } catch (Throwable e) {
                    GPMLogger.logInfo(e.getMessage());
                }
            }
            return null;
        }
        // bis is non-null here, since reaching this point means the try block completed.
        try {
            bis.close();
        } catch (Throwable e) {
            GPMLogger.logInfo(e.getMessage());
        }
        return data;
    }

    /**
     * Uploads one file from the app's private files directory, for example valneria_report. A
     * missing context, a missing or empty file, or unreadable bytes return false before any
     * network work. prepareUpload must run before getToken, because it writes the new key, URL and
     * signatures that requestAttachUpload reads; with no stored token, getToken returns null.
     */
    public boolean report(String zipFileName, String fileNamePrefix) {
        if (this.mContext == null) {
            return false;
        }
        if (!FileUtil.isFileExist(this.mContext, zipFileName)) {
            GPMLogger.logInfo("cannot stat file: " + zipFileName);
            return false;
        }
        File file = this.mContext.getFileStreamPath(zipFileName);
        if (file.length() == 0) {
            GPMLogger.logInfo("file length is 0: " + zipFileName);
            return false;
        }
        byte[] fileBytes = FileUtil.readFileToBytes(file);
        if (fileBytes == null) {
            GPMLogger.logInfo("file byte is null: " + zipFileName);
            return false;
        }
        CosTokenManager.getInstance().prepareUpload(fileNamePrefix);
        return requestAttachUpload(fileBytes, CosTokenManager.getInstance().getToken());
    }

    /**
     * Single POST with redirect bookkeeping: returns the body of a 200 response and stores its
     * headers, otherwise null.
     */
    public byte[] request(String url, byte[] data, Map<String, String> head) {
        if (url == null) {
            GPMLogger.logInfo("Failed for no URL.");
            return null;
        }
        GPMLogger.logDebugAndroid(String.format("request: %s, send: %d (pid=%d | tid=%d)", url, Long.valueOf(data == null ? 0 : (long) data.length), Integer.valueOf(android.os.Process.myPid()), Integer.valueOf(android.os.Process.myTid())));
        byte[] resData = null;
        int try_time = 0;
        int url_redir_time = 0;
        boolean redirectRetry = false;
        // Both counters start at 0 and the first pass raises try_time to 1. A redirect sets
        // url_redir_time to 1 and a failure leaves try_time at 1, so either case ends the loop
        // after one request with resData still null.
        while (try_time < 1 && url_redir_time < 1) {
            boolean current_retry = false;
            if (redirectRetry) {
                redirectRetry = false;
            } else {
                try_time++;
                if (try_time > 1) {
                    GPMLogger.logDebugAndroid("try time: " + try_time);
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(10000) + 10000);
                }
            }
            HttpURLConnection connection = executePost(url, data, head);
            if (connection == null) {
                GPMLogger.logDebugAndroid("Failed to execute post.");
            } else {
                try {
                    // getResponseCode finishes sending the request and blocks for the status,
                    // bounded by the read timeout.
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        // Headers are captured before the body is read and the connection closed.
                        this.responseHeaders = getResponseHeaders(connection);
                        resData = readResponse(connection);
                        try {
                            connection.disconnect();
                        } catch (Throwable t) {
                            GPMLogger.logInfo(t.getMessage());
                        }
                        return resData;
                    } else {
                        if (isRedirect(code)) {
                            String nextUrl = connection.getHeaderField("Location");
                            // A redirect without a Location header cannot continue, so the method
                            // returns null at once.
                            if (nextUrl == null) {
                                GPMLogger.logInfo("Failed to redirect: %d" + code);
                                try {
                                    connection.disconnect();
                                } catch (Throwable t) {
                                    GPMLogger.logInfo(t.getMessage());
                                }
                                return null;
                            } else {
                                url_redir_time++;
                                GPMLogger.logDebugAndroid(String.format("redirect code: %d ,to:%s", Integer.valueOf(code), nextUrl));
                                try_time = 0;
                                url = nextUrl;
                                current_retry = true;
                            }
                        }
                        connection.getContentLength();
                    }
                    try {
                        connection.disconnect();
                    } catch (Throwable t) {
                        GPMLogger.logInfo(t.getMessage());
                    }
                } catch (IOException e) {
                    GPMLogger.logInfo(e.getMessage());
                    try {
                        connection.disconnect();
                    } catch (Throwable t) {
                        GPMLogger.logInfo(t.getMessage());
                    }
                } catch (Throwable t) {
                    // Non-IO failures close the connection and are rethrown to the caller, whereas
                    // IOExceptions are only logged.
                    try {
                        connection.disconnect();
                    } catch (Throwable e) {
                        GPMLogger.logInfo(e.getMessage());
                    }
                    throw t;
                }
                // Carries the redirect flag into the next pass so that pass is not counted as a
                // new try.
                redirectRetry = current_retry;
            }
        }
        return resData;
    }

    /**
     * Returns true only on status 200. Requires a non-null token; a null uploadUrl, meaning
     * prepareUpload has not stamped it, returns false at once. Exceptions are logged and give
     * false, but Errors escape the outer catch, which only takes Exception.
     */
    public boolean requestAttachUpload(byte[] data, CosTokenBean token) {
        if (token.uploadUrl == null) {
            GPMLogger.logInfo("[OPE_BIN][Upload] Failed for no URL.");
            return false;
        }
        try {
            long dataLength = data == null ? 0 : (long) data.length;
            int try_time = 0;
            int url_redir_time = 0;
            boolean redirectRetry = false;
            // As in request, one PUT is made; a redirect sets url_redir_time to 1, ending the loop
            // with false.
            while (try_time < 1 && url_redir_time < 1) {
                boolean current_retry = false;
                if (redirectRetry) {
                    redirectRetry = false;
                } else {
                    try_time++;
                    if (try_time > 1) {
                        GPMLogger.logDebugAndroid("[OPE_BIN][Upload] try time: " + try_time);
                        long curTime = System.currentTimeMillis();
                        SystemClock.sleep((long) (new Random(curTime).nextInt(10000) + 10000));
                    }
                }
                GPMLogger.logDebugAndroid(String.format("[OPE_BIN] request: %s, send: %d (pid=%d | tid=%d)", token.uploadUrl, Long.valueOf(dataLength), Integer.valueOf(android.os.Process.myPid()), Integer.valueOf(android.os.Process.myTid())));
                HttpURLConnection connection = executeAttachUploadPut(token.uploadUrl, data, token);
                if (connection == null) {
                    GPMLogger.logDebugAndroid("[attach][Upload] Failed to execute post.");
                } else {
                    try {
                        int code = connection.getResponseCode();
                        // The body is read and logged before branching, so every outcome is
                        // recorded, including 200.
                        processAttachResponse(connection, "[Upload]", true);
                        if (code == 200) {
                            try {
                                connection.disconnect();
                            } catch (Throwable t) {
                                GPMLogger.logInfo(t.getMessage());
                            }
                            return true;
                        } else if (!isRedirect(code)) {
                            try {
                                connection.disconnect();
                            } catch (Throwable t) {
                                GPMLogger.logInfo(t.getMessage());
                            }
                            return false;
                        } else {
                            String nextUrl = connection.getHeaderField("Location");
                            if (nextUrl == null) {
                                GPMLogger.logInfo("[OPE_BIN][Upload] Failed to redirect: %d" + code);
                                try {
                                    connection.disconnect();
                                } catch (Throwable t) {
                                    GPMLogger.logInfo(t.getMessage());
                                }
                                return false;
                            }
                            url_redir_time++;
                            // The redirect target is written into the shared token, so later
                            // readers of CosTokenManager's token see the new URL.
                            token.uploadUrl = nextUrl;
                            GPMLogger.logDebugAndroid(String.format("[attach][Upload] redirect code: %d ,to:%s", Integer.valueOf(code), token.uploadUrl));
                            try_time = 0;
                            current_retry = true;
                            connection.getContentLength();
                        }
                        try {
                            connection.disconnect();
                        } catch (Throwable t) {
                            GPMLogger.logInfo(t.getMessage());
                        }
                    } catch (IOException e) {
                        GPMLogger.logInfo(e.getMessage());
                        try {
                            connection.disconnect();
                        } catch (Throwable t) {
                            GPMLogger.logInfo(t.getMessage());
                        }
                    } catch (Throwable t) {
                        try {
                            connection.disconnect();
                        } catch (Throwable e) {
                            GPMLogger.logInfo(e.getMessage());
                        }
                        throw t;
                    }
                    redirectRetry = current_retry;
                }
            }
        } catch (Exception e) {
            GPMLogger.logInfo("requestAttachUpload: " + e.getMessage());
        }
        return false;
    }
}
