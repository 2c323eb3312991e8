/*
 * Samples device and network figures for one game session and sends them as report events through
 * GemReportHelper. startCollect sends a start event, creates a one-thread scheduled executor and
 * starts samplers for battery, speed test, memory/CPU and network; these samplers append readings
 * into lists held by the outer instance. FPS figures are not sampled here but are pushed in from
 * outside through setFpsStats. endCollect stops the executor, folds the lists into one summary
 * event, then sends the raw series in chunks for metrics whose level is 2, and finally resets
 * state. Calls must alternate startCollect then endCollect, which mIsCollecting enforces, and the
 * static extraParams map is shared by every instance.
 */
package com.valneria.gpm.gem.core.game;

import android.content.Context;
import android.text.TextUtils;

import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.sys.BatteryListener;
import com.valneria.gpm.gem.base.sys.DevicesInfo;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.gem.base.sys.NetStatHelper;
import com.valneria.gpm.gem.base.sys.NetworkUtils;
import com.valneria.gpm.gem.base.sys.SystemInfo;
import com.valneria.gpm.gem.base.utils.AtomicFloat;
import com.valneria.gpm.gem.core.speed.SpeedTestManager;
import com.valneria.gpm.gem.core.speed.SpeedTestStatTask;
import com.valneria.gpm.messageobserver.IMessageObserver;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance can run several start/end sessions in turn. The ControllerInfo built in the
 * constructor sets the sampling intervals and, for each metric read here, a level: 0 or below
 * means the summary gets -1, above 0 means a summary value, and 2 also sends the raw series from
 * reportEventLists.
 */
public final class GameCollector {

    /**
     * tag is sent as "tag" in the summary and in every list event; zoneId is sent as "zoneid" and
     * is also matched against speedList entries in startCollect.
     */
    private final String tag;
    private final String zoneId;
    private final String roomIp;
    /**
     * Both start and end refuse with code -2 when this is null, so a collector built without a
     * Context never schedules anything.
     */
    private final Context context;
    /**
     * Every event goes through this helper via report(); a null helper is rejected by the same -2
     * check as a null context.
     */
    private final GemReportHelper gemReportHelper;

    /**
     * Set true only after the errCode check in startCollect passes, and set false as the last step
     * of endCollect, so a second start or an end without a start logs code -3 and does nothing.
     */
    private boolean mIsCollecting = false;
    /**
     * Created once per collector; startCollect writes the chosen speed test host and port back
     * into it, so getControllerInfo callers see those values after a start.
     */
    private final ControllerInfo controllerInfo;
    /**
     * Null outside a session. It has one worker thread, so the scheduled samplers never run at the
     * same time as each other.
     */
    private ScheduledExecutorService executor = null;
    /**
     * SpeedTestStatTask.EMPTY stands for "no task"; reset compares against it by identity before
     * calling stop.
     */
    private SpeedTestStatTask speedTestTask = SpeedTestStatTask.EMPTY;

    /**
     * Written only in endCollect, and only when gateDelayList has entries, so a session with no
     * gateway ping reports the value left from an earlier session, or 0 on the first.
     */
    private int gateDelay;
    /**
     * Set to -1 in startCollect only on the wifi path and never written anywhere else, so it is
     * reported as -1 or as the int default 0.
     */
    private int deviceCount;
    /**
     * Holds the most recent NetworkSampler reading; the summary reports this last value, not an
     * average of wifiRssiList.
     */
    private int wifiRssi;

    /**
     * These FPS fields are set to -1 at each startCollect and keep -1 unless setFpsStats is called
     * before endCollect.
     */
    private float avgFps;
    private int maxFps;
    private int minFps;
    private int totalFrames;
    private int severeTimes;
    private int liteTimes;
    private int definedTimes;
    private int lowFps1;
    private int lowFps2;
    private int lowFps3;


    /**
     * Battery level read when the session starts; endCollect subtracts the end level from it.
     */
    private int startBattery;
    /**
     * Exists only while a session with batteryLevel above 0 runs; endCollect reads its maximum and
     * then drops it.
     */
    private BatteryTempSampler batterySampler;
    private final DeviceInfoHelper deviceInfoHelper;


    /**
     * Device packet counters captured as the last step of startCollect; endCollect diffs a fresh
     * reading against it.
     */
    private NetStatHelper.DevNetStat mNetStatBase;

    /**
     * Wall-clock milliseconds at start; the summary's "time" is (end - start) / 1000, truncated to
     * whole seconds.
     */
    private long startTime;
    /**
     * Captured only when netflowLevel is above 0, which is also the only case where endCollect
     * reads it.
     */
    private long startNetflow;

    /**
     * These lists are created by initLists at each start, appended to by the samplers on the
     * executor thread, read by endCollect and reportEventLists, and emptied by reset.
     */
    private List<Integer> gpuUsageList;
    private List<Integer> gpuTempList;
    private List<Integer> cpuTempList;
    private List<Integer> appCpuList;
    private List<Integer> totalCpuList;
    private List<Long> memList;
    private List<Long> availMemList;
    private List<Integer> gateDelayList;
    private List<Integer> signalLevels;
    private List<Integer> wifiRssiList;
    private List<Integer> linkSpeeds;

    /**
     * Comma-separated FPS series handed in by setFpsStats; reportEventLists splits it for
     * fps_list.
     */
    private String fpsDots;

    /**
     * Static, so it is shared by every GameCollector. startCollect clears it and endCollect merges
     * then clears it, so entries added before a start are lost and only those added during a
     * session reach its summary.
     */
    private static HashMap extraParams = new HashMap();


    /**
     * Only stores references and builds ControllerInfo; no sampling or reporting starts until
     * startCollect.
     */
    public GameCollector(Context context, CCStrategyTemplate ccStrategyTemplate, DeviceInfoHelper deviceInfoHelper, GemReportHelper gemReportHelper, String tag, String zoneId, String roomIP) {
        this.context = context;
        this.deviceInfoHelper = deviceInfoHelper;
        this.gemReportHelper = gemReportHelper;
        this.controllerInfo = ControllerInfo.create(context, ccStrategyTemplate);
        this.tag = tag;
        this.zoneId = zoneId;
        this.roomIp = roomIP;
    }

    /**
     * Writes the seven ping keys into the summary map; every one is "-1" when pingLevel is 0 or
     * below or when no valid speed test task ran.
     */
    private void fillPingStats(ControllerInfo controllerInfo_local, HashMap hashMap) {
        if (controllerInfo_local.pingLevel <= 0 || !SpeedTestStatTask.isValid(this.speedTestTask)) {
            hashMap.put("pmin", "-1");
            hashMap.put("pmax", "-1");
            hashMap.put("pavg", "-1");
            hashMap.put("pheavy", "-1");
            hashMap.put("plost", "-1");
            hashMap.put("ptotal", "-1");
            hashMap.put("pcntx00", "-1");
            return;
        }
        // pheavy counts neighbouring samples where the next delay is at least 100 above the
        // current one; pcntx00 counts samples above pingThreshold. For delays [20, 150, 40, 300]
        // and threshold 100, the pairs give jumps 130, -110 and 260, so pheavy is 2, and the
        // values 150 and 300 make pcntx00 2.
        List<Short> micsDiff = this.speedTestTask.getAllDelays();
        long count_1 = 0;
        long count_2 = 0;
        int i2 = 0;
        // The loop stops one short of the end because it looks at i2 + 1; on an empty list size()
        // - 1 is -1 and the loop is skipped.
        while (i2 < micsDiff.size() - 1) {
            if (micsDiff.get(i2 + 1).shortValue() - micsDiff.get(i2).shortValue() >= 100) {
                count_1++;
            }
            if (micsDiff.get(i2).shortValue() > controllerInfo_local.pingThreshold) {
                count_2++;
            }
            i2++;
        }
        // The loop never checks the last sample against the threshold, so it is counted here.
        if (micsDiff.size() > 0 && micsDiff.get(micsDiff.size() - 1).shortValue() > controllerInfo_local.pingThreshold) {
            count_2++;
        }
        if (!micsDiff.isEmpty()) {
            hashMap.put("pmin", String.valueOf(Collections.min(micsDiff)));
            hashMap.put("pmax", String.valueOf(Collections.max(micsDiff)));
        } else {
            hashMap.put("pmin", "-1");
            hashMap.put("pmax", "-1");
        }
        // pavg comes from the task itself, so it is reported even when the delay list is empty and
        // pmin/pmax fall back to "-1".
        hashMap.put("pavg", String.valueOf(this.speedTestTask.getAverage()));
        hashMap.put("pheavy", String.valueOf(count_1));
        // Lost probes are the difference between all delays and the valid ones, e.g. 50 sent and
        // 47 valid gives plost 3.
        hashMap.put("plost", String.valueOf(this.speedTestTask.getAllDelays().size() - this.speedTestTask.getValidDelays().size()));
        hashMap.put("ptotal", String.valueOf(this.speedTestTask.getAllDelays().size()));
        hashMap.put("pcntx00", String.valueOf(count_2));
    }


    /**
     * Merges the map into the shared static extraParams; endCollect later puts these entries into
     * the summary, where they replace keys set earlier in that map and are replaced by keys set
     * later.
     */
    public static void addExtraParams(Map map) {
        if (extraParams != null) {
            extraParams.putAll(map);
        }
    }


    // Clamps the value to the range [0, 10000].
    private int clampPercent(long j) {
        if (j < 0) {
            j = 0;
        } else if (j > 10000) {
            j = 10000;
        }
        // After the clamp the value fits in an int, so the cast loses nothing; for example 12345
        // becomes 10000 and -3 becomes 0.
        return (int) j;
    }

    /**
     * Runs as the last step of endCollect, after both reports, because the lists and the speed
     * test task are still read while the events are built.
     */
    private void reset() {
        if (this.executor != null) {
            // endCollect has already shut the executor down; nulling it here means the next
            // startCollect builds a fresh one.
            this.executor.shutdownNow();
            this.executor = null;
        }
        if (this.batterySampler != null) {
            this.batterySampler = null;
        }
        // Stops the current speed test task and puts the EMPTY sentinel back, so fillPingStats
        // reports "-1" until a new task is created.
        SpeedTestStatTask speedTestStatTask = SpeedTestStatTask.EMPTY;
        if (speedTestStatTask != this.speedTestTask) {
            if (this.speedTestTask != null) {
                this.speedTestTask.stop();
            }
            this.speedTestTask = speedTestStatTask;
        }
        // The lists are emptied but kept; initLists replaces them with new ones at the next start.
        if (this.availMemList != null) {
            this.availMemList.clear();
        }
        if (this.memList != null) {
            this.memList.clear();
        }
        if (this.totalCpuList != null) {
            this.totalCpuList.clear();
        }
        if (this.appCpuList != null) {
            this.appCpuList.clear();
        }
        if (this.cpuTempList != null) {
            this.cpuTempList.clear();
        }
        if (this.gpuTempList != null) {
            this.gpuTempList.clear();
        }
        if (this.gpuUsageList != null) {
            this.gpuUsageList.clear();
        }
        if (this.gateDelayList != null) {
            this.gateDelayList.clear();
        }
        if (this.signalLevels != null) {
            this.signalLevels.clear();
        }
        if (this.wifiRssiList != null) {
            this.wifiRssiList.clear();
        }
        if (this.linkSpeeds != null) {
            this.linkSpeeds.clear();
        }
    }

    /**
     * Must run before any sampler is scheduled, since MetricsSampler adds to availMemList and
     * memList without a null check.
     */
    private void initLists() {
        this.availMemList = new ArrayList<>();
        this.memList = new ArrayList<>();
        this.totalCpuList = new ArrayList<>();
        this.appCpuList = new ArrayList<>();
        this.cpuTempList = new ArrayList<>();
        this.gpuTempList = new ArrayList<>();
        this.gpuUsageList = new ArrayList<>();
        this.gateDelayList = new ArrayList<>();
        this.signalLevels = new ArrayList<>();
        this.wifiRssiList = new ArrayList<>();
        this.linkSpeeds = new ArrayList<>();
    }


    /**
     * Every event of this class, start, summary and list, is sent through this single method.
     */
    private void report(String str, Map map) {
        this.gemReportHelper.reportEvent(str, map);
    }


    /**
     * Sends one "gsdk_report_eventList" event per series whose level is 2, each tagged by
     * "listname". Values are joined as "v," and cut into chunks under keys list0, list1 and so on,
     * each about 1024 characters long.
     */
    private void reportEventLists(ControllerInfo controllerInfo_local, String tag, String time, String etime) {
        try {
            if (controllerInfo_local.cpuLevel == 2) {
                String valueOf = "";
                int i6 = 0;
                HashMap hashMap = new HashMap();
                hashMap.put("tag", tag);
                hashMap.put("time", time);
                hashMap.put("etime", etime);
                // With three-digit values each entry adds 4 characters, so a chunk reaches 1024
                // after 256 values; the 257th would go over, so the chunk is stored and the 257th
                // starts the next one.
                if (this.appCpuList != null && this.appCpuList.size() != 0) {
                    for (Integer num : this.appCpuList) {
                        // The check counts the value but not its comma, so a chunk can end up at
                        // 1025 characters.
                        if (valueOf.length() + String.valueOf(num).length() > 1024) {
                            hashMap.put("list" + i6, valueOf);
                            valueOf = String.valueOf(num) + ",";
                            i6++;
                        } else {
                            valueOf = valueOf + String.valueOf(num) + ",";
                        }
                        // Once 46 chunks, list0 to list45, have been stored, the loop stops and
                        // later values are dropped.
                        if (i6 > 45) {
                            break;
                        }
                    }
                    // Stores the last, partly filled chunk, but not when the loop stopped because
                    // the limit was reached.
                    if (valueOf.length() > 0 && i6 <= 45) {
                        hashMap.put("list" + i6, valueOf);
                    }
                } else {
                    // An empty or missing series is sent under the plain key "list" with an empty
                    // value instead of list0.
                    hashMap.put("list", valueOf);
                }
                hashMap.put("listname", "cpu_list");
                hashMap.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap);
                // Same chunking as above, applied to cpuTempList.
                String valueOf2 = "";
                int i2 = 0;
                HashMap hashMap2 = new HashMap();
                hashMap2.put("tag", tag);
                hashMap2.put("time", time);
                hashMap2.put("etime", etime);
                if (this.cpuTempList != null && this.cpuTempList.size() != 0) {
                    for (Integer num2 : this.cpuTempList) {
                        if (valueOf2.length() + String.valueOf(num2).length() > 1024) {
                            hashMap2.put("list" + i2, valueOf2);
                            valueOf2 = String.valueOf(num2) + ",";
                            i2++;
                        } else {
                            valueOf2 = valueOf2 + String.valueOf(num2) + ",";
                        }
                        if (i2 > 45) {
                            break;
                        }
                    }
                    if (valueOf2.length() > 0 && i2 <= 45) {
                        hashMap2.put("list" + i2, valueOf2);
                    }
                } else {
                    hashMap2.put("list", valueOf2);
                }
                hashMap2.put("listname", "cpu_temp_list");
                hashMap2.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap2);
                // Same chunking, applied to gpuTempList; the empty case is tested first here but
                // the result is the same.
                HashMap hashMap3 = new HashMap();
                hashMap3.put("tag", tag);
                hashMap3.put("time", time);
                hashMap3.put("etime", etime);
                if (this.gpuTempList == null || this.gpuTempList.size() == 0) {
                    hashMap3.put("list", "");
                } else {
                    String valueOf5 = "";
                    int i7 = 0;
                    for (Integer num3 : this.gpuTempList) {
                        if (valueOf5.length() + String.valueOf(num3).length() > 1024) {
                            hashMap3.put("list" + i7, valueOf5);
                            valueOf5 = String.valueOf(num3) + ",";
                            i7++;
                        } else {
                            valueOf5 = valueOf5 + String.valueOf(num3) + ",";
                        }
                        if (i7 > 45) {
                            break;
                        }
                    }
                    if (valueOf5.length() > 0 && i7 <= 45) {
                        hashMap3.put("list" + i7, valueOf5);
                    }
                }
                hashMap3.put("listname", "gpu_temp_list");
                hashMap3.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap3);
                // Same chunking, applied to gpuUsageList.
                HashMap hashMap4 = new HashMap();
                hashMap4.put("tag", tag);
                hashMap4.put("time", time);
                hashMap4.put("etime", etime);
                if (this.gpuUsageList != null && this.gpuUsageList.size() != 0) {
                    String valueOf6 = "";
                    int i8 = 0;
                    for (Integer next : this.gpuUsageList) {
                        if (valueOf6.length() + String.valueOf(next).length() > 1024) {
                            hashMap4.put("list" + i8, valueOf6);
                            valueOf6 = String.valueOf(next) + ",";
                            i8++;
                        } else {
                            valueOf6 = valueOf6 + String.valueOf(next) + ",";
                        }
                        if (i8 > 45) {
                            break;
                        }
                    }
                    if (valueOf6.length() > 0 && i8 <= 45) {
                        hashMap4.put("list" + i8, valueOf6);
                    }
                } else {
                    hashMap4.put("list", "");
                }
                hashMap4.put("listname", "gpu_usage_list");
                hashMap4.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap4);
            }
            // The memory series is sent when memLevel is 2, whatever the CPU level is.
            if (controllerInfo_local.memLevel == 2) {
                String str3 = "";
                HashMap hashMap5 = new HashMap();
                hashMap5.put("tag", tag);
                hashMap5.put("time", time);
                int i11 = 0;
                hashMap5.put("etime", etime);
                if (this.memList == null || this.memList.size() == 0) {
                    hashMap5.put("list", str3);
                } else {
                    for (Long next2 : this.memList) {
                        if (str3.length() + String.valueOf(next2).length() > 1024) {
                            hashMap5.put("list" + i11, str3);
                            str3 = String.valueOf(next2) + ",";
                            i11++;
                        } else {
                            str3 = str3 + String.valueOf(next2) + ",";
                        }
                        if (i11 > 45) {
                            break;
                        }
                    }
                    if (str3.length() > 0 && i11 <= 45) {
                        hashMap5.put("list" + i11, str3);
                    }
                }
                hashMap5.put("listname", "mem_list");
                hashMap5.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap5);
            }
            if (controllerInfo_local.fpsLevel == 2) {
                HashMap hashMap6 = new HashMap();
                hashMap6.put("tag", tag);
                hashMap6.put("time", time);
                hashMap6.put("etime", etime);
                StringBuilder sb4 = new StringBuilder();
                // fpsDots is split only when it contains a comma, so a single value without a
                // comma, an empty string or null all send an empty "list".
                String[] split = (this.fpsDots == null || !this.fpsDots.contains(",")) ? null : this.fpsDots.split(",");
                if (split == null || split.length == 0) {
                    hashMap6.put("list", sb4.toString());
                } else {
                    int i12 = 0;
                    for (String str4 : split) {
                        // Uses a StringBuilder, but the 1024-character and 46-chunk rules are the
                        // same as for the other series.
                        if (sb4.length() + str4.length() > 1024) {
                            hashMap6.put("list" + i12, sb4.toString());
                            StringBuilder sb5 = new StringBuilder(str4 + ",");
                            i12++;
                            sb4 = sb5;
                        } else {
                            sb4.append(str4);
                            sb4.append(",");
                        }
                        if (i12 > 45) {
                            break;
                        }
                    }
                    if (sb4.length() > 0 && i12 <= 45) {
                        hashMap6.put("list" + i12, sb4.toString());
                    }
                }
                // Unlike the other list events, fps_list carries no "xg" key.
                hashMap6.put("listname", "fps_list");
                report("gsdk_report_eventList", hashMap6);
            }
            if (controllerInfo_local.pingLevel == 2) {
                String valueOf3 = "";
                int i13 = 0;
                HashMap hashMap7 = new HashMap();
                hashMap7.put("tag", tag);
                hashMap7.put("time", time);
                hashMap7.put("etime", etime);
                // The speed test task is still the session's task here because reset runs after
                // this method.
                List<Short> delays = this.speedTestTask.getAllDelays();
                if (delays == null || delays.size() == 0) {
                    hashMap7.put("list", valueOf3);
                } else {
                    for (Short next3 : delays) {
                        if (valueOf3.length() + String.valueOf(next3).length() > 1024) {
                            hashMap7.put("list" + i13, valueOf3);
                            valueOf3 = String.valueOf(next3) + ",";
                            i13++;
                        } else {
                            valueOf3 = valueOf3 + String.valueOf(next3) + ",";
                        }
                        if (i13 > 45) {
                            break;
                        }
                    }
                    if (valueOf3.length() > 0 && i13 <= 45) {
                        hashMap7.put("list" + i13, valueOf3);
                    }
                }
                hashMap7.put("listname", "udp_list");
                hashMap7.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap7);
                // On mobile, NetworkSampler adds signal levels to wifiRssiList as well, so
                // signal_list holds whichever readings were taken on the session's network.
                String valueOf4 = "";
                int i14 = 0;
                HashMap hashMap8 = new HashMap();
                hashMap8.put("tag", tag);
                hashMap8.put("time", time);
                hashMap8.put("etime", etime);
                if (this.wifiRssiList == null || this.wifiRssiList.size() == 0) {
                    hashMap8.put("list", valueOf4);
                } else {
                    for (Integer num4 : this.wifiRssiList) {
                        if (valueOf4.length() + String.valueOf(num4).length() > 1024) {
                            hashMap8.put("list" + i14, valueOf4);
                            valueOf4 = String.valueOf(num4) + ",";
                            i14++;
                        } else {
                            valueOf4 = valueOf4 + String.valueOf(num4) + ",";
                        }
                        if (i14 > 45) {
                            break;
                        }
                    }
                    if (valueOf4.length() > 0 && i14 <= 45) {
                        hashMap8.put("list" + i14, valueOf4);
                    }
                }
                hashMap8.put("listname", "signal_list");
                hashMap8.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap8);
                // Same chunking, applied to linkSpeeds, which only the wifi branch of
                // NetworkSampler fills.
                String str5 = "";
                int i15 = 0;
                HashMap hashMap9 = new HashMap();
                hashMap9.put("tag", tag);
                hashMap9.put("time", time);
                hashMap9.put("etime", etime);
                if (this.linkSpeeds == null || this.linkSpeeds.size() == 0) {
                    hashMap9.put("list", str5);
                } else {
                    for (Integer num5 : this.linkSpeeds) {
                        if (str5.length() + String.valueOf(num5).length() > 1024) {
                            hashMap9.put("list" + i15, str5);
                            str5 = String.valueOf(num5) + ",";
                            i15++;
                        } else {
                            str5 = str5 + String.valueOf(num5) + ",";
                        }
                        if (i15 > 45) {
                            break;
                        }
                    }
                    if (str5.length() > 0 && i15 <= 45) {
                        hashMap9.put("list" + i15, str5);
                    }
                }
                hashMap9.put("listname", "link_speed_list");
                hashMap9.put("xg", DevicesInfo.getNetworkGeneration(this.context));
                report("gsdk_report_eventList", hashMap9);
            }
        } catch (Exception e) {
            // Any exception ends the remaining list events; events sent before it stay sent, and
            // endCollect goes on to reset.
            GPMLogger.logInfo("reportGsdkList error:" + e.getMessage());
        }
    }

    /**
     * Sends "gsdk_report_0" with the ControllerInfo text and its cache flag; it is sent before the
     * errCode check, so a failed start is reported too.
     */
    private void reportStart(String rcr, int isCache) {
        HashMap hashMap = new HashMap();
        hashMap.put("rcr", rcr);
        hashMap.put("isCache", String.valueOf(isCache));
        GPMLogger.logVerbose(this.controllerInfo.toString());
        report("gsdk_report_0", hashMap);
    }

    private void schedulePeriodic(Runnable runnable, long j) {
        // Runs right away and then at a fixed rate, never more often than every 1000 ms; for
        // example an interval of 200 is raised to 1000.
        this.executor.scheduleAtFixedRate(runnable, 0L, Math.max(j, 1000L), TimeUnit.MILLISECONDS);
    }

    private void scheduleFixedDelay(Runnable runnable, long j) {
        // The next run starts the interval after the previous one ends, with the same 1000 ms
        // floor, so a slow network reading pushes later samples back.
        this.executor.scheduleWithFixedDelay(runnable, 0L, Math.max(j, 1000L), TimeUnit.MILLISECONDS);
    }

    /**
     * Rejects the call without side effects when the context or helper is null or a session is
     * already running. Otherwise it resets per-session values, creates the executor and lists,
     * sends the configuration to the observer and schedules the samplers its levels enable.
     */
    public void startCollect(IMessageObserver iMessageObserver) {
        if (this.context == null || this.gemReportHelper == null) {
            GPMLogger.logWithCode(-2, "Start");
            GPMLogger.logWarning("[GameCollector] startCollect: null == mContext || null == mGemReportHelper");
        } else if (this.mIsCollecting) {
            GPMLogger.logWithCode(-3, "Start");
            GPMLogger.logWarning("[GameCollector] startCollect: mIsCollecting == true");
        } else {
            reportStart(this.controllerInfo.toString(), this.controllerInfo.isCache);
            // A negative errCode stops the start after the start event, leaving mIsCollecting
            // false, so endCollect for this attempt logs -3.
            if (this.controllerInfo.errCode < 0) {
                GPMLogger.logWithCode(this.controllerInfo.errCode, "Start");
                GPMLogger.logWarning("[GameCollector] startCollect fail: errCode == " + this.controllerInfo.errCode);
                return;
            }
            GPMLogger.logWithCode(0, "Start");
            this.mIsCollecting = true;
            // -1 marks FPS values that were never supplied; they remain -1 in the summary unless
            // setFpsStats is called.
            this.avgFps = -1.0f;
            this.maxFps = -1;
            this.minFps = -1;
            this.totalFrames = -1;
            this.severeTimes = -1;
            this.liteTimes = -1;
            this.definedTimes = -1;
            this.lowFps1 = -1;
            this.lowFps2 = -1;
            this.lowFps3 = -1;
            this.fpsDots = "";
            // Clears entries left from earlier sessions or added before this start.
            if (extraParams != null) {
                extraParams.clear();
            }
            // One core thread means all scheduled samplers run one after another on a thread named
            // "gem-scheduled-N".
            this.executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                private AtomicInteger counter = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "gem-scheduled-" + this.counter.getAndIncrement());
                }
            });
            this.startTime = System.currentTimeMillis();
            // The lists are created before any sampler is scheduled, because schedulePeriodic runs
            // its first sample immediately.
            initLists();
            if (this.controllerInfo.netflowLevel > 0) {
                this.startNetflow = SystemInfo.getNetworkTraffic(this.context);
            }
            // The observer gets seven pipe-separated fields: errCode, detail and five FPS
            // settings. When fpsLevel is 0 or below, the last five are sent as 0.
            if (this.controllerInfo.fpsLevel > 0) {
                iMessageObserver.onMessage(this.controllerInfo.errCode + "|" + this.controllerInfo.detail + "|" + this.controllerInfo.fpsInterval + "|" + this.controllerInfo.fpsHeavyThreshold + "|" + this.controllerInfo.fpsLightThreshold + "|" + this.controllerInfo.fpsDefinedThreshold + "|" + this.controllerInfo.fpsLowThreshold);
            } else {
                iMessageObserver.onMessage(this.controllerInfo.errCode + "|" + this.controllerInfo.detail + "|" + 0 + "|" + 0 + "|" + 0 + "|" + 0 + "|" + 0);
            }
            if (this.controllerInfo.batteryLevel > 0) {
                // If either this level or the end level is -1, endCollect reports the battery drop
                // as -1.
                this.startBattery = BatteryListener.getLevel();
                this.batterySampler = new BatteryTempSampler(this.context);
                schedulePeriodic(this.batterySampler, this.controllerInfo.batteryInterval);
            }
            // speedList holds entries separated by ";", each as "zone_host:port". An entry whose
            // zone equals zoneId replaces the default host and port, and a later match replaces an
            // earlier one. For example, "7_h:9000" with zoneId "7" chooses host "h" and port 9000.
            if (this.controllerInfo.speedInterval > 0 && this.controllerInfo.pingLevel > 0) {
                String speedIp = this.controllerInfo.speedIp;
                int defaultPort = this.controllerInfo.speedPort;
                String str = this.controllerInfo.speedList;
                // The literal "useDefaultValue" means the list is skipped and speedIp and
                // speedPort from ControllerInfo are used.
                if (!(str == null || str.equals("useDefaultValue"))) {
                    for (String str2 : str.split(";")) {
                        String[] split = str2.split("_");
                        // Entries that do not split into exactly two parts on "_", or whose second
                        // part is not exactly host:port, are skipped without a log.
                        if (split.length == 2) {
                            String str3 = split[0];
                            if (this.zoneId != null && str3.equals(this.zoneId)) {
                                String[] split2 = split[1].split(":");
                                if (split2.length == 2) {
                                    speedIp = split2[0];
                                    // A port that is not a number throws NumberFormatException out
                                    // of startCollect after mIsCollecting has already been set.
                                    defaultPort = Integer.parseInt(split2[1]);
                                    GPMLogger.logDebugAndroid("[GEM] Use SpeedList ip:" + speedIp + ",port:" + defaultPort);
                                }
                            }
                        }
                    }
                }
                // The chosen endpoint is stored back so the summary's "speedip" shows the host
                // actually used.
                this.controllerInfo.speedIp = speedIp;
                this.controllerInfo.speedPort = defaultPort;
                // Stops a task left from an earlier session before it is replaced.
                if (this.speedTestTask != null) {
                    this.speedTestTask.stop();
                }
                this.speedTestTask = SpeedTestManager.createTask(speedIp, defaultPort);
                // The task is scheduled only if it is valid; otherwise fillPingStats reports "-1"
                // for every ping key.
                if (SpeedTestStatTask.isValid(this.speedTestTask)) {
                    schedulePeriodic(this.speedTestTask, this.controllerInfo.speedInterval);
                }
            }
            if (this.controllerInfo.sampleInterval > 0) {
                // The sampler copies the mem and cpu levels when it is built and reads them on
                // every run.
                schedulePeriodic(new MetricsSampler(this.controllerInfo), this.controllerInfo.sampleInterval);
            }
            // The network type is read once here and passed to NetworkSampler, so a network change
            // during the session does not change which branch the sampler takes.
            int type = DevicesInfo.getNetworkType(this.context);
            // The gateway is pinged once at start, only when wifiLevel is above 0 and the type is
            // 4, the same condition under which NetworkSampler takes wifi readings.
            if (this.controllerInfo.wifiLevel > 0 && type == 4) {
                this.deviceCount = -1;
                int pingGateway = -1;
                // A failed ping leaves -1, and that -1 is still added to the list and counted in
                // the gate_delay average.
                try {
                    pingGateway = NetworkUtils.pingGateway(this.context);
                } catch (Exception unused) {
                }
                if (this.gateDelayList != null) {
                    this.gateDelayList.add(pingGateway);
                }
            }
            if (this.controllerInfo.netSampleInterval > 0) {
                scheduleFixedDelay(new NetworkSampler(this.controllerInfo, type), this.controllerInfo.netSampleInterval);
            }
            // Captured last, so the packet counter window starts once the scheduling is done.
            this.mNetStatBase = NetStatHelper.getDevNetStat();
        }
    }

    /**
     * Rejects the call with -2 or -3 like startCollect. Otherwise it stops sampling, builds the
     * "gsdk_report_1" summary, sends the list events, resets and clears mIsCollecting, in that
     * order.
     */
    public void endCollect() {
        if (this.context == null || this.gemReportHelper == null) {
            GPMLogger.logWithCode(-2, "End");
            GPMLogger.logWarning("[GameCollector] endCollect: null == mContext || null == mGemReportHelper");
        } else if (!this.mIsCollecting) {
            GPMLogger.logWithCode(-3, "End");
            GPMLogger.logWarning("[GameCollector] endCollect: mIsCollecting == false");
        } else {
            GPMLogger.logWithCode(0, "End");
            // shutdownNow interrupts any sample that is running, and no new runs start after it.
            this.executor.shutdownNow();
            try {
                // Waits up to one second for a running sampler to finish before the lists are read
                // here.
                this.executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared, so the caller's
                // thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
            // The counters are a difference against the snapshot from startCollect, so they cover
            // only this session.
            NetStatHelper.DevNetStat netStat = NetStatHelper.diff(NetStatHelper.getDevNetStat(), this.mNetStatBase);
            long currentTimeMillis = System.currentTimeMillis();
            // memList's size is used as the divisor for both mem and availmem; MetricsSampler adds
            // to both lists in the same run.
            int size = this.memList != null ? this.memList.size() : 0;
            HashMap hashMap = new HashMap();
            // etime is the end time in whole seconds; time is the session length, truncated to
            // whole seconds.
            String endSeconds = String.valueOf(currentTimeMillis / 1000);
            String durationSeconds = String.valueOf((currentTimeMillis - this.startTime) / 1000);
            hashMap.put("version", "8.3.6.2.3.1");
            hashMap.put("zoneid", this.zoneId);
            hashMap.put("wsndpkt", String.valueOf(netStat.wifiSendPackets));
            hashMap.put("wrcvpkt", String.valueOf(netStat.wifiRecvPackets));
            hashMap.put("wsnddrop", String.valueOf(netStat.wifiSendDrop));
            hashMap.put("wrcvdrop", String.valueOf(netStat.wifiRecvDrop));
            hashMap.put("wsnderr", String.valueOf(netStat.wifiSendErr));
            hashMap.put("wrcverr", String.valueOf(netStat.wifiRecvErr));
            hashMap.put("msndpkt", String.valueOf(netStat.mobileSendPackets));
            hashMap.put("mrcvpkt", String.valueOf(netStat.mobileRecvPackets));
            hashMap.put("msnddrop", String.valueOf(netStat.mobileSendDrop));
            hashMap.put("mrcvdrop", String.valueOf(netStat.mobileRecvDrop));
            hashMap.put("msnderr", String.valueOf(netStat.mobileSendErr));
            hashMap.put("mrcverr", String.valueOf(netStat.mobileRecvErr));
            hashMap.put("fmin", String.valueOf(this.minFps));
            hashMap.put("fmax", String.valueOf(this.maxFps));
            hashMap.put("favg", String.valueOf(this.avgFps));
            hashMap.put("fheavy", String.valueOf(this.severeTimes));
            hashMap.put("flight", String.valueOf(this.liteTimes));
            hashMap.put("ftotal", String.valueOf(this.totalFrames));
            hashMap.put("fcntx0", String.valueOf(this.definedTimes));
            hashMap.put("lfps1", String.valueOf(this.lowFps1));
            hashMap.put("lfps2", String.valueOf(this.lowFps2));
            hashMap.put("lfps3", String.valueOf(this.lowFps3));
            hashMap.put("tag", this.tag);
            // extraParams overrides any of the keys above with the same name; keys put after this
            // line override extraParams.
            if (extraParams != null) {
                hashMap.putAll(extraParams);
                extraParams.clear();
            }
            hashMap.put("etime", endSeconds);
            hashMap.put("time", durationSeconds);
            // fillPingStats runs before the speed test task is stopped, because reset comes last.
            fillPingStats(this.controllerInfo, hashMap);
            // Memory figures when memLevel is above 0. For samples [100, 200, 250], mem is
            // round(550 / 3) = 183, max_mem is 250, start_mem is 100 and end_mem is 250; with no
            // samples the averages are 0 and the other three are -1.
            if (this.controllerInfo.memLevel > 0) {
                long maxMem = -1;
                long startMem = -1;
                long endMem = -1;
                double memSum = 0.0d;
                if (this.memList != null) {
                    for (Long longValue : this.memList) {
                        long longValue2 = longValue.longValue();
                        if (longValue2 > maxMem) {
                            maxMem = longValue2;
                        }
                    }
                    if (this.memList.size() >= 1) {
                        startMem = this.memList.get(0);
                        endMem = this.memList.get(this.memList.size() - 1);
                    }
                    for (int i2 = 0; i2 < this.memList.size(); i2++) {
                        memSum += this.memList.get(i2);
                    }
                }
                double availMemSum = 0.0d;
                if (this.availMemList != null) {
                    for (int i3 = 0; i3 < this.availMemList.size(); i3++) {
                        availMemSum += this.availMemList.get(i3);
                    }
                }
                // The sums are doubles and the averages are rounded, not truncated.
                long avgMem = size != 0 ? Math.round(memSum / ((double) size)) : 0;
                long availMem = size != 0 ? Math.round(availMemSum / ((double) size)) : 0;
                hashMap.put("mem", String.valueOf(avgMem));
                hashMap.put("availmem", String.valueOf(availMem));
                hashMap.put("max_mem", String.valueOf(maxMem));
                hashMap.put("start_mem", String.valueOf(startMem));
                hashMap.put("end_mem", String.valueOf(endMem));
            } else {
                hashMap.put("mem", "-1");
                hashMap.put("availmem", "-1");
                hashMap.put("max_mem", "-1");
                hashMap.put("start_mem", "-1");
                hashMap.put("end_mem", "-1");
            }
            // The two CPU load averages are rounded and passed through clampPercent. The
            // temperature and GPU averages use long division, so for [40, 45, 46] the average is
            // 131 / 3 = 43 and the max is 46; empty series give -1.
            if (this.controllerInfo.cpuLevel > 0) {
                double appCpuSum = 0.0d;
                if (this.appCpuList != null) {
                    for (int i4 = 0; i4 < this.appCpuList.size(); i4++) {
                        appCpuSum += this.appCpuList.get(i4);
                    }
                }
                double totalCpuSum = 0.0d;
                if (this.totalCpuList != null) {
                    for (int i5 = 0; i5 < this.totalCpuList.size(); i5++) {
                        totalCpuSum += this.totalCpuList.get(i5);
                    }
                }
                long appCpu = 0;
                long totalCpu = 0;
                if (this.appCpuList != null && this.appCpuList.size() != 0) {
                    appCpu = Math.round(appCpuSum / ((double) this.appCpuList.size()));
                }
                if (this.totalCpuList != null && this.totalCpuList.size() != 0) {
                    totalCpu = Math.round(totalCpuSum / ((double) this.totalCpuList.size()));
                }
                // The max starts from the first sample, so it is correct for any values, negative
                // ones included.
                long cpuTempMax = -1;
                long cpuTempAvg;
                if (this.cpuTempList == null || this.cpuTempList.size() == 0) {
                    cpuTempAvg = -1;
                } else {
                    cpuTempMax = this.cpuTempList.get(0);
                    long cpuTempSum = 0;
                    for (Integer intValue : this.cpuTempList) {
                        long intValue2 = (long) intValue.intValue();
                        if (intValue2 > cpuTempMax) {
                            cpuTempMax = intValue2;
                        }
                        cpuTempSum += intValue2;
                    }
                    cpuTempAvg = cpuTempSum / (long) this.cpuTempList.size();
                }
                long gpuTempMax = -1;
                long gpuTempAvg;
                if (this.gpuTempList == null || this.gpuTempList.size() == 0) {
                    gpuTempAvg = -1;
                } else {
                    gpuTempMax = this.gpuTempList.get(0);
                    long gpuTempSum = 0;
                    for (Integer intValue3 : this.gpuTempList) {
                        long intValue4 = (long) intValue3.intValue();
                        if (intValue4 > gpuTempMax) {
                            gpuTempMax = intValue4;
                        }
                        gpuTempSum += intValue4;
                    }
                    gpuTempAvg = gpuTempSum / (long) this.gpuTempList.size();
                }
                long gpuUsageAvg = -1;
                if (this.gpuUsageList != null && this.gpuUsageList.size() != 0) {
                    long gpuUsageSum = 0;
                    for (Integer intValue5 : this.gpuUsageList) {
                        gpuUsageSum += (long) intValue5.intValue();
                    }
                    gpuUsageAvg = gpuUsageSum / ((long) this.gpuUsageList.size());
                }
                hashMap.put("cpu", String.valueOf(clampPercent(appCpu)));
                hashMap.put("totcpu", String.valueOf(clampPercent(totalCpu)));
                hashMap.put("cpu_temp_max", String.valueOf(cpuTempMax));
                hashMap.put("cpu_temp_avg", String.valueOf(cpuTempAvg));
                hashMap.put("gpu_temp_avg", String.valueOf(gpuTempAvg));
                hashMap.put("gpu_temp_max", String.valueOf(gpuTempMax));
                hashMap.put("gpu", String.valueOf(gpuUsageAvg));
            } else {
                hashMap.put("cpu", "-1");
                hashMap.put("totcpu", "-1");
                hashMap.put("cpu_temp_max", "-1");
                hashMap.put("cpu_temp_avg", "-1");
                hashMap.put("gpu_temp_avg", "-1");
                hashMap.put("gpu_temp_max", "-1");
                hashMap.put("gpu", "-1");
            }
            // The battery drop is the start level minus the end level, e.g. 80 and 72 give 8, and
            // it is -1 when either reading is -1.
            if (this.controllerInfo.batteryLevel > 0) {
                int b = BatteryListener.getLevel();
                int batteryDrop = (this.startBattery == -1 || b == -1) ? -1 : this.startBattery - b;
                hashMap.put("battery", String.valueOf(batteryDrop));
                hashMap.put("start_battery", String.valueOf(this.startBattery));
                hashMap.put("end_battery", String.valueOf(b));
                hashMap.put("bt", String.valueOf(SystemInfo.getCpuRate(this.context)));
                hashMap.put("bs", String.valueOf(BatteryListener.getStatus()));
                // batterySampler is read and then dropped; reset also nulls it.
                if (this.batterySampler != null) {
                    hashMap.put("max_battery_temp", String.valueOf(this.batterySampler.maxBatteryTemp.get()));
                    this.batterySampler = null;
                } else {
                    hashMap.put("max_battery_temp", "-1");
                }
            } else {
                hashMap.put("battery", "-1");
                hashMap.put("start_battery", "-1");
                hashMap.put("end_battery", "-1");
                hashMap.put("bt", "-1");
                hashMap.put("bs", "-1");
                hashMap.put("max_battery_temp", "-1");
            }
            if (this.controllerInfo.netflowLevel > 0) {
                // Traffic since start, converted with integer division by 1024, so 5000 becomes 4.
                hashMap.put("netflow", String.valueOf((SystemInfo.getNetworkTraffic(this.context) - this.startNetflow) / 1024));
            } else {
                hashMap.put("netflow", "-1");
            }
            // gate_delay and wifi_speed are integer-division averages, while wifi_rssi and devices
            // are the last values stored in their fields.
            if (this.controllerInfo.wifiLevel > 0) {
                if (this.gateDelayList != null && this.gateDelayList.size() != 0) {
                    int gateDelaySum = 0;
                    for (int i8 = 0; i8 < this.gateDelayList.size(); i8++) {
                        gateDelaySum += this.gateDelayList.get(i8);
                    }
                    // For pings [12, -1, 20], gate_delay is 31 / 3 = 10, because failed pings
                    // count as -1.
                    this.gateDelay = gateDelaySum / this.gateDelayList.size();
                }
                hashMap.put("devices", String.valueOf(this.deviceCount));
                hashMap.put("wifi_rssi", String.valueOf(this.wifiRssi));
                if (this.linkSpeeds == null || this.linkSpeeds.size() == 0) {
                    hashMap.put("wifi_speed", "-1");
                } else {
                    long linkSpeedSum = 0;
                    for (int i9 = 0; i9 < this.linkSpeeds.size(); i9++) {
                        linkSpeedSum += this.linkSpeeds.get(i9);
                    }
                    hashMap.put("wifi_speed", String.valueOf(linkSpeedSum / ((long) this.linkSpeeds.size())));
                }
                hashMap.put("gate_delay", String.valueOf(this.gateDelay));
            } else {
                hashMap.put("devices", "-1");
                hashMap.put("wifi_num", "-1");
                hashMap.put("wifi_rssi", "-1");
                hashMap.put("wifi_speed", "-1");
                hashMap.put("gate_delay", "-1");
            }
            // This runs whatever wifiLevel is; signalLevels is filled only by NetworkSampler's
            // mobile branch, and its average uses integer division.
            if (this.signalLevels == null || this.signalLevels.size() == 0) {
                hashMap.put("signal_level", "-1");
            } else {
                int signalLevelSum = 0;
                for (int i11 = 0; i11 < this.signalLevels.size(); i11++) {
                    signalLevelSum += this.signalLevels.get(i11);
                }
                hashMap.put("signal_level", String.valueOf(signalLevelSum / this.signalLevels.size()));
            }
            hashMap.put("xg", DevicesInfo.getNetworkGeneration(this.context));
            // A null roomIp is sent as "-1".
            if (this.roomIp != null) {
                hashMap.put("roomip", this.roomIp);
            } else {
                hashMap.put("roomip", "-1");
            }
            hashMap.put("speedip", this.controllerInfo.speedIp);
            hashMap.put("gpu_model", Hardware.socName);
            hashMap.put("cpu_model", Hardware.hardwareName);
            hashMap.put("cpu_core", Hardware.cpuInfo);
            hashMap.put("cpu_freq", Hardware.cpuFrequency);
            hashMap.put("gpu_renderer", Hardware.gpuInfo);
            hashMap.put("gpu_version", Hardware.displayInfo);
            hashMap.put("gpu_vendor", Hardware.batteryInfo);
            hashMap.put("manufacturer", Hardware.manufacturer);
            // Brand and model come from deviceInfoHelper when one was supplied, otherwise from
            // Hardware.
            hashMap.put("brand", this.deviceInfoHelper != null ? this.deviceInfoHelper.deviceBrand : Hardware.brand);
            hashMap.put("model", this.deviceInfoHelper != null ? this.deviceInfoHelper.deviceModel : Hardware.model);
            hashMap.put("emulator", Hardware.isEmulator() ? "1" : "0");
            hashMap.put("resolution", Hardware.platformId);
            long freeStorage = SystemInfo.getFreeStorage(this.context);
            hashMap.put("total_storage", Hardware.storageInfo);
            hashMap.put("free_storage", String.valueOf(freeStorage));
            hashMap.put("totalmem", Hardware.memoryInfo);
            hashMap.put("ldns", NetworkUtils.getDnsServers(this.context));
            // The summary is sent before the list events, and both are sent before reset clears
            // the data they read.
            report("gsdk_report_1", hashMap);
            reportEventLists(this.controllerInfo, this.tag, durationSeconds, endSeconds);
            reset();
            // Cleared only after reset, so a new startCollect finds every list empty and the speed
            // test task back to EMPTY.
            this.mIsCollecting = false;
        }
    }

    /**
     * Keeps the largest value seen across its runs in an AtomicFloat; endCollect reads it as
     * "max_battery_temp".
     */
    private static class BatteryTempSampler implements Runnable {
        /**
         * Starts at Float.MIN_VALUE, so if the sampler never runs that value is what the summary
         * reports.
         */
        private AtomicFloat maxBatteryTemp = new AtomicFloat(Float.MIN_VALUE);
        private Context context;

        public BatteryTempSampler(Context context2) {
            this.context = context2;
        }

        @Override
        public void run() {
            float b = this.maxBatteryTemp.get();
            // The new candidate is the larger of the stored maximum and the current
            // SystemInfo.getCpuRate reading, so the stored value never goes down.
            float f = Math.max(SystemInfo.getCpuRate(this.context), b);
            // Up to 10 attempts to store the new maximum.
            for (int i = 0; i < 10 && !this.maxBatteryTemp.compareAndSet(b, f); i++) {
            }
        }
    }

    /**
     * Run at a fixed delay by startCollect; it appends readings to the outer instance's lists.
     */
    private class NetworkSampler implements Runnable {
        private int wifiEnabled;
        private int networkType;

        /**
         * The wifi level and network type are copied here, so both stay fixed for the whole
         * session.
         */
        public NetworkSampler(ControllerInfo controllerInfo, int networkType2) {
            this.wifiEnabled = controllerInfo.wifiLevel;
            this.networkType = networkType2;
        }

        @Override
        public void run() {
            // Wifi branch: updates the wifiRssi field and appends it to wifiRssiList, plus one
            // link speed reading per run.
            if (this.wifiEnabled > 0 && this.networkType == 4) {
                GameCollector.this.wifiRssi = DevicesInfo.getWifiRssi(GameCollector.this.context);

                if (GameCollector.this.wifiRssiList != null) {
                    GameCollector.this.wifiRssiList.add(GameCollector.this.wifiRssi);
                }
                if (GameCollector.this.linkSpeeds != null) {
                    GameCollector.this.linkSpeeds.add(DevicesInfo.getLinkSpeed(GameCollector.this.context));
                }
            } else if (DevicesInfo.isMobileConnected(GameCollector.this.context) && this.networkType != 4) {
                int signalLevel = DevicesInfo.getSignalLevel();

                if (GameCollector.this.signalLevels != null) {
                    GameCollector.this.signalLevels.add(signalLevel);
                }
                if (GameCollector.this.wifiRssiList != null) {
                    GameCollector.this.wifiRssiList.add(signalLevel);
                }
            }
        }


    }

    /**
     * Reads memory and CPU-related SystemInfo values on each run and appends one entry per list.
     * The list a value goes into is decided by the add calls below, not by the list names.
     */
    private class MetricsSampler implements Runnable {
        private int memEnabled;
        private int cpuEnabled;

        /**
         * The levels are copied when the sampler is built; only whether each is above 0 matters
         * here.
         */
        public MetricsSampler(ControllerInfo controllerInfo) {
            this.memEnabled = controllerInfo.memLevel;
            this.cpuEnabled = controllerInfo.cpuLevel;
        }

        @Override
        public void run() {
            // These two adds have no null check and rely on initLists having run in startCollect
            // before this sampler is scheduled.
            if (this.memEnabled > 0) {
                GameCollector.this.availMemList.add(SystemInfo.getAvailableMemory(GameCollector.this.context));
                GameCollector.this.memList.add(SystemInfo.getAppHeapKb(GameCollector.this.context));
            }
            // Each enabled run adds one entry to each of the five lists, so they stay the same
            // length unless a SystemInfo call throws partway through.
            if (this.cpuEnabled > 0) {
                if (GameCollector.this.totalCpuList != null) {
                    GameCollector.this.totalCpuList.add((int) SystemInfo.getCpuFrequency());
                }
                if (GameCollector.this.appCpuList != null) {
                    GameCollector.this.appCpuList.add((int) SystemInfo.getCpuRate(GameCollector.this.context));
                }
                if (GameCollector.this.cpuTempList != null) {
                    GameCollector.this.cpuTempList.add((int) SystemInfo.getTotalStorage());
                }
                if (GameCollector.this.gpuTempList != null) {
                    GameCollector.this.gpuTempList.add((int) SystemInfo.getUptime());
                }
                if (GameCollector.this.gpuUsageList != null) {
                    GameCollector.this.gpuUsageList.add(SystemInfo.getThreadCount());
                }
            }
        }
    }

    /**
     * Returns the live instance, not a copy, including the speedIp and speedPort written by
     * startCollect.
     */
    public ControllerInfo getControllerInfo() {
        return this.controllerInfo;
    }

    /**
     * Each call overwrites all FPS figures. The summary uses whatever the last call before
     * endCollect set. fpsDots is the comma-separated series used for fps_list.
     */
    public void setFpsStats(float avgFps, int maxFps, int minFps, int totalFrames, int severeTimes, int liteTimes, int definedTimes, int lowFps1, int lowFps2, int lowFps3, String fpsDots) {
        this.avgFps = avgFps;
        this.maxFps = maxFps;
        this.minFps = minFps;
        this.totalFrames = totalFrames;
        this.severeTimes = severeTimes;
        this.liteTimes = liteTimes;
        this.definedTimes = definedTimes;
        this.lowFps1 = lowFps1;
        this.lowFps2 = lowFps2;
        this.lowFps3 = lowFps3;
        this.fpsDots = fpsDots;
        GPMLogger.logDebugAndroid("avg: " + this.avgFps);
        GPMLogger.logDebugAndroid("max: " + this.maxFps);
        GPMLogger.logDebugAndroid("min: " + this.minFps);
        GPMLogger.logDebugAndroid("total: " + this.totalFrames);
        GPMLogger.logDebugAndroid("severeTimes: " + this.severeTimes);
        GPMLogger.logDebugAndroid("liteTimes: " + this.liteTimes);
        GPMLogger.logDebugAndroid("definedTimes: " + this.definedTimes);
        GPMLogger.logDebugAndroid("lowFps1: " + this.lowFps1);
        GPMLogger.logDebugAndroid("lowFps2: " + this.lowFps2);
        GPMLogger.logDebugAndroid("lowFps3: " + this.lowFps3);
        GPMLogger.logDebugAndroid("dots: " + this.fpsDots);
    }

    /**
     * Writes the static Hardware.socName, which endCollect reports as "gpu_model" for every
     * collector; a null or empty string leaves the previous value.
     */
    public void setGpuModel(String str) {
        if (!TextUtils.isEmpty(str)) {
            Hardware.socName = str;
        }
    }

}
