/*
 * Runs a UDP reachability probe as a local task. checkParam copies the host, port, count, timeout
 * and content from a string map into instance fields, and executeLocalTask calls it before queuing
 * an AsyncTask on the cached thread pool. That task reads those outer fields when it runs, so
 * calling checkParam again on the same object before the task starts changes what it sends. The
 * task resolves the host, sends packets through NetUtil, folds the per-packet results into RTT and
 * loss figures, and passes one JSON result to both the callback and ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {

    String localIP;
    String host;
    /**
     * Defaults apply only when checkParam leaves a field alone: checkParam never sets interval,
     * and it sets timeout only for an accepted value.
     */
    int port = 80;
    int localPort = 0;
    int count = 3;
    int timeout = 200;
    int interval = 10;
    String content = "123";

    /**
     * Returns the key of the first failing check. Fields set by earlier checks keep their new
     * values even when a later check fails.
     */
    @Override
    public int checkParam(HashMap<String, String> params) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        //check host
        if (null != params.get("host") && params.get("host").length() >= 4) {
            host = params.get("host");
        } else {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //check port
        try {
            // A missing port makes parseInt receive null and throw, which the catch reports as an
            // invalid port.
            int temp = Integer.parseInt(params.get("port"));
            if (temp > 65535 || temp < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else {
                port = temp;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //check count
        try {
            // Writes "1" into the caller's map when count is absent, so an absent count means one
            // packet, not the field's default of 3.
            if (!params.containsKey("count")) {
                params.put("count", "1");
            }
            int tmpCount = Integer.parseInt(params.get("count"));
            if (tmpCount > 200 || tmpCount < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = tmpCount;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }


        // Timeout is optional. A parse failure or a value outside 2..1499 keeps the previous
        // value, which is 200 on a fresh object, and is not an error.
        try {
            int temp = Integer.parseInt(params.get("timeout"));
            if (temp < 1500 && temp > 1) {
                timeout = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //check content
        if (null != params.get("content") && params.get("content").length() >= 2 && params.get("content").length() <= 60000) {
            content = params.get("content");
        } else {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int executeLocalTask(LocalTaskParam rawData, String taskUuid, VmpCallback mCallback) {
        // Validation runs on the caller's thread, so bad parameters return an error code at once
        // and no callback fires.
        int errCode = checkParam(rawData.param);
        if (errCode != ErrorCode.SUCCESS.getKey()) {
            return errCode;
        }
        UdpDetect.AsyncTask asyncTask = new UdpDetect.AsyncTask(rawData, taskUuid, mCallback);
        // Success here only means the task was queued. The probe result arrives later through the
        // callback and the report.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * resCode starts at SUCCESS and only the failure paths change it. The resolver thread writes
     * targetIp.
     */
    private class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private VmpCallback customCallback;
        private String uuid;
        private int resCode = ErrorCode.SUCCESS.getKey();
        private InetAddress targetIp;

        AsyncTask(LocalTaskParam rawData, String taskUuid, VmpCallback mCallback) {
            this.rawData = rawData;
            this.uuid = taskUuid;
            this.customCallback = mCallback;
        }

        @Override
        public void run() {
            String msg = "";
            JSONObject jsonObj = new JSONObject();
            JSONObject tempApiObj = new JSONObject();
            JSONObject tempData = new JSONObject();
            long start = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();

                // resolve the host in the background and give it two seconds
                Thread findAddressTh = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                findAddressTh.start();
                Thread.sleep(2000);
                // The resolver thread is not interrupted. The early return still runs the finally
                // block, so the callback receives the DNS error code with empty data.
                if (findAddressTh.isAlive() || targetIp == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:null";
                    return;
                }

                List<NetworkData> dataList = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, count, content, timeout, interval);
                // minRtt uses 0 to mean not yet set, so the first received RTT always replaces it.
                int minRtt = 0, maxRtt = 0, sumRtt = 0, receCount = 0;
                float avgRtt = 0;
                int losRate;
                String resInfo = "";
                String response = "";

                // Each packet adds its raw reply, or "x", to response, and its RTT, or -1 when
                // lost, to resInfo. For RTTs 10, lost, 15 this gives resInfo "10 -1 15 ",
                // receCount 2, min 10, max 15 and sum 25.
                for (NetworkData crtItem : dataList) {
                    response = String.format(Locale.ENGLISH, "%s%s ", response, crtItem.mRawContent == null ? "x" : crtItem.mRawContent);
                    if (!crtItem.mResult) {
                        resInfo = String.format("%s%s ", resInfo, "-1");
                        continue;
                    }
                    resInfo = String.format(Locale.ENGLISH, "%s%d ", resInfo, crtItem.mRTT);
                    receCount++;
                    if (minRtt > crtItem.mRTT || minRtt == 0) {
                        minRtt = crtItem.mRTT;
                    }
                    if (maxRtt < crtItem.mRTT) {
                        maxRtt = crtItem.mRTT;
                    }
                    sumRtt += crtItem.mRTT;
                }

                // With no replies the average stays 0, which avoids dividing by zero.
                if (receCount != 0) {
                    // The division is done in float, so RTTs 10 and 15 give an average of 12.5.
                    avgRtt = (float) sumRtt / receCount;
                }

                // After checkParam the count is at least 1. Integer division truncates: 3 sent and
                // 2 received give (1*100)/3 = 33.
                if (count == 0) {
                    losRate = 0;
                } else {
                    losRate = (count - receCount) * 100 / count;
                }

                // The report expects every metric as a string, so numbers are converted with
                // String.valueOf.
                tempData.put("ip", targetIp.getHostAddress());
                tempData.put("raw_info", resInfo);
                tempData.put("raw_response", response);
                tempData.put("min_rtt", String.valueOf(minRtt));
                tempData.put("max_rtt", String.valueOf(maxRtt));
                tempData.put("avg_rtt", String.valueOf(avgRtt));
                tempData.put("pkg_loss_rate", String.valueOf(losRate));
                tempData.put("send_pkg", String.valueOf(count));
                tempData.put("rece_pkg", String.valueOf(receCount));

                LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", response));
            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // Builds the result on every path, whether success, DNS failure or exception. The
                // data object is empty unless the probe completed.
                try {
                    tempApiObj.put("code", resCode);
                    tempApiObj.put("msg", msg);
                    tempApiObj.put("param", LocalTaskParam.generateJsonStr(rawData));
                    tempApiObj.put("data", tempData);
                    tempApiObj.put("cmd", rawData.cmd);

                    jsonObj.put("localTaskApi", tempApiObj);
                    // The callback is optional, but the report below is sent either way.
                    if (customCallback != null)
                        customCallback.notifySystemInfo(jsonObj.toString());
                    // Elapsed time covers the whole run, including the fixed two-second resolution
                    // wait.
                    long timeInterval = System.currentTimeMillis() - start;

                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("type", rawData.type);
                    temp.put("cmd", rawData.cmd);
                    temp.put("name", rawData.name);
                    temp.put("param", LocalTaskParam.generateJsonStr(rawData));
                    temp.put("taskUuid", uuid);
                    temp.put("invokeCode", "");
                    temp.put("executeCode", String.valueOf(resCode));
                    temp.put("executeTime", String.valueOf(timeInterval));
                    temp.put("executeResult", tempData.toString());

                    // Failures while building or reporting the result are only logged, because
                    // nothing on this pool thread could receive them.
                    ReportBase.report("localTaskApi", temp);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
