/*
 * Builds the JSON body for a request to the enq server. generatePostParam wraps the caller's
 * string map under "data" and adds a "client" object of network facts, which clientInfo reads from
 * the TransceiverManager singleton at call time. clientInfo is package-visible so that
 * QosStrategyReq can reuse the same "client" block.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** A request to the enq server: the task's values and the client's network facts. */
public class CustomPipeReq {
    private final HashMap<String, String> data;

    public CustomPipeReq(HashMap<String, String> data) {
        this.data = data;
    }

    /** The JSON body, or null when it can't be made. */
    public String generatePostParam() {
        // Any JSONException or NullPointerException is logged and turned into null, so callers
        // must check the result before posting.
        try {
            JSONObject body = new JSONObject();
            body.put("data", new JSONObject(data));
            body.put("client", clientInfo());
            return body.toString();
        } catch (JSONException | NullPointerException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "request body: " + e);
            return null;
        }
    }

    static JSONObject clientInfo() throws JSONException {
        TransceiverManager manager = TransceiverManager.getInstance();
        JSONObject client = new JSONObject();
        // Without an app context the package is sent as "", so the body can still be built.
        client.put("package", manager.getAppContext() == null ? "" : manager.getAppContext().getPackageName());
        client.put("netaccesstype", manager.netaccesstype);
        client.put("netprottype", manager.netprottype);
        client.put("localIp4", manager.localIp4);
        client.put("localIp6", manager.localIp6);
        return client;
    }
}
