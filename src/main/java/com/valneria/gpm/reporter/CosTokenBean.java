/*
 * Holds temporary object-storage credentials plus per-upload values (object key, URL, signatures).
 * CosTokenManager fills these in and RequestCosImp reads them to build a signed PUT.
 */
package com.valneria.gpm.reporter;

import com.valneria.gpm.utils.GPMLogger;

public class CosTokenBean {
    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    /**
     * Milliseconds added to the local clock before RequestCosImp computes the signature start
     * time.
     */
    public long timeOffset = 0;
    public String uploadUrl = null;
    public String uploadSignature = null;
    public String uploadSignatureSeed = null;
    public String objectKey = null;

    public String storageClass = null;

    /**
     * True for null, empty or whitespace-only text; for example "  " trims to length 0. Used to
     * skip the optional storage-class header.
     */
    public boolean isBlank(String str) {
        return str == null || str.trim().length() <= 0;
    }

    public void logTokenInfo() {
        // Secret values are masked so they never reach the log.
        GPMLogger.logDebugAndroid(new StringBuilder().append("OPE_BIN: ").append(String.format("[attach]CosTokenBean\nbucket:[%s]\nregion:[%s]\n" +
                "domain:[%s]\ntmpSecretId:[%s]\ntmpSecretKey:[%s]\nsessionToken:[%s]\nstorage:[%s]\n",
                        bucket == null ? "null" : bucket,
                        region == null ? "null" : region,
                        domain == null ? "null" : domain,
                        tmpSecretId == null ? "null" : tmpSecretId,
                        tmpSecretKey == null ? "null" : "***",
                        sessionToken == null ? "null" : "***",
                        storageClass == null ? "null" : storageClass)).toString());
    }
}
