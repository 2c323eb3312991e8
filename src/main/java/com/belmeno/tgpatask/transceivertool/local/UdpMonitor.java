/*
 * Runs a background UDP round-trip-time probe against one host and port, and passes each round's
 * statistics to a callback. start runs checkParam, which validates the task's parameter map and
 * stores host, port, count, freq, timeout, interval and payload bytes in the singleton's fields.
 * It then stops any earlier worker and launches a UdpDetectRtt thread, which reads those fields
 * directly, so checkParam must finish before the thread starts. Each round sends count packets,
 * times each reply, and hands min, max and average RTT plus the loss rate to the callback as JSON,
 * then sleeps freq milliseconds. When the loop ends, is interrupted or fails, the worker reports a
 * summary through ReportBase and closes its socket.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UdpMonitor {
    private static final String TAG = ConfigConsts.LOG_TAG + "_UdpMonitor";

    String mHost;
    int mPort = 80;
    int mLocalPort = 0;
    String mLocalIP;
    /**
     * Packets per round; checkParam always sets it to a value from 1 to 200 before a worker is
     * started.
     */
    int mCount = 2;
    /**
     * Receive timeout in milliseconds; a missing or unparsable timeout keeps the previous value,
     * starting at 600.
     */
    private int mTimeout = 600;
    /**
     * Pause after each round; only 100..5000 is accepted, and anything else keeps the previous
     * value.
     */
    private int mFreq = 1000;
    /**
     * Sleep before each send; only 2..1000 is accepted.
     */
    private int mInterval = 10;
    private VmpCallback mCallback;
    private UdpDetectRtt mUdpRttRunnable = null;
    private Thread mUdpMonitorThread = null;

    /**
     * Payload reused for every packet of every round.
     */
    private byte[] contentBytes;

    /**
     * Returns an ErrorCode key; bad host, port, count or content abort, while bad freq, timeout or
     * interval are only logged. Fields assigned before a later failure stay changed, and missing
     * count or freq are written back into the caller's map as defaults.
     */
    private int checkParam(HashMap<String, String> param) {
        // check appcontext
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        //check host
        if (param.get("host") == null || param.get("host").length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            mHost = param.get("host");
        }

        // check port
        try {
            // A missing port gives parseInt a null, which throws NumberFormatException and so
            // takes the invalid-port path.
            int tmpPort = Integer.parseInt(param.get("port"));
            if (tmpPort > 65535 || tmpPort < 1) {
                LogUtil.e(TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else {
                mPort = tmpPort;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // check udp num
        try {
            if (!param.containsKey("count")) {
                param.put("count", "1");
            }
            int count = Integer.parseInt(param.get("count"));
            if (count > 200 || count < 1) {
                LogUtil.e(TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else {
                mCount = count;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //fre
        try {
            if (!param.containsKey("freq")) {
                param.put("freq", "1000");
            }
            int freq = Integer.parseInt(param.get("freq"));
            // The empty branch keeps the previous mFreq for out-of-range values.
            if (freq > 5000 || freq < 100) {
            } else {
                mFreq = freq;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid freq");
            e.printStackTrace();
        }

        // timeout
        try {
            // Example: 2999 is kept, 5000 or 5 becomes 1500, and a missing value throws, leaving
            // mTimeout unchanged.
            int timeout = Integer.parseInt(param.get("timeout"));
            if (timeout < 3000 && timeout >= 10) {
                mTimeout = timeout;
            } else {
                mTimeout = 1500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // interval
        try {
            int interval = Integer.parseInt(param.get("interval"));
            // A value of 1 or less, or above 1000, leaves mInterval as it was.
            if (interval > 1000 || interval <= 1) {
            } else {
                mInterval = interval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // content
        try {
            String strTmp = param.get("content");
            // Content must be 2 to 60000 characters; a missing content fails here.
            if (strTmp == null || strTmp.length() < 2 || strTmp.length() > 60000) {
                LogUtil.e(TAG, "invalid content");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else {
                // Only text longer than the seven-character prefix is converted by
                // NetUtil.generateBytesFromString; a string that is exactly the prefix falls to
                // the else branch and is sent as its own bytes.
                if (strTmp.startsWith("*#9527#") && strTmp.length() > 7) {
                    String hexStrTmp = strTmp.substring(7);
                    contentBytes = NetUtil.generateBytesFromString(hexStrTmp);
                } else {
                    // getBytes uses the platform default charset.
                    contentBytes = strTmp.getBytes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * The instance is created on first use, when the JVM initializes the nested holder class.
     */
    public static UdpMonitor getInstance() {
        return UdpMonitor.UdpMonitorInstance.INSTANCE;
    }

    private static class UdpMonitorInstance {
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    // Starts periodic UDP RTT probing of the configured host, replacing any running probe.
    public int start(LocalTaskParam taskParam, VmpCallback callback) {
        int ret = checkParam(taskParam.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        // The callback is checked after checkParam, so the fields are already updated even when
        // NO_CALLBACK is returned.
        if (callback == null) {
            LogUtil.e(TAG, "callback is null ");
            return ErrorCode.NO_CALLBACK.getKey();
        }
        mCallback = callback;

        // The old worker is flagged and interrupted but not joined, so it may still be finishing
        // while the new one starts.
        if (mUdpRttRunnable != null) {
            mUdpRttRunnable.mIsRunning = false;
        }
        if (mUdpMonitorThread != null) {
            LogUtil.e(TAG, "udp monitor is running, now stop the old thread first!");
            mUdpMonitorThread.interrupt();
        }
        // The runnable keeps taskParam only for the cmd, name, type and param values it puts in
        // reports and callbacks.
        mUdpRttRunnable = new UdpDetectRtt(taskParam);
        mUdpMonitorThread = new Thread(mUdpRttRunnable);
        mUdpMonitorThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Does nothing when no worker exists, and always returns 0.
     */
    public int stop() {
        if (mUdpRttRunnable != null) {
            mUdpRttRunnable.mIsRunning = false;
            mUdpRttRunnable = null;
        }
        if (mUdpMonitorThread != null) {
            mUdpMonitorThread.interrupt();
            mUdpMonitorThread = null;
        }
        return 0;
    }

    private UdpMonitor() {
    }

    /**
     * The three JSONObjects are reused across rounds, so each callback string rebuilds the same
     * keys with that round's values.
     */
    private class UdpDetectRtt implements Runnable {
        /**
         * Volatile so that a false written by start or stop on another thread is seen by the
         * worker's loop.
         */
        public volatile boolean mIsRunning = true;
        private LocalTaskParam rawData;
        JSONObject mJsonData = new JSONObject();
        JSONObject mDetailData = new JSONObject();
        JSONObject mCallbackData = new JSONObject();
        int resCode = ErrorCode.SUCCESS.getKey();
        String resMsg = "ok";
        private long mStartTime;

        public UdpDetectRtt(LocalTaskParam rawData) {
            this.rawData = rawData;
        }

        /**
         * Sends one attribute map through ReportBase, with resCode as executeCode and the time in
         * milliseconds since run began as executeTime.
         */
        private void reportData2Cloud() {
            try {
                JSONObject reportData = new JSONObject();
                JSONObject taskData = new JSONObject();
                taskData.put("code", resCode);
                taskData.put("msg", resMsg);
                reportData.put("localTaskApi", taskData);

                long runTime = System.currentTimeMillis() - mStartTime;
                HashMap<String, String> attrMap = new HashMap<String, String>();
                attrMap.put("type", "localMonitor");
                attrMap.put("cmd", rawData.cmd);
                attrMap.put("name", rawData.name);
                attrMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                attrMap.put("invokeCode", "");
                attrMap.put("executeCode", String.valueOf(resCode));
                attrMap.put("executeTime", String.valueOf(runTime));
                ReportBase.report("localTaskApi", attrMap);
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            mStartTime = System.currentTimeMillis();
            boolean tmpIsFirst = false;
            InetSocketAddress serverAddr;
            long[] rtt_pkg;
            long tmpStartTs;
            long tmpReceiveTs;
            DatagramPacket packet;
            DatagramPacket receivePacket;
            DatagramSocket socket = null;
            try {
                // The send packet is built once, and the 1024-byte reply buffer truncates longer
                // replies.
                packet = new DatagramPacket(contentBytes, contentBytes.length);
                byte[] receiveByte = new byte[1024];
                receivePacket =  new DatagramPacket(receiveByte, receiveByte.length);
                socket = new DatagramSocket();
                serverAddr = new InetSocketAddress(mHost, mPort);
                // The timeout bounds each receive, which is what ends a round early when a reply
                // is lost.
                socket.setSoTimeout(mTimeout);
                while (mIsRunning) {
                    // Besides the flag, an interrupt set while the thread was not sleeping stops
                    // the loop here between rounds.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // Slots for unanswered packets stay 0, and the statistics below count them as
                    // lost.
                    rtt_pkg = new long[mCount];
                    int timeCount = 0;
                    tmpIsFirst = true;
                    String server_ip = null;
                    String server_port = null;
                    try {
                        if (!socket.isConnected()) {
                            // Connecting limits the socket to the server's address; a socket
                            // replaced after a timeout starts unconnected and is connected again
                            // next round.
                            socket.connect(serverAddr);
                        }
                        while (timeCount < mCount) {
                            // An interrupt during this sleep throws InterruptedException, which is
                            // rethrown below.
                            Thread.sleep(mInterval);
                            socket.send(packet);
                            // The start time is taken after send returns, in wall-clock
                            // milliseconds.
                            tmpStartTs = System.currentTimeMillis();
                            socket.receive(receivePacket);
                            // response is read as "ip:port..."
                            byte[] buffer  = receivePacket.getData();
                            // Each reply overwrites server_ip and server_port; if no reply splits
                            // into two parts, they stay null for the round.
                            String[] ip_port_content = (new String(buffer, 0, receivePacket.getLength())).split(":");
                            if (ip_port_content.length >= 2) {
                                server_ip = ip_port_content[0];
                                server_port = ip_port_content[1];
                            }
                            tmpReceiveTs = System.currentTimeMillis();
                            rtt_pkg[timeCount++] = tmpReceiveTs - tmpStartTs;
                        }

                    } catch (SocketTimeoutException toEx) {
                        // Its reply may still come, so the next round goes from a new socket.
                        LogUtil.e(TAG, "send/receive IO ERROR:" + toEx.toString());
                        socket.close();
                        socket = new DatagramSocket();
                        socket.setSoTimeout(mTimeout);
                    } catch (IOException iOEx) {
                        LogUtil.e(TAG, "send/receive IO ERROR:" + iOEx.toString());
                    } catch (InterruptedException iEx) {
                        // Rethrown so the outer handler reports the stop and closes the socket.
                        throw iEx;
                    } catch (Throwable t) {
                        LogUtil.e(TAG, "send/receive ERROR:" + t.toString());
                    }

                    //Calculate the time and send
                    int count_rece = 0;
                    int min_rtt = 0;
                    int max_rtt = 0;
                    int pkg_loss_rate = 0;
                    long totalTime_rece = 0;
                    String temStr;
                    StringBuilder builder = new StringBuilder();
                    float avgRtt = 0;
                    try {
                        // Example: rtt {12, 0, 30} gives raw_info "12 0 30", 2 received, min 12,
                        // max 30, avg 21.000 and loss (3-2)*100/3 = 33.
                        for (int j = 0; j < rtt_pkg.length; j++) {
                            temStr = String.valueOf((int) rtt_pkg[j]);
                            // tmpIsFirst is true at the start of each round, so no leading space
                            // is written.
                            if (tmpIsFirst) {
                                builder.append(temStr);
                                tmpIsFirst = false;
                            } else {
                                builder.append(" ").append(temStr);
                            }

                            if (rtt_pkg[j] != 0) {
                                count_rece++;
                            }
                            // Zero slots are skipped so that a lost packet never becomes the
                            // minimum.
                            if (rtt_pkg[j] != 0 && (min_rtt > rtt_pkg[j] || min_rtt == 0)) {
                                min_rtt = (int) rtt_pkg[j];
                            }
                            if (max_rtt < rtt_pkg[j]) {
                                max_rtt = (int) rtt_pkg[j];
                            }

                            totalTime_rece += rtt_pkg[j];
                        }

                        if (count_rece != 0) {
                            avgRtt = totalTime_rece * 1.0f/count_rece;
                        }

                        if (mCount != 0) {
                            pkg_loss_rate = (mCount - count_rece) * 100 / mCount;
                        }

                        if (mCallback != null) {
                            // local_ip and local_port hold the address text parsed from the reply,
                            // not the socket's own address.
                            mCallbackData.put("ip", mHost);
                            mCallbackData.put("raw_info", builder.toString());
                            mCallbackData.put("local_ip", server_ip);
                            mCallbackData.put("local_port", server_port);
                            mCallbackData.put("min_rtt", String.valueOf(min_rtt));
                            mCallbackData.put("max_rtt", String.valueOf(max_rtt));
                            // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                            // device locale is.
                            mCallbackData.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f",avgRtt));
                            mCallbackData.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));
                            mCallbackData.put("send_pkg", String.valueOf(mCount));
                            mCallbackData.put("rece_pkg", String.valueOf(count_rece));
                            mDetailData.put("code", resCode);
                            mDetailData.put("msg", resMsg);
                            mDetailData.put("data", mCallbackData);
                            mDetailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                            mDetailData.put("cmd", rawData.cmd);
                            mDetailData.put("type", rawData.type);

                            mJsonData.put("localTaskApi", mDetailData);

                            // One notification per round, sent even when every packet was lost.
                            mCallback.notifySystemInfo(mJsonData.toString());
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG,"callback data parse ERROR:" + e.toString());
                    }

                    // An interrupt during this pause also reaches the outer handler.
                    Thread.sleep(mFreq);
                }

                // Reached only when mIsRunning is cleared, or when an interrupt is seen at the top
                // of the loop.
                reportData2Cloud();
                // close socket
                socket.close();
            } catch (InterruptedException iEx) {
                // An interrupted stop is reported with the success code and a descriptive message.
                resCode = ErrorCode.SUCCESS.getKey();
                resMsg = "Game stop udp detect, interrupt the monitor!";
                LogUtil.e(TAG, String.format("Exception:%s , %s", iEx.toString(), resMsg));
                reportData2Cloud();
                if (socket != null) {
                    socket.close();
                }
                return;
            } catch (Throwable t) {
                // Any other failure outside the per-round handlers is reported as an unknown task
                // failure with its text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = t.toString();
                LogUtil.e(TAG, String.format("Exception:%s", t.toString()));
                reportData2Cloud();
                if (socket != null) {
                    socket.close();
                }
                return;
            }

        }
    }

}
