package com.valneria.gpm.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing for uploads to object storage: the body's MD5, the request's HMAC-SHA1 authorization
 * built from the temporary key, and the upload signatures of a file name.
 */
public class AttachmentUtil {

    /**
     * Base64 of the MD5 of data.
     */
    public static String calculateContentMd5(byte[] data) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        return Base64.encodeToString(md5, Base64.NO_WRAP);
    }

    /**
     * The authorization value for one request: the key time, the signed header names and the
     * signature over method, path and headers, valid from startTime to endTime (seconds).
     */
    public static String buildAuthorization(String secretKey, String secretId, Map<String, String> headers,
                                            String method, long startTime, long endTime, String objectKey) throws Exception {
        String keyTime = startTime + ";" + endTime;
        String signKey = hmacSha1Hex(secretKey, keyTime);

        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sorted.put(entry.getKey().toLowerCase(Locale.ROOT), urlEncode(entry.getValue()));
        }
        StringBuilder headerList = new StringBuilder();
        StringBuilder httpHeaders = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (headerList.length() > 0) {
                headerList.append(';');
                httpHeaders.append('&');
            }
            headerList.append(entry.getKey());
            httpHeaders.append(entry.getKey()).append('=').append(entry.getValue());
        }

        String httpString = method.toLowerCase(Locale.ROOT) + "\n" + objectKey + "\n\n" + httpHeaders + "\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + sha1Hex(httpString) + "\n";
        String signature = hmacSha1Hex(signKey, stringToSign);

        return "q-sign-algorithm=sha1&q-ak=" + secretId + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=" + headerList + "&q-url-param-list=&q-signature=" + signature;
    }

    /**
     * SHA-1 of the name, as upper-case hex.
     */
    public static String createUploadSignature(String name) throws Exception {
        return Utils.byte2Hex(MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of the name, as upper-case hex: the seed the signature is checked with.
     */
    public static String createUploadSignatureSeed(String name) throws Exception {
        return Utils.byte2Hex(MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hmacSha1Hex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Utils.byte2Hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
    }

    private static String sha1Hex(String data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8));
        return Utils.byte2Hex(digest).toLowerCase(Locale.ROOT);
    }

    private static String urlEncode(String value) throws Exception {
        return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
