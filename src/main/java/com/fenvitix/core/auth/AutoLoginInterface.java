/*
 * Automatic login for a plug-in, with the same arguments as AuthInterface.login.
 */
package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

public interface AutoLoginInterface {
    void autoLogin(INTLBaseParams params, String permissions);
}
