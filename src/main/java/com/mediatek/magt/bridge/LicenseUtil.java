/*
 * Picks the license bytes for one application out of the cached app license. The first four bytes
 * of lic, read little-endian, are the lookup hash. The cached license is parsed as a bundle of
 * tagged records unless it is longer than four bytes and its first four bytes differ from
 * 'A','L','@','{'. The record whose tag equals the hash is returned, otherwise the cached license
 * is returned unchanged. result.loaded reports whether a record was extracted.
 */
package com.mediatek.magt.bridge;

import android.util.Log;

import com.mediatek.magt.MAGTInitCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class LicenseUtil {

    /**
     * Shared scratch space for skipping unmatched record payloads. A payload longer than 2048
     * bytes throws inside the parse and is caught, which ends the search with nothing loaded.
     * Because the buffer is static, concurrent calls write into the same array.
     */
    public static final byte[] skipBuffer = new byte[2048];

    /**
     * lic must hold at least four bytes. The returned array is the matched payload, the whole
     * cached license, or null when the cache holds none.
     */
    public static byte[] findLicense(MAGTInitCache initCache, byte[] lic, LicenseResult result) {
        boolean loaded = false;
        boolean isLicensePlain = true;

        int appHash = ByteBuffer.wrap(lic, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Log.d("LicenseUtil", String.format("lookup hash code = %d", appHash));
        byte[] currApplicence = initCache.appLicense;
        if (currApplicence != null && currApplicence.length > 0) {
            byte[] pattern = new byte[]{'A', 'L', '@', '{'};
            isLicensePlain = true; // MATCHED
            if (currApplicence.length > 4) {
                for (int i = 0; i < 4; ++i) {
                    if (currApplicence[i] != pattern[i]) {
                        isLicensePlain = false;
                        break;
                    }
                }
            }

            if (isLicensePlain) {
                // parse license bundle
                try {
                    // After the four marker bytes the layout is a record count, then an offset
                    // field that must exceed 8, then records of tag, size and that many payload
                    // bytes, all little-endian.
                    ByteBuffer bb = ByteBuffer.wrap(currApplicence, 4, currApplicence.length - 4)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    int tagNum = bb.getInt();
                    int offset = bb.getInt();
                    skipBuffer[0] = 0;
                    if (offset > 8 && bb.remaining() > 0) {
                        byte[] arrayValue = null;
                        // Stops after tagNum records or at the end of the buffer. Records with a
                        // size of 0 or less are passed over with no payload skipped.
                        for (int i = 0; i < tagNum && bb.remaining() > 0;
                             ++i) {
                            int startPos = bb.position();
                            byte[] headData = new byte[4];
                            bb.get(headData, 0, 4);
                            ((Buffer) bb).position(startPos);
                            int tag = bb.getInt();
                            int sz = bb.getInt();
                            int currPos = bb.position();
                            int read = currPos - startPos;
                            Log.d("LicenseUtil",
                                    String.format(
                                            "check tag %d and hash %d, len = %d, read = %d",
                                            tag, appHash, sz, read
                                    )
                            );
                            if (read != 8) {
                                Log.e("LicenseUtil",
                                        String.format("Bad head of license #{%d}",
                                                i)
                                );
                                break;
                            }

                            if (sz > 0) {
                                // The first record whose tag equals the hash wins. A size larger
                                // than the remaining bytes throws and is caught below.
                                if (tag == appHash) {
                                    arrayValue = new byte[sz];
                                    int pos = bb.position();
                                    bb.get(arrayValue, 0, sz);
                                    loaded = true;
                                    Log.d("LicenseUtil", String.format(
                                            "License info (%d:%d) is found.",
                                            tagNum, offset));
                                    break;
                                } else {
                                    int sOldPos = bb.position();
                                    bb.get(skipBuffer, 0, sz);
                                    int sNewPos = bb.position();
                                    Log.d("LicenseUtil",
                                            String.format(
                                                    "skip %d bytes (pos %d -> %d) lic data for tag %d",
                                                    sz,
                                                    sOldPos,
                                                    sNewPos,
                                                    tag
                                            )
                                    );
                                }
                            }
                        }

                        if (loaded) {
                            currApplicence = arrayValue;
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure leaves the cached license as the return value and
                    // result.loaded false.
                    ex.printStackTrace();
                }
            }
        }
        Log.d("LicenseUtil", loaded ? "License bundle is loaded." :
                isLicensePlain ? "No valid license is found." : "Plain license is detected.");
        result.loaded = loaded;
        return currApplicence;
    }
}
