package com.fenvitix.auth;

import android.content.pm.PackageManager;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.foundation.INTLLog;

import org.json.JSONException;

/**
 * A Google login plug-in that may throw on its way (the Credential Manager one). The core calls
 * these by name like an AuthInterface's, with the same timeout as the Google channel's.
 */
public abstract class BaseGoogleAuth {
    public abstract void login(INTLBaseParams params, String permissions) throws PackageManager.NameNotFoundException, JSONException;

    public abstract void autoLogin(INTLBaseParams params, String permissions) throws PackageManager.NameNotFoundException, JSONException;

    public abstract void logout(INTLBaseParams params) throws PackageManager.NameNotFoundException;

    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel google");
        return INTLAuth.getPluginWebAuthOverTime(45);
    }
}
