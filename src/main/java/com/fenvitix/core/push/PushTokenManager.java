package com.fenvitix.core.push;

import com.fenvitix.api.INTLResult;
import com.fenvitix.core.INTLMethodID;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push token. A new token is handed to the core like a register answer
 * (extra_json_ {"pushToken": token}), so the core can register it again.
 */
public class PushTokenManager {
    private static final PushTokenManager sInstance = new PushTokenManager();

    private String mToken = "";

    public static PushTokenManager getInstance() {
        return sInstance;
    }

    public synchronized void refreshToken(String token) {
        if (EmptyUtils.isEmpty(token) || token.equals(mToken)) {
            INTLLog.d("push token unchanged");
            return;
        }
        mToken = token;
        INTLResult result = new INTLResult(INTLMethodID.INTL_METHOD_ID_PUSH_REGISTER, 0);
        try {
            result.extra_json_ = new JSONObject().put("pushToken", token).toString();
        } catch (JSONException e) {
            INTLLog.e("push token json error : " + e.getMessage());
        }
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, IT.createSequenceId());
    }
}
