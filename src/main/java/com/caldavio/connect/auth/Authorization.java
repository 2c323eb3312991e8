package com.caldavio.connect.auth;

import lombok.Value;

/**
 * An OAuth2 token grant. With Serializers.gson the fields read as access_token, scope, token_type,
 * expires_in_secs and refresh_token.
 */
@Value
public class Authorization {
    public String accessToken;
    public String scope;
    public String tokenType;
    public long expiresInSecs;
    public String refreshToken;
}
