/*
 * Parses a share or message request from a JSON string and writes it back under the same keys, so
 * a request can go through JSON and back.
 */
package com.fenvitix.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share or message request. JSON keys are the field names without the trailing '_'; type_ is the
 * kind of content (10000 text, 10001 link, 10002 image, 10004 video, ...).
 */
public class INTLFriendReqInfo {
    public int type_;
    public String title_ = "";
    public String description_ = "";
    public String link_ = "";
    public String image_path_ = "";
    public String thumb_path_ = "";
    public String media_path_ = "";
    public String extra_json_ = "";

    public INTLFriendReqInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // optInt and optString give 0 and "" for missing keys, so only malformed JSON makes the
        // constructor throw.
        type_ = obj.optInt("type");
        title_ = obj.optString("title");
        description_ = obj.optString("description");
        link_ = obj.optString("link");
        image_path_ = obj.optString("image_path");
        thumb_path_ = obj.optString("thumb_path");
        media_path_ = obj.optString("media_path");
        extra_json_ = obj.optString("extra_json");
    }

    /**
     * Uses the same keys the constructor reads, so new INTLFriendReqInfo(info.toJSONString())
     * rebuilds the same field values.
     */
    public String toJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type_);
            obj.put("title", title_);
            obj.put("description", description_);
            obj.put("link", link_);
            obj.put("image_path", image_path_);
            obj.put("thumb_path", thumb_path_);
            obj.put("media_path", media_path_);
            obj.put("extra_json", extra_json_);
        } catch (JSONException e) {
            // put only fails on non-finite numbers
        }
        return obj.toString();
    }

    @Override
    public String toString() {
        // Logging a request prints the full JSON, including the file paths.
        return toJSONString();
    }
}
