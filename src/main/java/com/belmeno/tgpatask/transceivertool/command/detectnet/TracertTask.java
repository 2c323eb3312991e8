/*
 * Traces the route to a host hop by hop and records the outcome in a string result map for
 * reporting. checkParamValid must run first: it requires a host and clamps maxHops, method, count
 * and size into fields, falling back to defaults and noting each default in fixedParam.
 * executeTask then checks that the task type is enabled and the host is whitelisted. It resolves
 * the host through local DNS, keeps the first IPv4 and first IPv6 address, and calls doTraceCmd
 * for the chosen family. doTraceCmd either drives the system ping/ping6 with a rising TTL and
 * parses the replies, or, for method 6, hands the whole trace to the native tracert.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TracertTask extends TNetCommandTask {

    /**
     * These lowercase markers are searched in lowercased ping output and also used as split
     * patterns, which works because none holds a regex metacharacter.
     */
    static String rMatchTtlExceed4 = "time to live exceeded";//ping 命令 ipv4中Ttl 耗尽正则
    static String rMatchTtlExceed6 = "time exceeded: hop limit";//ping 命令 ipv6中Ttl 耗尽正则
    static String rMatchTtlIp = "icmp_seq=1 ttl=";//ping 命令 ip

    /**
     * Set once executeTask has queued the IPv6 copy, so running this instance again under "all"
     * queues no second copy.
     */
    private boolean hasDivided = false;//是否已经分拆



    String hostParam = "";//测试域名
    String v4v6Param = "";//ip选择v4/v6/all
    String sensitiveInfoParam = "";//gdpr参数
    /**
     * These four stay 0 until checkParamValid fills them with values inside their allowed ranges.
     */
    int maxHopsParam = 0;//测试报文最大Hops
    int methodParam = 0;//探测方式
    int countParam = 0;//发包个数
    int sizeParam = 0;//报文大小


    /**
     * indata is copied into a fresh map, so defaults written later by checkParamValid do not touch
     * the caller's map.
     */
    public TracertTask(String taskName, long id, String taskType,HashMap<String, String> indata, String taskScene) {
        this.name = taskName;
        this.taskScene = taskScene;
        this.taskID = id;
        this.type = taskType;
        this.data = new HashMap<String, String>();
        this.data.putAll(indata);
        this.result = new HashMap<String, String>();
        //公共result结果
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(id));
        // Each instance gets its own event_id, so a queued IPv6 copy reports a new event under the
        // same taskid.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        // Every report key is pre-filled with "" so that a task failing early still reports the
        // full key set.
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");

        //任务特有result结果
        result.put("size", "");
        result.put("count", "");
        result.put("maxHops", "");
        result.put("method", "");
        result.put("trace_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");

    }

    //逐跳探测 tracert
    private String doTraceCmd(String address, int count, int size, int method, int maxHops) {
        StringBuilder sb = new StringBuilder();
        // Only method 6 uses the native tracer; every other method, 1 to 9 after validation, uses
        // the ping loop.
        if(method!=6)
        {
        // The hop number is used as the TTL and the loop stops before maxHops, so maxHops 30
        // probes TTL 1 through 29.
        for (int i = 1; i < maxHops; i++) {

            //通过ping拿到中间节点IP
            String echoIp = pingCmd(1, 32, i, address);


            // Output under 3 characters, such as the "" returned when exec fails, ends the whole
            // trace instead of marking a silent hop.
            if(echoIp.length()<3)
            {
                LogUtil.i(tag, "调用执行ping命令异常");
                break;
            }

            echoIp = parseIpFromPing(echoIp);
            String avgRto;
            if (null != echoIp && echoIp.length() != 0) {

                // A second ping goes straight to the hop with the requested count and size and TTL
                // 30, to measure that hop's delay.
                String pingout = pingCmd(count, size, 30, echoIp);
                avgRto = parseDelayFromPing(pingout);

            } else       //异常处理
            {
                // With method 1 the first silent hop ends the trace; other methods record it and
                // go on, for example "5 *** *;".
                if(method == 1)   //method为1时首次无回显即终结
                {
                    break;
                }

                avgRto = "*";
                echoIp = "***";
            }
            sb.append(String.format(Locale.ENGLISH, "%d %s %s;", i, echoIp, avgRto));
            // The hop matches the target ignoring case, because the parsed IP was lowercased while
            // the DNS answer may hold uppercase IPv6 hex.
            if(echoIp.compareToIgnoreCase(address) == 0) break;


        }
    }
    else    //native tracert
        {
                // The buffer is zero-filled at the requested size; the start TTL and the per-wait
                // time are fixed here, not taken from the task data.
                byte [] probe_data = new byte[size];
                int ttl_start=10;   //固定开始值
                int waitMsTime_per=300;   //ms
                sb.append(NativeManager.getInstance().tracert(address,probe_data,count,ttl_start,waitMsTime_per,maxHops));
        }

        return sb.toString();
    }

    //解析output 延时数据 text文本
    private String parseDelayFromPing(String pingout) {


        // Returns "" for empty input, otherwise the reply times joined by spaces.
        String avgRto = "";
        if (null == pingout || pingout.length() <= 0)
            return avgRto;

        pingout = pingout.toLowerCase();

        try {
            String[] strArray = pingout.split("\\n");


            for (String str : strArray) {

                if (str.contains("icmp_seq=") && str.contains("ttl=") && str.contains("time=")) {
                    String[] strArray2 = str.split("time=");
                    String time = strArray2[1].split(" ")[0];
                    //拼接
                    avgRto = String.format("%s %s", avgRto, time);

                }
            }


        } catch (Exception e) {
            // A malformed line stops the loop, but the delays gathered before it are still
            // returned.
            e.printStackTrace();
        }

        return avgRto.trim();

    }

    //分析ping返回的ip
    private String parseIpFromPing(String pingout) {

        // "" means no hop was identified, and doTraceCmd then treats the hop as silent.
        String echoIp = "";
        if (null == pingout || pingout.length() <= 0)
            return echoIp;

        pingout = pingout.toLowerCase();

        try {
            if (pingout.contains(rMatchTtlExceed4)) {    //ipv4追踪ttl耗尽的情况
                //去掉ttl数值 分割成2个部分，最后一个为想要的回显数据
                String[] strArray2 = pingout.split(rMatchTtlExceed4)[0].split("\n");
                if (0 < strArray2.length)
                    echoIp = strArray2[strArray2.length - 1].split(":")[0].split(" ")[1];  //源主机地址
            } else if (pingout.contains(rMatchTtlExceed6)) {    //ipv6追踪ttl耗尽的情况
                //去掉ttl数值 分割成2个部分，最后一个为想要的回显数据
                String[] strArray2 = pingout.split(rMatchTtlExceed6)[0].split("\n");
                // IPv6 addresses contain colons, so this branch skips the ':' cut and takes the
                // second word of the trimmed line.
                if (0 < strArray2.length)
                    echoIp = strArray2[strArray2.length - 1].trim().split(" ")[1];  //源主机地址
            } else if (pingout.contains("time=")) {    //到达目标地址的情况 time=49.4 ms
                if (pingout.contains(rMatchTtlIp)) {  //icmp_seq=1 ttl=
                    //去掉ttl数值 分割成2个部分，最后一个为想要的回显数据
                    String[] strArray2 = pingout.split(rMatchTtlIp)[0].split("\n");
                    if (0 < strArray2.length) {
                        String[] strArray3 = strArray2[strArray2.length - 1].trim().split(" ");
                        // The last word is taken instead of a fixed position because the words
                        // before the address vary.
                        echoIp = strArray3[strArray3.length - 1]; //源主机ip
                        if (echoIp.endsWith(":"))  //防止：的存在
                            echoIp = echoIp.substring(0, echoIp.length() - 1);
                    }


                }

            }

        } catch (Exception e) {
            // Index errors from unexpected output are swallowed, and echoIp then keeps any value
            // set before the failure, normally "".
            e.printStackTrace();
        }

        return echoIp;
    }

    // ping逻辑
    private String pingCmd(int count, int size, int TTL, String address) {
        // 计数
        StringBuilder pingInfo;
        pingInfo = new StringBuilder();


        ArrayList<String> command = new ArrayList<String>();
        // A colon marks an IPv6 literal, which needs ping6.
        if (address.contains(":"))
            command.add("ping6");
        else
            command.add("ping");
        command.add("-c");
        command.add(String.valueOf(count));
        command.add("-s");
        command.add(String.valueOf(size));
        // Fixed 0.2 s interval; -w 1 is a 1-second deadline that bounds each call whatever the
        // count, and -t sets the TTL.
        command.add("-i");
        command.add("0.2");   //固定
        command.add("-w");
        command.add("1"); //固定
        command.add("-t");
        command.add(String.valueOf(TTL));
        command.add(address);

        LineNumberReader lineNumberReader = null;
        InputStreamReader inputStreamReader = null;
        java.lang.Process process = null;

        try {
            // The array form starts ping without a shell, so the address reaches it as a single
            // argument.
            process = Runtime.getRuntime().exec(command.toArray(new String[0]));

            // stderr is read to its end first, then stdout, and both go into one buffer so the
            // parsers see either kind of output.
            inputStreamReader = new InputStreamReader(process.getErrorStream());
            lineNumberReader = new LineNumberReader(inputStreamReader);
            String line;

            while ((line = lineNumberReader.readLine()) != null) {
                pingInfo.append(line).append("\n");
            }

            //读取ping 标准输出

            inputStreamReader = new InputStreamReader(process.getInputStream());
            lineNumberReader = new LineNumberReader(inputStreamReader);
            while ((line = lineNumberReader.readLine()) != null) {
                pingInfo.append(line).append("\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                // The process is destroyed after both streams are read, or after a failure.
                if (process != null) {
                    process.destroy();
                }
                if (lineNumberReader != null) {
                    lineNumberReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return pingInfo.toString();
    }


    @Override
    public boolean checkParamValid() {
        // Returns false only when data, type or host is missing; other bad values are replaced by
        // defaults and the task still passes.
        if (null == this.data)
            return false;
        //必传
        if (!this.data.containsKey("type"))
            return false;

        //必传 host 不可缺少

        if (this.data.containsKey("host") && this.data.get("host") != null  && this.data.get("host").length() >= 1) {
            hostParam = this.data.get("host");
        } else
            return false;

        StringBuilder sb = new StringBuilder();

        try {
            // A value outside 1..32 or one that does not parse, including an absent key, becomes
            // 30; for example "40" gives 30 and appends "maxHops:30".
            int tmpValue = Integer.parseInt(this.data.get("maxHops"));
            if (tmpValue > 32 || tmpValue < 1) {
                tmpValue = 30;
                this.data.put("maxHops", String.valueOf(tmpValue));
                sb.append("maxHops:30");
            }
            maxHopsParam = tmpValue;
        } catch (Exception e) {
            this.data.put("maxHops", String.valueOf(30));
            sb.append("maxHops:30");
            maxHopsParam = 30;
        }

        try {
            // method outside 1..9 or unparsable becomes 1.
            int tmpValue = Integer.parseInt(this.data.get("method"));
            if (tmpValue > 9 || tmpValue < 1) {
                tmpValue = 1;
                this.data.put("method", String.valueOf(tmpValue));
                sb.append("method:1");
            }
            methodParam = tmpValue;
        } catch (Exception e) {
            this.data.put("method", String.valueOf(1));
            sb.append("method:1");
            methodParam = 1;
        }

        try {
            // count outside 1..10 or unparsable becomes 3.
            int tmpValue = Integer.parseInt(this.data.get("count"));
            if (tmpValue > 10 || tmpValue < 1) {
                tmpValue = 3;
                this.data.put("count", String.valueOf(tmpValue));
                sb.append("count:3");
            }

            countParam = tmpValue;
        } catch (Exception e) {
            this.data.put("count", String.valueOf(3));
            sb.append("count:3");
            countParam = 3;
        }

        try {
            // size outside 1..1500 or unparsable becomes 16.
            int tmpValue = Integer.parseInt(this.data.get("size"));
            if (tmpValue > 1500 || tmpValue < 1) {
                tmpValue = 16;
                this.data.put("size", String.valueOf(tmpValue));
                sb.append("size:16");
            }

            sizeParam = tmpValue;
        } catch (Exception e) {
            this.data.put("size", String.valueOf(16));
            sb.append("size:16");
            sizeParam = 16;
        }

        //选填
        if (!this.data.containsKey("v4v6") || this.data.get("v4v6") == null) {
            this.data.put("v4v6", "all");
        }
        // Values other than all, v4 or v6 are not rejected here; executeTask then traces nothing
        // and reports an empty trace_info.
        v4v6Param = this.data.get("v4v6");


        //选填
        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }
        // A comma-separated list that executeTask splits and passes to getGdprInfo.
        sensitiveInfoParam = this.data.get("sensitiveInfo");


        // Notes are joined without a separator, for example "count:3size:16", and the result is ""
        // when every value was valid.
        result.put("fixedParam", sb.toString());

        return true;
    }

    @Override
    public void executeTask() {
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i(this.tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), startTimeStamp));

        try {

            // These are the normalized values written back by checkParamValid, not the raw input.
            result.put("size", data.get("size"));//上报size
            result.put("count", data.get("count"));//上报count
            result.put("method", data.get("method"));//上报method
            result.put("maxHops", data.get("maxHops"));//上报maxHops


            result.put("domain", hostParam);//上报domain
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);//上报network_type
            result.put("client_type", TransceiverManager.getInstance().netprottype);//上报client_type

            // An empty sensitiveInfo splits into one empty element, not an empty array.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));//上报gdpr信息

            // A disabled type fails at once; the finally block still records event_code and the
            // total time.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {//判断当前是否允许执行该任务
                //类型禁止 任务失败  状态上报
                LogUtil.e(this.tag, String.format("forbidden task type %s", this.name));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            //过白名单
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(this.hostParam)) {
                LogUtil.e(this.tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }
            //DNS
            long dnsStartTime = System.currentTimeMillis();
            // dns_resolve_time covers only this lookup.
            ArrayList<String> ipList = NetUtil.getIPByLocalDns(this.hostParam);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTime));

            //解析ip
            String ipv4 = null, ipv6 = null;
            // Only the first address of each family is kept. getByName on an IP literal makes no
            // DNS query, and entries of neither family are ignored.
            for (int idx = 0; idx < ipList.size(); idx++) {
                if (InetAddress.getByName(ipList.get(idx)) instanceof Inet6Address) {
                    if (ipv6 == null)
                        ipv6 = ipList.get(idx);
                } else if (InetAddress.getByName(ipList.get(idx)) instanceof Inet4Address) {
                    if (ipv4 == null)
                        ipv4 = ipList.get(idx);
                }
            }

            LogUtil.i(this.tag, String.format(Locale.ENGLISH,"TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", this.taskID, ipv4, ipv6, v4v6Param));
            String trace_info = "";
            // Under "all", IPv4 is traced here when present; IPv6 is traced only when no IPv4
            // exists.
            if (0 == this.v4v6Param.compareToIgnoreCase("all")) {
                if (null != ipv4) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);//上报client_addr
                    result.put("server_addr", ipv4);//上报server_addr
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);//上报local_dns
                    result.put("client_iptype", "4");//上报client_iptype
                    trace_info = doTraceCmd(ipv4, this.countParam, this.sizeParam, this.methodParam, this.maxHopsParam);
                }
                // When both families exist, the IPv6 trace is not run here but queued as a copy
                // whose v4v6 is "v6", so the copy takes the v6 branch.
                if (null != ipv6 && !hasDivided) {
                    if (null == ipv4) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);//上报client_addr
                        result.put("server_addr", ipv6);//上报server_addr
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);//上报local_dns
                        result.put("client_iptype", "6");//上报client_iptype
                        trace_info = doTraceCmd(ipv6, this.countParam, this.sizeParam, this.methodParam, this.maxHopsParam);
                    } else {
                        //添加新任务
                        HashMap<String, String> data = new HashMap<>(this.data);
                        data.put("v4v6", "v6");
                        TracertTask newTask = new TracertTask(this.name, this.taskID, "tracert", data, this.taskScene);
                        TransceiverManager.getInstance().addTaskList(-1, newTask);
                        hasDivided = true;
                        LogUtil.i(this.tag, String.format(Locale.ENGLISH,"Taskid=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", this.taskID, this.hostParam, ipv4, ipv6, this.v4v6Param));
                    }
                }

            } else if (0 == this.v4v6Param.compareToIgnoreCase("v6")) {
                // With no address of the requested family, trace_info stays "" and the task is
                // still marked DONE.
                if (null != ipv6) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);//上报client_addr
                    result.put("server_addr", ipv6);//上报server_addr
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);//上报local_dns
                    result.put("client_iptype", "6");//上报client_iptype
                    trace_info = doTraceCmd(ipv6, this.countParam, this.sizeParam, this.methodParam, this.maxHopsParam);
                }
            } else if (0 == this.v4v6Param.compareToIgnoreCase("v4")) {
                if (null != ipv4) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);//上报client_addr
                    result.put("server_addr", ipv4);//上报server_addr
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);//上报local_dns
                    result.put("client_iptype", "4");//上报client_iptype
                    trace_info = doTraceCmd(ipv4, this.countParam, this.sizeParam, this.methodParam, this.maxHopsParam);
                }
            }

            result.put("trace_info", trace_info);//上报结果

            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(this.tag, String.format(Locale.ENGLISH,"Taskid=%d Fail:%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(this.tag, String.format(Locale.ENGLISH,"Taskid=%d End! ", this.taskID));
            // event_code is written on every path, including success, from whatever errorCode
            // holds by then.
            result.put("event_code", String.valueOf(this.errorCode));
            long endTimeStamp = System.currentTimeMillis();
            // The total time runs from entry, so it includes the DNS lookup and every ping or
            // native trace.
            result.put("event_total_time", String.valueOf(endTimeStamp - startTimeStamp));
        }
    }
}
