/*
 * Packs a byte array into an in-memory zip archive holding one entry named "zip", and unpacks
 * archives back into bytes. unZip walks every entry but returns only the bytes of the last one,
 * and null when the archive has no entries.
 */
package com.dravovik.crashsight.crashreport.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCompress implements CompressInterface {


    public static void main(String[] args) {
    }

    @Override
    public byte[] unZip(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry entry = null;
        byte[] b = null;
        // getNextEntry moves to the next entry and read returns -1 at the end of the current one,
        // so each pass collects exactly one entry and overwrites b.
        while ((entry = zis.getNextEntry()) != null) {
            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int num = 0;
            while ((num = zis.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            b = baos.toByteArray();
            baos.flush();
            baos.close();
        }
        zis.close();
        bais.close();
        return b;
    }

    @Override
    public byte[] zip(byte[] data) throws IOException {
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        ZipEntry entry = new ZipEntry("zip");
        entry.setSize(data.length);
        zos.putNextEntry(entry);
        zos.write(data);
        zos.closeEntry();
        zos.close();
        b = bos.toByteArray();
        bos.close();
        return b;
    }
}
