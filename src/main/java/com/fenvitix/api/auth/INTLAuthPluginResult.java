package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a login plug-in got from its channel (plugin_data_, a JSON of tokens or codes), for the
 * core to exchange with its backend.
 */
public class INTLAuthPluginResult extends INTLResult {
    public String seq_id_ = "";
    public String channel_ = "";
    public int channelid_;
    public String channel_openid_ = "";
    public String plugin_data_ = "";

    public INTLAuthPluginResult() {
    }

    public INTLAuthPluginResult(int methodId) {
        method_id_ = methodId;
    }

    /** From INTLAuthResult.toJSONObject(); method_id and ret_code must be there. */
    public INTLAuthPluginResult(JSONObject json) throws JSONException {
        method_id_ = json.getInt("method_id");
        ret_code_ = json.getInt("ret_code");
        ret_msg_ = json.optString("ret_msg");
        third_code_ = json.optInt("third_code");
        third_msg_ = json.optString("third_msg");
        extra_json_ = json.optString("extra_json");
        channel_ = json.optString("channel");
        channelid_ = json.optInt("channelid");
        channel_openid_ = json.optString("channel_openid");
        plugin_data_ = json.optString("plugin_data");
    }
}
