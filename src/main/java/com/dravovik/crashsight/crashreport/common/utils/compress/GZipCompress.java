/*
 * Compresses and restores whole byte arrays in memory with the gzip format, with no file or
 * network I/O involved.
 */
package com.dravovik.crashsight.crashreport.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipCompress implements CompressInterface {

    @Override
    public byte[] unZip(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream zis = new GZIPInputStream(bais);
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int num = 0;
        // Inflates in 1024-byte chunks until read returns -1, so output of any size accumulates in
        // baos.
        while ((num = zis.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, num);
        }
        data = baos.toByteArray();
        baos.flush();
        baos.close();
        zis.close();
        bais.close();
        return data;
    }

    @Override
    public byte[] zip(byte[] data) throws IOException {
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(bos);
        zos.write(data);
        // The stream is finished and closed before toByteArray so the gzip trailer is part of the
        // returned bytes; reading bos earlier would give a truncated stream that unZip cannot
        // restore.
        zos.finish();
        zos.close();
        b = bos.toByteArray();
        bos.close();
        return b;
    }

}
