package com.fenvitix.api.friend;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A friend answer; queryFriends fills friend_info_list_. */
public class INTLFriendResult extends INTLResult {
    public ArrayList<INTLPersonInfo> friend_info_list_ = new ArrayList<>();

    public INTLFriendResult() {
    }

    /** Reads method_id, ret_code and ret_msg where present. */
    public INTLFriendResult(JSONObject json) throws JSONException {
        method_id_ = json.optInt("method_id");
        ret_code_ = json.optInt("ret_code");
        ret_msg_ = json.optString("ret_msg");
    }
}
