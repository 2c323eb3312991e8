/*
 * Hands out compressors by numeric code, building a new instance on every call.
 */
package com.dravovik.crashsight.crashreport.common.utils.compress;

public class CompressFactory {
    private static GZipCompress gzip;
    private static ZipCompress zip;

    /**
     * 1:zip
     * 2:gzip
     */
    public static CompressInterface getCompress(int type) {
        // Any code other than 1 or 2 yields null, so callers must check before use.
        if (type == 1) {
            return getZipCompress();
        } else if (type == 2) {
            return getGZipCompress();
        }
        return null;
    }

    public static CompressInterface getGZipCompress() {
        return new GZipCompress();
    }

    public static CompressInterface getZipCompress() {
        return new ZipCompress();
    }
}
