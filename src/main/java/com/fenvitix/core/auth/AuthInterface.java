package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/** A login plug-in (com.fenvitix.auth.&lt;Channel&gt;Auth). */
public interface AuthInterface {
    void login(INTLBaseParams params, String permissions);

    void logout(INTLBaseParams params);

    /** Seconds the core waits for the login's answer. */
    int getAuthOverTime();
}
