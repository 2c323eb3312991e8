/*
 * Stand-in for the Facebook SDK's access token (an AAR): the token of the account a login
 * returned. The current one is kept until a logout.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    /**
     * Kept only in memory, unlike the real SDK, which caches the current token and restores it on
     * a later launch.
     */
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final String graphDomain;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
                       String graphDomain) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.graphDomain = graphDomain;
    }

    public static AccessToken current() {
        return current;
    }

    public static void setCurrent(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getGraphDomain() {
        return graphDomain;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
