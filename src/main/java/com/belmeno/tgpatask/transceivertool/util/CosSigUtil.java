/*
 * Supplies random UUID strings and streamed MD5 digests of files for the upload code.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

/** Ids and file digests for the upload signatures. */
public final class CosSigUtil {
    private CosSigUtil() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** The file's MD5 in lower-case hex, or "" when it can't be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop. The 8 KB buffer means a large
            // file is digested chunk by chunk instead of being read whole.
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x on a byte prints its unsigned value as two digits, so -1 becomes "ff" and
                // the 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtil.e("CosSigUtil", e.toString());
            return "";
        }
    }
}
