/*
 * Checks the compressors that CompressFactory returns by type number. Zip and gzip must each give
 * output of another length that unpacks to the input, and the zip reader must not read gzip
 * output.
 */
package com.dravovik.crashsight.crashreport.common.utils.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class CompressTest {

    @Test
    public void zipAndGzipRoundTrip() throws IOException {
        byte[] data = new byte[5000];
        // A fixed seed gives the same 5000 random bytes on every run. Such bytes hardly compress,
        // so the container overhead alone makes the packed length differ.
        new Random(7).nextBytes(data);
        for (int type = 1; type <= 2; type++) {
            CompressInterface compress = CompressFactory.getCompress(type);
            byte[] packed = compress.zip(data);
            assertNotEquals(data.length, packed.length);
            assertArrayEquals(data, compress.unZip(packed));
        }
    }

    @Test
    public void eachTypeReadsOnlyItsOwnFormat() throws IOException {
        byte[] data = "crash log".getBytes("UTF-8");
        // Type 3 has no compressor, so the factory returns null.
        assertNull(CompressFactory.getCompress(3));
        // gzip bytes hold no zip entry, so the zip reader finds nothing.
        assertNull(CompressFactory.getZipCompress().unZip(CompressFactory.getGZipCompress().zip(data)));
    }
}
