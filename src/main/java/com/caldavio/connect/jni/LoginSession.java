/*
 * Owns a native login session built from a core handle, a redirect URI and scopes, and exposes its
 * authorization URL and query. A zero handle marks the session as closed. close destroys the
 * native object and zeroes the handle, so repeat calls do nothing.
 */
package com.caldavio.connect.jni;

import java.io.Closeable;

import lombok.NonNull;

public final class LoginSession implements Closeable {
    private static native long newInstance(long corePointer, @NonNull String redirectUrl, @NonNull String[] originatorScopes);

    private long nativeManagerRef;

    public LoginSession(long corePointer, @NonNull String redirectUri, @NonNull String[] scopes) {
        this.nativeManagerRef = newInstance(corePointer, redirectUri, scopes);
    }

    @Override
    public void close() {
        if (!this.isActive()) return;
        destroy(this.nativeManagerRef);
        this.nativeManagerRef = 0;
    }

    @NonNull
    protected String getAuthorizationQuery() {
        // Neither getter checks isActive, so after close they pass a zero handle to native code.
        return getAuthorizationQuery(this.nativeManagerRef);
    }
    @NonNull
    public String getAuthorizationUrl() {
        return getAuthorizationUrl(this.nativeManagerRef);
    }

    public boolean isActive() {
        return this.nativeManagerRef != 0;
    }

    private native void destroy(long nativeManagerRef);
    @NonNull
    private native String getAuthorizationQuery(long nativeManagerRef);
    @NonNull
    private native String getAuthorizationUrl(long nativeManagerRef);
}
