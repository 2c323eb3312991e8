package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The startQos request: the IPs to speed up, the probe results, the domains, the QoS type, and
 * the security token with its nonce and time when one was fetched.
 */
public class QosStrategyReq {
    private final ArrayList<String> ips;
    private final ArrayList<String> netData;
    private final ArrayList<String> domainList;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> domainList) {
        this.ips = ips;
        this.netData = netData;
        this.domainList = domainList;
    }

    /** The JSON body, or null when it can't be made. */
    public String generatePostParam() {
        try {
            QosService qos = QosService.getInstance();
            JSONObject body = new JSONObject();
            body.put("ips", new JSONArray(ips));
            body.put("netData", new JSONArray(netData));
            body.put("domainList", new JSONArray(domainList));
            body.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
            body.put("securityToken", qos.getSecurityToken());
            body.put("nonce", qos.getNonce() == null ? "" : qos.getNonce());
            body.put("datetime", qos.getMdatetime() == null ? "" : qos.getMdatetime());
            body.put("client", CustomPipeReq.clientInfo());
            return body.toString();
        } catch (JSONException | NullPointerException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "qos request body: " + e);
            return null;
        }
    }
}
