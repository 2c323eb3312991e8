/* Stand-in for the LINE SDK's login scopes (an AAR): the scopes the plug-ins ask for, by code. */
package com.linecorp.linesdk;

import java.util.ArrayList;
import java.util.List;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");

    private static final Scope[] KNOWN = {PROFILE, OPENID_CONNECT};

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The scopes of the codes; IllegalArgumentException for a code that is no scope. */
    public static List<Scope> convertToScopeList(List<String> codes) {
        List<Scope> scopes = new ArrayList<>();
        for (String code : codes) {
            Scope found = null;
            for (Scope scope : KNOWN) {
                if (scope.code.equals(code)) {
                    found = scope;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("unknown scope : " + code);
            }
            scopes.add(found);
        }
        return scopes;
    }

    @Override
    public String toString() {
        return code;
    }
}
