package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.crashreport.common.utils.Utils;

/**
 * Temporary credentials of the attachment store, as the server's response hands them
 * (CrashAttachmentManager.updateToken). Times are in seconds; serverClientTimeGap in ms.
 */
public class CosTokenBean {
    public String bucket;
    public String region;
    public String domain;
    public String tmpSecretId;
    public String tmpSecretKey;
    public String sessionToken;
    public String expiration;
    public int vendor;
    public long startTime;
    public long expiredTime;
    public long serverTime;
    public long serverClientTimeGap;

    /**
     * Usable while every credential is there and, when an expiry is given, the server's clock
     * (this clock plus the gap) has not reached it.
     */
    public boolean isValid() {
        if (Utils.isEmpty(bucket) || Utils.isEmpty(region) || Utils.isEmpty(domain)
                || Utils.isEmpty(tmpSecretId) || Utils.isEmpty(tmpSecretKey)
                || Utils.isEmpty(sessionToken)) {
            return false;
        }
        long serverNow = (System.currentTimeMillis() + serverClientTimeGap) / 1000;
        return expiredTime <= 0 || serverNow < expiredTime;
    }
}
