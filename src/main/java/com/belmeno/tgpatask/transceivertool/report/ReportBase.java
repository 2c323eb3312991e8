package com.belmeno.tgpatask.transceivertool.report;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/** The way results leave the device: event reports to the enq server, files to the upload store. */
public class ReportBase {
    private static final ReportBase INSTANCE = new ReportBase();

    public static ReportBase getInstance() {
        return INSTANCE;
    }

    /** Posts {"event":..,"data":{..}} to https://{host}/enq/report; a lost report is only logged. */
    public static void report(String event, HashMap<String, String> data) {
        try {
            JSONObject body = new JSONObject();
            body.put("event", event);
            body.put("data", new JSONObject(data));
            LogUtil.i(ConfigConsts.LOG_TAG, "report " + event + ": " + data.get("event_code"));
            HttpUtil http = new HttpUtil();
            http.setmConnectTimeout(3000);
            http.setmReadTimeout(3000);
            String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/report");
            if (http.post(url, body.toString()) == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "report " + event + " not delivered");
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "report " + event + ": " + e);
        }
    }

    /**
     * Uploads the file to {url}/{destName} with the auth code. The method names the body's form;
     * "tdm-binary" is the file as it is. The result is an ErrorCode key: SUCCESS on HTTP 200,
     * ERROR_HTTP_RESP_NULL without an answer, ERROR_AUTH_COS on any other status.
     */
    public int upload2Cos(String file, String destName, String url, String authCode, String method) {
        if (!"tdm-binary".equals(method)) {
            LogUtil.e(ConfigConsts.LOG_TAG, "unknown upload method " + method);
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        if (!FileUtil.checkFileExsits(file)) {
            return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        }
        HttpUtil http = new HttpUtil();
        http.setmConnectTimeout(5000);
        http.setmReadTimeout(10000);
        int status = http.putFile(url.endsWith("/") ? url + destName : url + "/" + destName, authCode, file);
        if (status == 0) {
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }
        return status == 200 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_AUTH_COS.getKey();
    }
}
