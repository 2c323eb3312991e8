/*
 * Downloads a standalone cc JSON file for a given name when run. run resolves a base URL from
 * manifest meta-data, then tries fetchStandaloneCc up to five times, 100 ms apart, stopping at the
 * first success. Each download is written to a .tmp file in private storage and then renamed to
 * apm_standalone_cc, so the earlier file remains until a whole download has arrived.
 * storeStandaloneCc separately writes caller-supplied bytes to apm_standalone_cc_http.
 */
package com.valneria.gpm.standalonecc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CCFetcher implements Runnable {

    private static final String NULL_STRING = "NA";
    private static final String CC_FILENAME_FROM_HTTP = "apm_standalone_cc_http";
    private static final String CC_FILENAME_FROM_WEB = "apm_standalone_cc";
    private static final String CONFIG_PRE = "__apm_cc_pre";
    /**
     * In milliseconds, applied separately to connecting and to each read, so a slow stream can
     * take longer than this in total.
     */
    private static final int CONNECTION_TIME_OUT = 10000;
    /**
     * Upper bound on download attempts made by run.
     */
    private static final int MAX_FETCH_TIME = 5;

    private Context context;
    private String ccName;
    /**
     * Set true only after a successful download; run stops retrying once it is set, and it stays
     * true for this instance.
     */
    private boolean fetched = false;

    public CCFetcher(Context context, String ccName) {
        this.context = context;
        this.ccName = ccName;
    }

    /**
     * get the cc url key in manifest file
     *
     * @return target url in manifest
     */
    public static String getCcUrl(Context context) {

        // Reads meta-data key VALNERIA.CC_URL from the app's manifest and returns "NA" if the
        // package manager, the meta-data or the key is missing.
        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return NULL_STRING;
        }

        String CC_URL = "VALNERIA.CC_URL";
        String url = NULL_STRING;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                // With a default given, a missing key yields "NA".
                url = applicationInfo.metaData.getString(CC_URL, NULL_STRING);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            GPMLogger.logDebugAndroid("getManifestTargetURL" + ex.getMessage());
        }

        // fix url if not contain '/'
        if (url == null || NULL_STRING.equals(url)) {
            return url;
        }

        // Appends '/' so callers can append a file name directly; for example a value ending "cc"
        // becomes "cc/", while one already ending in '/' is left unchanged.
        if (url.charAt(url.length() - 1) != '/') {
            url += "/";
        }

        return url;
    }

    /**
     * Store cc data to file
     */
    public static void storeStandaloneCc(Context context, byte[] ccData) {
        // The old file is deleted before writing; if opening then fails, no file of that name
        // remains.
        context.deleteFile(CC_FILENAME_FROM_HTTP);

        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(CC_FILENAME_FROM_HTTP, Context.MODE_PRIVATE);

            if (fos != null) {
                fos.write(ccData);
            }
        } catch (IOException e) {
            GPMLogger.logInfo("storeStandaloneCC error: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }


    // method to go to http url
    private boolean fetchStandaloneCc(String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedOutputStream os = null;

        // The URL is base, then "pre_pub_" when the flag file exists, then ccName and "_new_json";
        // for ccName "abc" that ends "abc_new_json", or "pre_pub_abc_new_json" with the flag.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        // use the pre-release path when the flag is set
        if (FileUtil.exists(CONFIG_PRE) == true) {
           GPMLogger.logInfo("Use cdn pre_pub_");
           urlBuilder.append("pre_pub_");
        }

        urlBuilder.append(ccName).append("_new_json");

        GPMLogger.logVerbose("Begin to fetch standalone cc: " + urlBuilder.toString());

        long startTime = System.currentTimeMillis();

        try {
            URL obj = new URL(urlBuilder.toString());
            conn = (HttpURLConnection) obj.openConnection();

            if (conn == null) {
                return false;
            }

            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);

            conn.connect();

            int rc = conn.getResponseCode();

            // -1 means the response was not valid HTTP, and codes of 400 and above count as
            // failures, so the cached file stays in place.
            if (rc == -1 || rc >= 400) {
                conn.disconnect();
                GPMLogger.logWarning("url resp code : " + conn.getResponseCode());
                GPMLogger.logDebugAndroid("use cached standalone cc");
                return false;
            }

            is = conn.getInputStream();

            if (is == null) {
                GPMLogger.logDebugAndroid("use cached standalone cc, input stream is null");
                return false;
            }

            // downloaded beside the cached cc, which is replaced only once the whole file has come
            FileOutputStream fos = context.openFileOutput(CC_FILENAME_FROM_WEB + ".tmp", Context.MODE_PRIVATE);

            if (fos == null) {
                return false;
            }

            os = new BufferedOutputStream(fos);
            
            // Copies in 1 KB chunks; read returns -1 at the end of the stream.
            byte[] bytes = new byte[1024];
            int k;

            while ((k = is.read(bytes)) != -1) {
                os.write(bytes, 0, k);
            }

            // Flushing before the rename makes sure buffered bytes reach the .tmp file first.
            os.flush();
            // The old file is removed and the finished .tmp file takes its name.
            context.deleteFile(CC_FILENAME_FROM_WEB);
            context.getFileStreamPath(CC_FILENAME_FROM_WEB + ".tmp").renameTo(context.getFileStreamPath(CC_FILENAME_FROM_WEB));

            long endTime = System.currentTimeMillis();
            GPMLogger.logVerbose("standalone cc file fetch time is : " + (endTime - startTime));

            this.fetched = true;

            return true;
        } catch (Exception e) {
            // Any exception, including timeouts and I/O errors, ends this attempt with false.
            GPMLogger.logInfo("Fetch cc file error: " + e.getMessage());
        } finally {
            // The stream, connection and output are released on every path, including the early
            // returns above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }


    // download and store the cc from remote url

    @Override
    public void run() {
        // getCcUrl returns "NA" when no URL is configured.
        String url = getCcUrl(this.context);

        // when no url is configured in the manifest, use the default url
        if (url.equals(NULL_STRING)) {
            url = Tools.decodeBase64("");
        }

        // Each failed attempt sleeps 100 ms, so five failures add 500 ms of waiting; fetched also
        // ends the loop at once if an earlier run on this instance already succeeded.
        for (int i = 0; i < MAX_FETCH_TIME && !fetched; i ++) {
            if (fetchStandaloneCc(url)) {
                break;
            }

            try {
                // An interrupted sleep is ignored and the next attempt still follows.
                Thread.sleep(100);
            } catch (Exception e) {

            }

        }
    }
}
