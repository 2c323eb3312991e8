package com.caldavio.connect.jni;

import com.caldavio.connect.errors.NativeError;

import lombok.NonNull;

/**
 * The native client's connection for one access token. The managers read nativeRef to reach it.
 */
public final class Core {
    public long nativeRef;

    /** @throws NativeError when the client refuses the token */
    public Core(@NonNull String accessToken) {
        this.nativeRef = connect(accessToken);
    }

    private static native long connect(String accessToken);

    /**
     * Exchanges an authorization code, given to the redirect URI, for a token grant (JSON, field
     * names as Serializers.gson writes them).
     *
     * @throws NativeError when the code is refused
     */
    @NonNull
    public static native String exchangeCode(@NonNull String redirectUri, @NonNull String[] scopes, String code);
}
