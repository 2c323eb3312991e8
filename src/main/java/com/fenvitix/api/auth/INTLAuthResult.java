package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** An auth answer: the channel the login went through and what the channel gave back. */
public class INTLAuthResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String channel_info_ = "";
    public String token_ = "";

    public INTLAuthResult(int methodId, int retCode) {
        super(methodId, retCode);
    }

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
    }

    public INTLAuthResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
        ret_msg_ = retMsg;
    }

    /** Keys are the field names without the trailing '_' (read back by INTLAuthPluginResult). */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("method_id", method_id_);
        json.put("ret_code", ret_code_);
        json.put("ret_msg", ret_msg_);
        json.put("third_code", third_code_);
        json.put("third_msg", third_msg_);
        json.put("extra_json", extra_json_);
        json.put("channel", channel_);
        json.put("channelid", channelid_);
        json.put("channel_info", channel_info_);
        json.put("token", token_);
        return json;
    }
}
