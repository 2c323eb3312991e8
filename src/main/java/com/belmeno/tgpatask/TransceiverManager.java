/*
 * Keeps one process-wide manager that the game initializes with a context, the enq host and a
 * callback; init reads the network facts and starts a single daemon thread that takes queued tasks
 * off a shared list and runs them one at a time. onServerTasks turns the server's JSON list into
 * task objects and appends them to that list, while localTask runs a game command at once on the
 * caller's thread, gated by the current control config. Base and control configs are immutable
 * objects swapped whole through volatile fields, and the public network fields are written by
 * refreshNetworkInfo and read by the tasks.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileV2Task;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.local.UdpDetect;
import com.belmeno.tgpatask.transceivertool.local.UdpMonitor;
import com.belmeno.tgpatask.transceivertool.local.UploadFile;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network diagnosis SDK's entry: the app's context and network facts, the server's settings
 * (base config with the enq host, control config with the released functions and QoS), the
 * server's task list run one by one, and the local tasks the game starts.
 */
public class TransceiverManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final TransceiverManager INSTANCE = new TransceiverManager();

    /**
     * Filled by refreshNetworkInfo and empty until init has supplied a context; netaccesstype is
     * NONE, WIFI, a mobile generation such as 4G, or the upper-cased type name of another network.
     */
    public String netaccesstype = "";
    /**
     * "4", "6", "46" or "", by which address families had a usable local address.
     */
    public String netprottype = "";
    public String localIp4 = "";
    public String localIp6 = "";
    public String localDns4 = "";
    public String localDns6 = "";
    /** The game's receiver of the local tasks' replies. */
    public VmpCallback signalPipeCallback;

    /**
     * The application context rather than the activity, so this long-lived singleton does not hold
     * on to a screen; null until init.
     */
    private Context appContext;
    /**
     * Placeholder with an empty host and empty whitelist, so before init getBaseConfig returns an
     * object and checkDetectValidByWhiteList rejects every target.
     */
    private volatile BaseConfig baseConfig = new BaseConfig("", Collections.<String>emptyList());
    /**
     * With an empty release list, localTask refuses every command except the two stop commands
     * until setControlConfig is called.
     */
    private volatile ControlConfig controlConfig = new ControlConfig(Collections.<String>emptyList(), false, null);
    /**
     * Guarded by its own monitor for every add and remove, and also the object the worker waits
     * on.
     */
    private final LinkedList<TNetCommandTask> taskList = new LinkedList<>();
    /**
     * Set once, under init's lock, so repeated init calls never start a second worker.
     */
    private Thread taskThread;

    public static TransceiverManager getInstance() {
        return INSTANCE;
    }

    /** The game's set-up: its context, the enq server's host ("ip:port") and its callback. */
    public synchronized void init(Context context, String host, VmpCallback callback) {
        appContext = context.getApplicationContext();
        // Only the host is replaced; the whitelist carried by the previous base config is kept.
        baseConfig = new BaseConfig(host, baseConfig.detectWhiteList);
        signalPipeCallback = callback;
        refreshNetworkInfo();
        if (taskThread == null) {
            taskThread = new Thread(this::runTasks, "enq_task_list");
            // Daemon so the endless worker loop does not keep the process's JVM from exiting.
            taskThread.setDaemon(true);
            taskThread.start();
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "init: host " + host + ", network " + netaccesstype);
    }

    public Context getAppContext() {
        return appContext;
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public void setBaseConfig(BaseConfig config) {
        baseConfig = config;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /** The server's control config; until one comes, nothing is released and QoS is off. */
    public void setControlConfig(ControlConfig config) {
        controlConfig = config;
    }

    /** Queues a task at pos among the waiting ones (clamped), or at the end for a negative pos. */
    public void addTaskList(int pos, TNetCommandTask task) {
        synchronized (taskList) {
            if (pos < 0 || pos > taskList.size()) {
                taskList.addLast(task);
            } else {
                taskList.add(pos, task);
            }
            // Wakes the worker if it is blocked in runTasks on an empty list.
            taskList.notifyAll();
        }
    }

    /**
     * The server's task list, {"tasks":[{"taskid","name","taskScene","data":{"type",..}}]}, queued
     * by type: "tracert", "syslog", "log" (file transfer; "version":"2" in data for the second
     * form). Answers how many were queued; an entry of another type is skipped.
     */
    public int onServerTasks(String json) {
        int queued = 0;
        try {
            // Malformed JSON or a missing "tasks" array throws here and is caught below, queuing
            // nothing.
            JSONArray tasks = new JSONObject(json).getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject entry = tasks.getJSONObject(i);
                HashMap<String, String> data = new HashMap<>();
                // A missing "data" object throws and ends the whole loop: with three entries and
                // the second lacking data, the first stays queued, 1 is returned and the third is
                // never read.
                JSONObject params = entry.getJSONObject("data");
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, params.getString(key));
                }
                String name = entry.optString("name");
                // taskid is required; name and taskScene fall back to "" when absent.
                long id = entry.getLong("taskid");
                String scene = entry.optString("taskScene");
                // String.valueOf turns a missing type into the text "null", which matches no
                // branch, so such an entry is skipped.
                String type = String.valueOf(data.get("type"));
                TNetCommandTask task;
                if (type.equals("tracert")) {
                    task = new TracertTask(name, id, type, data, scene);
                } else if (type.equals("syslog")) {
                    task = new SysLogTask(name, id, type, data, scene);
                } else if (type.equals("log")) {
                    // Only the exact string "2" under "version" selects the second form; any other
                    // value or none gives the first.
                    task = "2".equals(data.get("version")) ? new TransferFileV2Task(name, id, type, data, scene)
                            : new TransferFileTask(name, id, type, data, scene);
                } else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "unknown task type " + type);
                    continue;
                }
                // Appending keeps the server's order among the tasks queued by one call.
                addTaskList(-1, task);
                queued++;
            }
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid task list: " + e);
        }
        return queued;
    }

    private void runTasks() {
        while (true) {
            TNetCommandTask task;
            synchronized (taskList) {
                // The loop re-checks emptiness after each wake-up; wait releases the monitor so
                // addTaskList can get in.
                while (taskList.isEmpty()) {
                    try {
                        taskList.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good, and since taskThread stays set, a
                        // later init does not start another.
                        return;
                    }
                }
                // The task is removed under the lock but run outside it, so adding tasks is not
                // blocked during a long run.
                task = taskList.removeFirst();
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                // Catching runtime failures keeps one bad task from ending the worker; the next
                // task still runs.
                LogUtil.e(ConfigConsts.LOG_TAG, "task failed: " + e);
            }
        }
    }

    /**
     * A task the game starts, as JSON {"cmd","type","name","param"}. The cmd must be released by
     * the control config (stopping is always allowed). The answer is an ErrorCode key; the task's
     * result reaches signalPipeCallback later.
     */
    public int localTask(String json) {
        LocalTaskParam task = LocalTaskParam.parse(json);
        if (task == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Checked before the release list so a call before init answers with the init error.
        if (appContext == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // The two stop commands bypass the release list, so a running monitor or QoS session can
        // be stopped even after the config withdraws it.
        boolean stop = task.cmd.equals("udpMonitorStop") || task.cmd.equals("stopQos");
        // With a release list of only "udpDetect", "uploadFile" returns ERROR_CONFIG_FUNC_CLOSE
        // while "udpMonitorStop" goes through.
        if (!stop && !controlConfig.getReleaseTaskFuncList().contains(task.cmd)) {
            LogUtil.e(ConfigConsts.LOG_TAG, "forbidden local task " + task.cmd);
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        switch (task.cmd) {
            case "udpDetect":
                // Each run gets a fresh id from CosSigUtil.getUUID; its result reaches the game
                // through the callback.
                return new UdpDetect().executeLocalTask(task, CosSigUtil.getUUID(), signalPipeCallback);
            case "uploadFile":
                return new UploadFile().executeLocalTask(task, CosSigUtil.getUUID(), signalPipeCallback);
            case "udpMonitorStart":
                // The monitor and QoS singletons keep their state between the start and stop
                // calls.
                return UdpMonitor.getInstance().start(task, signalPipeCallback);
            case "udpMonitorStop":
                return UdpMonitor.getInstance().stop();
            case "startQos":
                return QosService.getInstance().startQosApp(task);
            case "stopQos":
                return QosService.getInstance().stopQosApp(task);
            default:
                // Reached only for a command that is on the release list but not handled here.
                LogUtil.e(ConfigConsts.LOG_TAG, "unknown local task " + task.cmd);
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
    }

    /** Reads the active network's kind, the device's addresses and the resolvers. */
    public void refreshNetworkInfo() {
        // Before init nothing is read and the fields keep their earlier values.
        if (appContext == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            netaccesstype = "NONE";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            netaccesstype = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile networks are reported by generation from the subtype, not by type name.
            netaccesstype = mobileGeneration(info.getSubtype());
        } else {
            netaccesstype = info.getTypeName().toUpperCase(Locale.ENGLISH);
        }
        // Reset before scanning so an address from an earlier network is not kept.
        localIp4 = "";
        localIp6 = "";
        try {
            // Per family, the first address that is neither loopback nor link-local wins, in
            // interface order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address && localIp4.isEmpty()) {
                        localIp4 = address.getHostAddress();
                    } else if (address instanceof Inet6Address && localIp6.isEmpty()) {
                        localIp6 = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failing or null interface listing lands here, leaving whatever addresses were
            // found so far.
            LogUtil.e(ConfigConsts.LOG_TAG, "local address: " + e);
        }
        // For example, an IPv4 address and no usable IPv6 one gives "4"; both give "46".
        netprottype = (localIp4.isEmpty() ? "" : "4") + (localIp6.isEmpty() ? "" : "6");
        localDns4 = "";
        localDns6 = "";
        // No active network, or no connectivity service, leaves both resolver fields empty.
        LinkProperties link = cm == null || cm.getActiveNetwork() == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (link != null) {
            for (InetAddress dns : link.getDnsServers()) {
                if (dns instanceof Inet4Address && localDns4.isEmpty()) {
                    localDns4 = dns.getHostAddress();
                } else if (dns instanceof Inet6Address && localDns6.isEmpty()) {
                    localDns6 = dns.getHostAddress();
                }
            }
        }
    }

    /**
     * Subtypes not listed, including an unknown subtype, count as "3G".
     */
    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is reported together with LTE as "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            default:
                return "3G";
        }
    }

    /** The enq server's host ("ip:port") and the hosts that probes may be sent to. */
    public static class BaseConfig {
        private final String host;
        private final List<String> detectWhiteList;

        public BaseConfig(String host, List<String> detectWhiteList) {
            this.host = host;
            // Copied so later changes to the caller's list do not alter this config.
            this.detectWhiteList = new ArrayList<>(detectWhiteList);
        }

        public String getHost() {
            return host;
        }

        /** True for a listed host or a subdomain of one (case ignored). */
        public boolean checkDetectValidByWhiteList(String target) {
            String name = target.toLowerCase(Locale.ENGLISH);
            for (String entry : detectWhiteList) {
                String allowed = entry.toLowerCase(Locale.ENGLISH);
                // The dot keeps suffix matches to real subdomains: with "b.example" listed,
                // "a.b.example" passes but "xb.example" does not.
                if (name.equals(allowed) || name.endsWith("." + allowed)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The server's switches: the released task types and local commands, and QoS. */
    public static class ControlConfig {
        private final List<String> releaseTaskFuncList;
        private final boolean qosAvailable;
        private final QosConfig qosConfig;

        public ControlConfig(List<String> releaseTaskFuncList, boolean qosAvailable, QosConfig qosConfig) {
            // Copied so later changes to the caller's list do not alter this config.
            this.releaseTaskFuncList = new ArrayList<>(releaseTaskFuncList);
            this.qosAvailable = qosAvailable;
            this.qosConfig = qosConfig;
        }

        public List<String> getReleaseTaskFuncList() {
            return releaseTaskFuncList;
        }

        public boolean getQosAvailable() {
            return qosAvailable;
        }

        /** Null when the server sent none. */
        public QosConfig getQosConfig() {
            return qosConfig;
        }
    }

    /** QoS settings: the operator's kind, its token URL, and the probe before a start (ms). */
    public static class QosConfig {
        private final String qosType;
        private final String securityTokenUrl;
        private final boolean detect;
        private final int detectFreq;
        private final int detectDuration;
        /**
         * The probe's timeout; frequency, duration and timeout are in milliseconds per the class
         * comment.
         */
        private final int detectTimeout;

        public QosConfig(String qosType, String securityTokenUrl, boolean detect, int detectFreq, int detectDuration, int detectTimeout) {
            this.qosType = qosType;
            this.securityTokenUrl = securityTokenUrl;
            this.detect = detect;
            this.detectFreq = detectFreq;
            this.detectDuration = detectDuration;
            this.detectTimeout = detectTimeout;
        }

        public String getQosType() {
            return qosType;
        }

        public String getSecurityTokenUrl() {
            return securityTokenUrl;
        }

        public boolean isDetect() {
            return detect;
        }

        public int getDetectFreq() {
            return detectFreq;
        }

        public int getDetectDuration() {
            return detectDuration;
        }

        public int getDetectTimeout() {
            return detectTimeout;
        }
    }
}
