/*
 * Contract for in-memory codecs where unZip reverses zip; both may throw IOException.
 */
package com.dravovik.crashsight.crashreport.common.utils.compress;

import java.io.IOException;

public interface CompressInterface {
    /**
     * 解压缩
     */
    byte[] unZip(byte[] data) throws IOException;

    /**
     * 压缩
     */
    byte[] zip(byte[] data) throws IOException;
}
