package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests and encodings for attachment names and the object store's customer key. A null text
 * counts as "".
 */
public final class AttachmentUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AttachmentUtil() {
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 32 upper-case hex digits.
     */
    public static String toMd5String(String text) {
        byte[] digest = md5(text);
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[digest[i] & 0x0f];
        }
        return new String(out);
    }

    public static String toBase64String(String text) {
        return Base64.encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    /**
     * Base64 of the 16 raw bytes of the MD5 digest.
     */
    public static String toMd5ByteToBase64String(String text) {
        return Base64.encodeToString(md5(text), Base64.NO_WRAP);
    }
}
