/*
 * Requests, records and tears down network QoS for target IPs through a remote HTTP service whose
 * host comes from the base config, under the paths enq/startQos, enq/queryQos and enq/stopQos.
 * startQosApp checks its input and the control config, then on a worker thread checks for a 4G or
 * 5G network, refreshes a token when the qosType needs it, tears down earlier QoS for the same IP,
 * optionally pings, posts the start request, records the returned IP-to-instance ids through
 * addQosInfo and optionally starts a PingMonitor. ipQoSInfoMap holds each recorded IP's
 * correlationId, qosType and end time in seconds, and rsyncQosRecord rewrites the local JSON file
 * from it after each change. clearHistoryQos reads that file and cancels its unexpired entries,
 * and stopQosApp goes through cancelQosAll. Most methods that change the maps synchronize on the
 * single instance.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService
{

    /**
     * Holder class for lazy initialization: INSTANCE is built when getInstance first touches this
     * class, and the JVM's class initialization makes that creation happen once even across
     * threads.
     */
    private static class QosServiceInstance
    {
        private static final QosService INSTANCE = new QosService();
    }

    public static QosService getInstance()
    {
        return QosServiceInstance.INSTANCE;
    }


    /**
     * Maps each IP to the event uuid from the latest start response for it. cancelQosAll and
     * clearHistoryQos replace it with a new empty map.
     */
    private HashMap<String, String> qosEventIdMap = new HashMap<String, String>();
    /**
     * One tag shared by all IPs, so each start response overwrites it. It is reset to "" by
     * cancelQosAll and clearHistoryQos.
     */
    private String qosEventTag = "";
    /**
     * securityToken, nonce and mdatetime are set together only when refreshSecurityToken succeeds.
     * Before that the token is "" and nonce and mdatetime are null.
     */
    private String securityToken = "";
    private String nonce;
    private String mdatetime;
    /**
     * ip to JSON {correlationId, qosType, endTimeStamp in seconds}. isQosByIp and isQosByDevice
     * read it, and rsyncQosRecord writes it to the record file.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<String, JSONObject>();
    /**
     * At most one PingMonitor per IP. A new start for the same IP stops and replaces it, and
     * cancelQosAll stops all of them and clears the map.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<String, PingMonitor>();


    /**
     * Posts {"instanceId":[id],"qosType":type} to enq/queryQos. It returns true only when code is
     * 0 and data holds the id mapped to "success". For example,
     * {"code":0,"data":{"abc":"success"}} with id abc gives true. {"code":0,"data":{}} makes
     * getString throw, which is caught, logged and gives false, as does a null response.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType)
    {
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        String postUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil httpUtil = new HttpUtil();
        // Ten-second connect and read timeouts. Callers such as clearQosByIp run this while
        // holding the instance lock, so the lock stays held for the whole request.
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject data = new JSONObject();
        boolean result = false;

        try
        {
            JSONArray jsonArray = new JSONArray();

            for (String string : correlationIds)
            {
                jsonArray.put(string);
            }

            data.put("instanceId", jsonArray);
            data.put("qosType", qosType);

            String response = httpUtil.post(postUrl, data.toString());

            if (response == null)
            {
                result = false;
            } else
            {
                JSONObject responseJson = new JSONObject(response);
                // The response is read only through code and data; no other field changes the
                // result.
                if (responseJson.getInt("code") == 0 && responseJson.getJSONObject("data").getString(correlationId).equals("success"))
                {
                    result = true;
                } else
                {
                    result = false;
                }
            }
        } catch (Exception e)
        {
            result = false;
            String details = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIds, e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, details);
        }
        return result;
    }

    /**
     * 拆除qos
     *
     * @return 服务端返回的code，请求失败时为-2
     */
    private String cancelQosByCorrelationId(String instanceId, String qosType)
    {
        // Wraps the single id in a list so both overloads share one request path and one result
        // rule.
        ArrayList<String> instanceIds = new ArrayList<String>();
        instanceIds.add(instanceId);
        return cancelQosByCorrelationId(instanceIds, qosType);
    }


    /**
     * Posts all ids in one request to enq/stopQos and returns the server's numeric code as a
     * string, for example "0". A null response or any exception, including a response without
     * "code", gives "-2". It does not read "data" and does not touch ipQoSInfoMap; callers remove
     * their own entries.
     */
    private String cancelQosByCorrelationId(ArrayList<String> instanceIds, String qosType)
    {
        String postUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject data = new JSONObject();
        String result = "";

        try
        {
            JSONArray jsonArray = new JSONArray();

            for (String string : instanceIds)
            {
                jsonArray.put(string);
            }

            data.put("instanceId", jsonArray);
            data.put("qosType", qosType);

            String response = httpUtil.post(postUrl, data.toString());

            if (response == null)
            {
                result = "-2";
            } else
            {
                JSONObject responseJson = new JSONObject(response);
                // getInt throws when "code" is missing or not numeric, which lands in the catch
                // and yields "-2".
                result = String.valueOf(responseJson.getInt("code"));
            }
        } catch (Exception e)
        {
            result = "-2";
            String details = String.format("correlationId=[%s]拆除异常, message=[%s]", instanceIds.toString(), e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, details);
        }
        return result;
    }


    /**
     * 同步qos记录
     */
    private synchronized void rsyncQosRecord()
    {
        // Overwrites the record file with the whole map as
        // {"qos":{"record":[{ip,correlationId,qosType,endTimeStamp},...]}}. An empty map writes an
        // empty record array. clearHistoryQos reads this same layout back.
        String fileName = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        // The file is made to exist before the save below writes into it.
        FileUtil.createFile(fileName);
        if (!FileUtil.checkFileExsits(fileName))
        {
            FileUtil.createFile(fileName);
        }

        try
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            JSONObject jsonToFile = new JSONObject();
            JSONObject qosJson = new JSONObject();
            JSONArray array = new JSONArray();
            // The loop reads the map while holding the instance lock, which every caller of this
            // method also holds.
            Iterator<String> iterator = ipQoSInfoMap.keySet().iterator();
            while (iterator.hasNext())
            {
                JSONObject jsonObject = new JSONObject();
                String key = iterator.next();
                jsonObject.put("ip", key);
                jsonObject.put("correlationId", ipQoSInfoMap.get(key).getString("correlationId"));
                jsonObject.put("qosType", ipQoSInfoMap.get(key).getString("qosType"));
                jsonObject.put("endTimeStamp", ipQoSInfoMap.get(key).getString("endTimeStamp"));
                array.put(jsonObject);
            }
            qosJson.put("record", array);
            jsonToFile.put("qos", qosJson);
            // The file is written only after every entry has been added, so the file holds either
            // the full map or, on failure, its previous contents.
            FileUtil.saveFile(fileName, jsonToFile.toString());

        } catch (Exception e)
        {
            // Failures are only logged. The in-memory map keeps the changes the caller already
            // made even if the file could not be written.
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }


    /**
     * 添加qos任务信息，记录每个ip的correlationId、qosType与结束时间戳
     *
     * @param ipcorrelationIdMap ip与correlationId的映射
     * @param qosDuration qos时长(秒)
     */
    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> ipcorrelationIdMap, int qosDuration)
    {
        // result stays null on rejected input, which callers can tell apart from an empty list.
        ArrayList<String> result = null;
        // Rejects a null or empty map and any duration outside 1 to 3600 seconds, so nothing is
        // recorded and the file is not rewritten.
        if (ipcorrelationIdMap == null || ipcorrelationIdMap.size() < 1 || qosDuration < 1 || qosDuration > 3600)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, "check param failed");
            return null;
        }
        result = new ArrayList<>();
        Iterator<String> iterator = ipcorrelationIdMap.keySet().iterator();
        while (iterator.hasNext())
        {
            String ip = iterator.next();
            // The end time is set 30 seconds before the granted period ends. For example, a
            // current time of 1,000,000 s and a duration of 600 give 1,000,570. A duration of 30
            // or less puts the end at or before now, so isQosByIp reports false at once.
            long endTimeStamp = (System.currentTimeMillis() / 1000) + qosDuration - 30;
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("correlationId", ipcorrelationIdMap.get(ip));
                // qosType comes from the current control config, not from the caller. An existing
                // entry for the same IP is overwritten rather than merged.
                jsonObject.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                jsonObject.put("endTimeStamp", endTimeStamp);
                ipQoSInfoMap.put(ip, jsonObject);
                // Only IPs whose entry was stored are returned. A JSON failure skips that IP and
                // only prints the stack trace.
                result.add(ip);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The file is written once after all IPs are added, not once per IP.
        rsyncQosRecord();
        return result;
    }

    /**
     * 拆除qosMap中所有的qos任务信息
     */
    public synchronized void cancelQosAll()
    {

        // The event id and tag are reset even when nothing is recorded.
        qosEventTag = "";
        qosEventIdMap = new HashMap<String, String>();

        // Network calls and monitor stops happen only when either map has entries. The file at the
        // end is rewritten in every case, so it then holds an empty record array.
        if (ipQoSInfoMap.size() > 0 || ipPingMonitorInfoMap.size() > 0)
        {
            String result = "";
            JSONObject jsonObject = new JSONObject();
            Iterator<String> iterator = ipQoSInfoMap.keySet().iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                JSONObject jsonObjectEach = ipQoSInfoMap.get(key);
                try
                {
                    // One stopQos request per IP. The returned code ("0", "-2", or "-3" when the
                    // stored entry lacks its fields) is only collected for the log, and every
                    // entry is removed below whatever the server answered.
                    result = cancelQosByCorrelationId(jsonObjectEach.getString("correlationId"), jsonObjectEach.getString("qosType"));
                    jsonObject.put(key, result);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    try
                    {
                        jsonObject.put(key, "-3");
                    } catch (JSONException e1)
                    {
                        e1.printStackTrace();
                        LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                    }
                }
            }

            //停止监控
            Iterator<String> iteratorMonitor = ipPingMonitorInfoMap.keySet().iterator();
            while (iteratorMonitor.hasNext())
            {
                String key = iteratorMonitor.next();
                PingMonitor pingMonitor = ipPingMonitorInfoMap.get(key);
                if (pingMonitor != null)
                {
                    // A null value in the monitor map is skipped instead of stopped.
                    pingMonitor.stopMonitor();
                }
            }

            LogUtil.i(ConfigConsts.LOG_TAG, "cancelQoSResult:" + jsonObject.toString());
            // Both maps are cleared only after the loops, so neither is modified while its key
            // iterator is in use.
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();
        }
        rsyncQosRecord();
    }


    /**
     * 清理历史qos记录
     */
    public void clearHistoryQos(){
        // Not synchronized. It reads the file that rsyncQosRecord writes and does not touch
        // ipQoSInfoMap.
        String fileName = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if (FileUtil.checkFileExsits(fileName))
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            try
            {
                String jsonFileStr = FileUtil.getStringFromFile(fileName);
                JSONObject jsonFrFile = new JSONObject(jsonFileStr);
                // A file holding "{}" has no "qos" key, so this throws into the outer catch. The
                // finally block still runs.
                JSONObject qosJson = jsonFrFile.getJSONObject("qos");
                JSONArray array = qosJson.getJSONArray("record");
                // Current time in seconds, the same unit as the stored endTimeStamp.
                long nowStamp = System.currentTimeMillis()/1000;
                for (int i=0;i<array.length();i++) {
                    // Read outside the inner try, so a record without endTimeStamp ends the whole
                    // loop through the outer catch instead of skipping just that record.
                    long stamp = array.getJSONObject(i).getLong("endTimeStamp");
                    try {
                        String correlationId = array.getJSONObject(i).getString("correlationId");
                        String qosType = array.getJSONObject(i).getString("qosType");
                        // Only records still inside their period and with non-empty ids are
                        // cancelled. Expired ones are skipped because their period is already
                        // over.
                        if (stamp > nowStamp && !correlationId.equals("") && !qosType.equals("")) {
                            //拆除未过期的qos资源
                            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[qos delete]%s %s %s","ip:"+array.getJSONObject(i).getString("ip"),correlationId,cancelQosByCorrelationId(correlationId,qosType)));
                        }
                    }
                    catch (Exception e){
                        // This reads "ip" again; if that also fails, the exception leaves the loop
                        // through the outer catch.
                        LogUtil.e(ConfigConsts.LOG_TAG, "ip:"+array.getJSONObject(i).getString("ip")+",error:"+e.toString());
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            } finally
            {
                try
                {
                    // Runs whether parsing and cancelling succeeded or not. It leaves the file as
                    // "{}" and resets the event id and tag.
                    FileUtil.saveFile(fileName, "{}");
                    qosEventIdMap = new HashMap<String, String>();
                    qosEventTag = "";
                } catch (Exception e)
                {
                    e.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                }

            }

        }
    }

    /**
     * 拆除ip的qos记录信息
     */
    public synchronized void clearQosByIp(String ip)
    {
        // Does nothing for an IP that is not recorded, so neither the server nor the file is
        // touched.
        if (ipQoSInfoMap.containsKey(ip))
        {

            boolean queryResult = false;

            try
            {
                // Cancels only when the query reports the instance as "success". If the query
                // returns false or throws, no stop request is sent.
                queryResult = queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
                if (queryResult)
                {
                    cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("clear ip history error:%s", e.toString()));
            }

            // The entry is removed and the file rewritten even when the query or cancel failed.
            ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    /**
     * Returns synchronously only the result of the input and config checks, or SUCCESS once the
     * worker thread has been started. The real outcome arrives later through signalPipeCallback
     * and ReportBase.
     */
    public int startQosApp(LocalTaskParam localTaskParam)
    {

        // Only the IP's length is checked here; any string of four or more characters passes.
        if (localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        String ip = localTaskParam.param.get("ip");
        // An absent duration becomes "" and is still sent as the single entry of domainList in the
        // start request.
        String qosDuration = localTaskParam.param.containsKey("duration") ? localTaskParam.param.get("duration") : "";

        /** 检查qosAvailable控制端是否开启 **/
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable())
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        /** 检查配置qosConfig是否可以解析 **/
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null)
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        /** 检查配置中qosType,配置中没有qosType无法进入qos流程 **/
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals(""))
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }


        // The worker thread does all network work. Every path out of it, including early returns,
        // passes through the finally block that sends the result.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each early exit sets errorCode and errorMsg before returning, so the finally
                // block reports that specific failure.
                String errorCode = ErrorCode.SUCCESS.getKeyStr();
                String errorMsg = "";

                ArrayList<String> netDataList = new ArrayList<String>();
                HashMap<String, String> qosInfo = new HashMap<>();
                // Defaults sent when start does not get far. qosState reflects whatever is
                // recorded now, and timestamp 0 means no QoS began.
                JSONObject startQosInfo = new JSONObject();
                JSONObject responseJson = new JSONObject();


                try
                {
                    startQosInfo.put("qosState", QosService.getInstance().isQosByDevice());
                    startQosInfo.put("qosStartUnixTimestamp", 0);
                    startQosInfo.put("qosDuration", "");
                    startQosInfo.put("qosTag", "");
                    startQosInfo.put("qosUuid", "");

                    // Network info is refreshed first so the 4G/5G check reads the current access
                    // type.
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    boolean is4GNetway = TransceiverManager.getInstance().netaccesstype.equals("4G");
                    boolean is5GNetway = TransceiverManager.getInstance().netaccesstype.equals("5G");

                    if (!is4GNetway && !is5GNetway)
                    {
                        errorMsg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                        errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        qosInfo.put("eventcode", errorCode);
                        LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                        return;
                    }

                    String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

                    // qCloud refreshes the token but goes on even if that fails. cmcc4G needs no
                    // token. ctcc4G needs a successful refresh. Any other type ends with
                    // ERROR_NETENV_UNSUPPORT.
                    switch (qosType)
                    {
                        case "qCloud":
                            QosService.getInstance().refreshSecurityToken();
                            break;
                        case "cmcc4G":
                            LogUtil.i(ConfigConsts.LOG_TAG, new StringBuilder().append("startQosApp qosService功能开启，qosType:[").append(qosType).append("]").toString());
                            break;
                        case "ctcc4G":
                            boolean isRefreshTokenSuccess = QosService.getInstance().refreshSecurityToken();
                            if (!isRefreshTokenSuccess)
                            {
                                errorMsg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                qosInfo.put("eventcode", errorCode);
                                LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                                return;
                            } else
                            {
                                LogUtil.i(ConfigConsts.LOG_TAG, new StringBuilder().append("qosService功能开启，qosType:[").append(qosType).append("], 当前正在使用电信4G网络").toString());
                            }
                            break;
                        default:
                            errorMsg = "startQosApp qosService功能无法开启，qosType:[" + qosType + "] is incorrect";
                            errorCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                            qosInfo.put("eventcode", errorCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                            return;
                    }

                    // Holds the instance lock so removing the old entry cannot interleave with
                    // addQosInfo, cancelQosAll or clearQosByIp. The query-then-cancel rule matches
                    // clearQosByIp.
                    synchronized (QosService.this)
                    {
                    if (QosService.this.ipQoSInfoMap.containsKey(ip))
                    {
                        //拆除该ip之前的qos资源
                        try
                        {
                            if (QosService.this.queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType")))
                            {
                                QosService.this.cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp clear ip history error:%s", e.toString()));
                        }

                        QosService.this.ipQoSInfoMap.remove(ip);
                        // The removal is written to the file before the new start request is sent.
                        QosService.this.rsyncQosRecord();
                    }
                    }

                    boolean isDetect = TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect();
                    // Pinging runs only when detection is on and both frequency and duration are
                    // positive, which also keeps the division below from dividing by zero.
                    if (isDetect && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0)
                    {
                        try
                        {
                            // Integer division. For example, a duration of 10000 and a frequency
                            // of 1000 give 10. A frequency larger than the duration gives 0, so no
                            // ping runs and netDataList stays empty.
                            int detectTime = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                            if (detectTime > 0)
                            {
                                String netData = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), detectTime, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                netDataList.add(netData);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            // A ping failure is only logged. The start request still goes out with
                            // an empty netData list.
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp prepare netData error:%s", e.toString()));
                        }
                    }

                    ArrayList<String> ips = new ArrayList<>();
                    ips.add(ip);


                    // netaccesstype defaults to "" so the report always carries the key.
                    qosInfo.put("netaccesstype", "");
                    if (TransceiverManager.getInstance().netaccesstype != null)
                    {
                        qosInfo.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                    }
                    qosInfo.put("ip", ips.toString());
                    qosInfo.put("netData", netDataList.toString());
                    qosInfo.put("dbm", "");
                    qosInfo.put("cid", "");
                    ArrayList<String> domainList = new ArrayList<>();
                    domainList.add(qosDuration);


                    //调用云控的enq接口，获取ip、correlationId的信息
                    QosStrategyReq qosStrategyReq = new QosStrategyReq(ips, netDataList, domainList);
                    HttpUtil httpUtil = new HttpUtil();
                    httpUtil.setmConnectTimeout(10000);
                    httpUtil.setmReadTimeout(10000);
                    String host = TransceiverManager.getInstance().getBaseConfig().getHost();
                    String postUrl = String.format("https://%s/%s", host, "enq/startQos");
                    // The body comes from QosStrategyReq built from the IP, ping data and duration
                    // list. A null response ends with ERROR_HTTP_RESP_NULL.
                    String response = httpUtil.post(postUrl, qosStrategyReq.generatePostParam());

                    if (response == null)
                    {
                        errorMsg = "startQosApp enq qos server response is null";
                        errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                        qosInfo.put("eventcode", errorCode);
                        LogUtil.e(ConfigConsts.LOG_TAG, errorMsg);
                        return;
                    }

                    LogUtil.i(ConfigConsts.LOG_TAG, new StringBuilder().append("startQosApp enq qos server response is ").append(response).toString());


                    JSONObject ipInfoJson = new JSONObject();
                    JSONArray referIpArray = new JSONArray();
                    String eventUUId = "";
                    String eventTag = "";
                    int qosDurationServer = 0;
                    int qosFreq = 0;
                    int monitorDuration = 0;
                    boolean isOpenPingMonitor = false;

                    ArrayList<String> referIpsList = new ArrayList<>();
                    HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();

                    try
                    {
                        JSONObject responseObj = new JSONObject(response);

                        // Any other response shape is not an error. The fields stay empty or zero,
                        // addQosInfo is skipped because the duration is 0, and the result is still
                        // reported as SUCCESS.
                        if (responseObj.has("code") && responseObj.getInt("code") == 0 && responseObj.has("data"))
                        {
                            eventUUId = responseObj.getJSONObject("data").getString("uuid");
                            eventTag = responseObj.getJSONObject("data").getString("tag");
                            monitorDuration = responseObj.getJSONObject("data").getInt("monitorDuration");
                            qosDurationServer = responseObj.getJSONObject("data").getInt("qosDuration");
                            qosFreq = responseObj.getJSONObject("data").getInt("monitorFreq");
                            isOpenPingMonitor = responseObj.getJSONObject("data").getBoolean("isOpenPingMonitor");

                            // Server values are clamped. Duration and monitorDuration outside 1 to
                            // 3600 become 3600, and monitorFreq outside 5 to 2000 becomes 1000.
                            // For example, qosDuration 0 gives 3600, monitorFreq 3 gives 1000 and
                            // 2000 stays 2000.
                            if (qosDurationServer > 3600 || qosDurationServer < 1)
                            {
                                qosDurationServer = 3600; //默认1小时
                            }

                            if (monitorDuration > 3600 || monitorDuration < 1)
                            {
                                monitorDuration = 3600; //默认1小时
                            }

                            if (qosFreq > 2000 || qosFreq < 5)
                            {
                                qosFreq = 1000; //默认值1000
                            }

                            referIpArray = responseObj.getJSONObject("data").getJSONArray("referIp");
                            String ipItem;
                            // Entries that NetUtil does not accept as IPv4 are dropped. The list
                            // is used only in the report.
                            for (int i = 0; i < referIpArray.length(); i++)
                            {
                                ipItem = referIpArray.getString(i);
                                if (NetUtil.isIPv4(ipItem))
                                {
                                    referIpsList.add(ipItem);
                                }
                            }

                            ipInfoJson = responseObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                            Iterator iterator = ipInfoJson.keys();

                            // Each entry maps a target IP to the server's instance id. An entry
                            // that cannot be read is logged and skipped, and the others are kept.
                            while (iterator.hasNext())
                            {
                                String json_get_key = (String) iterator.next();
                                try
                                {
                                    qosIpInstanceIdMap.put(json_get_key, ipInfoJson.getString(json_get_key));
                                } catch (JSONException Ex)
                                {
                                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp parse qosIpInstanceMap failed:%s", Ex.toString()));
                                }
                            }


                        } else
                        {
                            eventUUId = "";
                            eventTag = "";
                            qosDurationServer = 0;
                            isOpenPingMonitor = false;
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        errorMsg = String.format("startQosApp parse qos server response failed:%s", e.toString());
                        errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                        qosInfo.put("eventcode", errorCode);
                        LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                        return;
                    }

                    qosInfo.put("qosUuid", eventUUId);

                    // Copied into final locals so the monitor thread below can capture them.
                    final int finalDuration = monitorDuration;
                    final int finalFrequency = qosFreq;

                    // Stored even when empty, so a non-zero response code leaves "" as this IP's
                    // event id and as the shared tag.
                    QosService.getInstance().setQosEventId(ip, eventUUId);
                    QosService.getInstance().setQosEventTag(eventTag);
                    qosInfo.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                    qosInfo.put("qosDuration", String.valueOf(qosDurationServer));
                    qosInfo.put("qosReferIp", referIpsList.toString());
                    qosInfo.put("qosTag", eventTag);

                    try
                    {
                        startQosInfo.put("qosTag", eventTag);
                        startQosInfo.put("qosUuid", eventUUId);

                        //调用qosService的接口
                        if (qosIpInstanceIdMap.size() > 0 && qosDurationServer > 0)
                        {
                            ArrayList<String> qosstartSuccessList = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDurationServer);
                            if (qosstartSuccessList != null)
                            {
                                qosInfo.put("qosRes", qosstartSuccessList.toString());
                            }
                            if (qosstartSuccessList == null || qosstartSuccessList.size() < 1)
                            {
                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp none ip has been qos");
                            } else if (qosstartSuccessList.size() == 1 && qosstartSuccessList.get(0).compareToIgnoreCase(ip) == 0)
                            {
                                startQosInfo.put("qosState", QosService.getInstance().isQosByDevice());
                                startQosInfo.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                startQosInfo.put("qosDuration", qosDurationServer);
                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosed ip has been monitored");
                            } else
                            {
                                startQosInfo.put("qosState", QosService.getInstance().isQosByDevice());
                                startQosInfo.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                startQosInfo.put("qosDuration", qosDurationServer);
                            }
                        }
                        // The monitor starts on its own thread, so the result below is reported
                        // without waiting for it. Under the instance lock it stops any earlier
                        // monitor for this IP before storing the new one.
                        if (isOpenPingMonitor)
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        //停止旧的监控并开启新的监控
                                        synchronized (QosService.this)
                                        {
                                        if (ipPingMonitorInfoMap.containsKey(ip) && ipPingMonitorInfoMap.get(ip) != null)
                                        {
                                            ipPingMonitorInfoMap.get(ip).stopMonitor();
                                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",stop old pingMonitor");
                                        }
                                        PingMonitor pingMonitor = new PingMonitor();
                                        // Runs for monitorDuration with monitorFreq as clamped
                                        // above. The last two arguments are passed as "" and null.
                                        pingMonitor.startMonitor(ip, finalDuration, finalFrequency, "", null);
                                        ipPingMonitorInfoMap.put(ip, pingMonitor);
                                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",create new pingMonitor");
                                        }

                                    } catch (Exception e)
                                    {
                                        LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        String log = "startQosApp " + e.toString();
                        LogUtil.i(ConfigConsts.LOG_TAG, log);
                    }
                    errorMsg = "startQosApp ok";
                    errorCode = ErrorCode.SUCCESS.getKeyStr();
                    qosInfo.put("eventcode", errorCode);
                    LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                    return;
                }
                catch (Exception e)
                {
                    errorMsg = String.format("startQosApp start qos error:%s", e.toString());
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    qosInfo.put("eventcode", errorCode);
                    LogUtil.i(ConfigConsts.LOG_TAG, errorMsg);
                    return;
                }
                finally
                {
                    // Wraps code, msg, param, data and cmd under "localTaskApi" for the callback,
                    // which is skipped when it is null, then always reports qosInfo. On early
                    // failures qosInfo holds little more than eventcode.
                    try
                    {
                        responseJson.put("code", errorCode);
                        responseJson.put("msg", errorMsg);
                        responseJson.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        responseJson.put("data", startQosInfo);
                        responseJson.put("cmd", localTaskParam.cmd);
                        JSONObject result = new JSONObject();
                        result.put("localTaskApi", responseJson);
                        if (TransceiverManager.getInstance().signalPipeCallback != null)
                        {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(result.toString());
                        } else
                        {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }
                        ReportBase.report("qosInfo", qosInfo);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        String log = String.format("startQosApp Exceptin:%s", e.toString());
                        LogUtil.i(ConfigConsts.LOG_TAG, log);
                    }
                }
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * stopQosApp 停止qos资源
     */
    public int stopQosApp(LocalTaskParam localTaskParam)
    {
        // Same IP length check as startQosApp. Unlike start, it does not require the QoS config or
        // its qosType.
        if (localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        /** 检查qosAvailable控制端是否开启 **/
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable())
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        // Cancels everything on a worker thread, then sends code "0" whatever the stop requests
        // returned. Nothing is sent when the callback is null, and no ReportBase event is written.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //停止探测，关闭之前的qos任务
                QosService.getInstance().cancelQosAll();

                try
                {
                    if (TransceiverManager.getInstance().signalPipeCallback != null)
                    {
                        JSONObject stopQosInfo = new JSONObject();
                        // Read after cancelQosAll cleared the map, so this normally reports false.
                        stopQosInfo.put("qosState", QosService.getInstance().isQosByDevice());
                        stopQosInfo.put("qosStartUnixTimestamp", 0);
                        stopQosInfo.put("qosDuration", 0);
                        stopQosInfo.put("qosTag", "");
                        stopQosInfo.put("qosUuid", "");

                        JSONObject responseJson = new JSONObject();
                        responseJson.put("code", "0");
                        responseJson.put("msg", "ok");
                        responseJson.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        responseJson.put("data", stopQosInfo);
                        responseJson.put("cmd", localTaskParam.cmd);
                        JSONObject result = new JSONObject();
                        result.put("localTaskApi", responseJson);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(result.toString());
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    LogUtil.i(ConfigConsts.LOG_TAG, e.toString());

                }
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 判断ip是否在qos中
     */
    public
    synchronized boolean isQosByIp(String ip)
    {
        // The stored seconds are multiplied by 1000 to compare with milliseconds. For example, an
        // endTimeStamp of 1,000,570 is active until 1,000,570,000 ms. An expired entry stays in
        // the map and simply gives false.
        if (ipQoSInfoMap.containsKey(ip))
        {
            try
            {
                long endTime = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                if (System.currentTimeMillis() < endTime)
                {
                    return true;
                }
            } catch (Exception e)
            {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            }
        }
        return false;
    }

    public
    synchronized boolean isQosByDevice()
    {
        // True as soon as any recorded entry is still inside its period. An entry that cannot be
        // read stops the scan, and the result is then false.
        Iterator<String> iterator = ipQoSInfoMap.keySet().iterator();
        while (iterator.hasNext())
        {
            try
            {
                String eachKey = iterator.next();
                long endTime = ipQoSInfoMap.get(eachKey).getLong("endTimeStamp") * 1000;
                if (System.currentTimeMillis() < endTime)
                {
                    return true;
                }
            } catch (Exception e)
            {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                break;
            }
        }
        return false;
    }


    /**
     * 获取安全令牌
     */
    public
    boolean refreshSecurityToken()
    {
        // GETs the token URL with three-second timeouts and reports a qosApiMonitor event with the
        // elapsed time on every call. respCode "200" is recorded whenever a body arrives, not read
        // from the HTTP status.
        HashMap<String, String> qosInfo = new HashMap<>();
        qosInfo.put("function", "qos189gettoken");
        qosInfo.put("method", "GET");

        long startTime = System.currentTimeMillis();
        String requestUrl = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);
        String response = httpUtil.get(requestUrl);

        long costTime = System.currentTimeMillis() - startTime;
        qosInfo.put("costTime", String.valueOf(costTime));
        if (response == null)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, "response is null");
            qosInfo.put("respMsg", "");
            qosInfo.put("respCode", "");
            ReportBase.report("qosApiMonitor", qosInfo);
            return false;
        } else
        {
            LogUtil.i(ConfigConsts.LOG_TAG, "response is received");
            qosInfo.put("respCode", "200");
            qosInfo.put("respMsg", response);
            ReportBase.report("qosApiMonitor", qosInfo);
            try
            {
                JSONObject jsonObject = new JSONObject(response);
                // Succeeds only when the body is JSON with a "result" field. Otherwise the
                // previous token, nonce and time are kept and false is returned.
                if (jsonObject.has("result"))
                {
                    securityToken = jsonObject.getString("result");
                    // A fresh 32-character uppercase hex nonce from a random UUID with its hyphens
                    // removed, created together with the timestamp for each new token.
                    nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    return true;
                }
            } catch (Exception e)
            {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            }
            return false;
        }
    }

    /**
     * Returns the token from the latest successful refresh, or "" if none has succeeded.
     */
    public
    String getSecurityToken()
    {
        return securityToken;
    }


    /**
     * null until refreshSecurityToken has succeeded at least once.
     */
    public
    String getNonce()
    {
        return nonce;
    }

    /**
     * Formatted time of the latest successful refresh, or null before any.
     */
    public
    String getMdatetime()
    {
        return mdatetime;
    }


    /**
     * Overwrites any earlier id for the IP. Not synchronized, unlike the methods that change
     * ipQoSInfoMap.
     */
    public void setQosEventId(String ip, String id)
    {
        qosEventIdMap.put(ip, id);
    }


    public void setQosEventTag(String tag)
    {
        qosEventTag = tag;
    }


    /**
     * Returns null for an IP with no stored event id, including after cancelQosAll or
     * clearHistoryQos.
     */
    public
    String getQosEventId(String ip)
    {
        return qosEventIdMap.get(ip);
    }

    /**
     * Returns the tag from the most recent start response, or "" after a reset.
     */
    public
    String getQosEventTag()
    {
        return qosEventTag;
    }
}
