/*
 * A plug-in reports, for the call's seqId, whether automatic token refresh is on.
 */
package com.fenvitix.core.auth;

public interface TokenRefreshInterface {
    boolean isAutoRefreshTokenEnabled(String seqId);
}
