/*
 * Collects Android logcat output for a task on background threads, zips the collected files and
 * uploads the archive, then reports the outcome. checkParamValid fills in defaults and clamps
 * limits in data, which executeTask and the log threads later parse. executeTask creates the
 * per-task directory and the shared zip directory, builds one LogcatThread per requested buffer
 * type, and hands control to executeThread. That thread starts the log threads, waits up to the
 * duration, interrupts them through stop(), then calls uploadFiles and reportResult. Two latches
 * link the threads, and the result map, errorCode, status and resultBuffer are shared by all of
 * them.
 */
package com.belmeno.tgpatask.transceivertool.command.syslog;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SysLogTask extends TNetCommandTask {
    /**
     * Relative to the external files dir. Each task gets a subfolder named by its taskID, and all
     * archives share a "zipFiles/" subfolder.
     */
    private static final String logCatDir = "/ENQSDK/logcat/";  //日志存放目录
    /**
     * In megabytes. It is both the default and the upper bound for max_size, so one log file is
     * capped at 1024 × 1024 × 1024 = 1,073,741,824 bytes.
     */
    private static final long maxFileSizeMb = 1024;   //最大单个文件1024M
    /**
     * Recreated by each startLogCatThread call with one count per thread. Every LogcatThread
     * counts it down after its run ends, so awaiting it waits for all collectors to finish.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Created once in executeTask with one count per thread. Each LogcatThread.run counts it down
     * first, which lets executeTask confirm within five seconds that collection began.
     */
    private CountDownLatch countDownLatchAfterCreateThread = null;
    private String logCatDirPath = "";  //创建任务目录
    private String logCatZipPath = "";  //创建打包文件目录
    /**
     * Keyed by the buffer type value, so each type has at most one thread. stop() empties it.
     */
    private Map<String, LogcatThread> threadMap;
    /**
     * Assigned only once, so a repeated executeTask on the same instance does not start a second
     * collection.
     */
    private Thread executeThread = null;    //执行任务线程
    /**
     * A StringBuffer because every log thread appends its own "type:done;" or "type:failed;"
     * entry, in the order the threads finish, e.g. "main:done;radio:failed;".
     */
    private StringBuffer resultBuffer = new StringBuffer();
    /**
     * Set by zipFiles only after the destination passes the directory check. It is read afterwards
     * for the upload and for the result's size and path.
     */
    private String zipFilePath = "";

    //日志需要采集的类型
    private enum LogCatType {
        /**
         * Constant names must match type_filter entries exactly, because initLogCatThread resolves
         * them with valueOf, which is case-sensitive. "radio" works, while "Radio" is rejected as
         * an unknown type.
         */
        base("base"),
        radio("radio"),
        system("system"),
        events("events"),
        main("main");

        LogCatType(String value) {
            this.value = value;
        }

        String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Every result key is pre-filled so that the report carries all fields even if the task fails
     * early. params are copied into data, so defaults later written by checkParamValid land in
     * this task's own map.
     */
    public SysLogTask(String taskName, long taskId, String taskType, final Map<String, String> params, String taskScene) {
        this.taskScene = taskScene;
        this.name = taskName;
        this.taskID = taskId;
        this.type = taskType;

        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(params);
        this.threadMap = new HashMap<>();
        //结果信息
        this.result.put("taskid", String.valueOf(taskId));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", taskName);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("type_filter", "");
        this.result.put("duration", "");
        this.result.put("threads_result", "");
        this.result.put("threads_status", "");
        this.result.put("exec_time", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");

    }

    /**
     * Parses type_filter as ";"-separated "type:filter" pairs. For example,
     * "main:ActivityManager;radio;main" gives a main thread filtered by ActivityManager and a
     * radio thread with no filter, and the second main is skipped as a duplicate. The default
     * "base:" yields filter "" because split drops the trailing empty field. Unknown names throw
     * from valueOf and are only logged; an error code is returned only when no valid type remains.
     * Threads are created here but not started.
     */
    private int initLogCatThread() {
        String typeFilter = data.get("type_filter");
        String[] typeFilterArray = typeFilter.split(";");
        for (String type : typeFilterArray) {
            String[] fields = type.split(":");
            String typeName = fields[0].trim();
            String filter = (fields.length > 1) ? fields[1].trim() : "";
            try {
                LogCatType logCatType = LogCatType.valueOf(typeName);
                if (threadMap.containsKey(logCatType.getValue())) {
                    LogUtil.i(tag, String.format("type[%s]已存在", logCatType.getValue()));
                    continue;
                }
                LogcatThread logcatThread = new LogcatThread(filter, logCatType);
                // Daemon, so a collector still reading logcat does not keep the JVM alive.
                logcatThread.setDaemon(true);  //设置为守护线程
                logcatThread.setName(String.format("enq_log_%s_thread", logCatType.getValue()));
                threadMap.put(logCatType.getValue(), logcatThread);
            } catch (Exception e) {
                LogUtil.e(tag, String.format("日志类型[%s]不存在", type));
            }
        }

        if (threadMap.size() < 1) {
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 启动线程执行任务
     */
    private int startLogCatThread() {
        if (null != countDownLatch) {
            countDownLatch = null;
        }
        // The count equals the number of threads about to start. Each thread counts down when its
        // run finishes, whether it succeeded or failed.
        countDownLatch = new CountDownLatch(threadMap.size()); //创建计数器
        long timeStart = System.currentTimeMillis();
        try {
            for (LogcatThread logcatThread : threadMap.values()) {
                LogUtil.i(tag, String.format("线程[%s]启动", logcatThread.getName()));
                logcatThread.start();
            }
            // duration is in seconds and is clamped to 1..3600 by checkParamValid. await returns
            // true early once every collector has ended, for instance when all of them hit the
            // size limit.
            long duration = Integer.parseInt(data.get("duration"));
            boolean result = countDownLatch.await(duration, TimeUnit.SECONDS);
            if (result) {
                LogUtil.w(tag, "所有子线程已停止");
            } else {
                LogUtil.i(tag, "达到执行超时时间，主动停止子线程");
                // Copied first because stop() clears threadMap, and the threads must still be
                // joined afterwards so that their files are closed before zipping.
                List<LogcatThread> stoppedThreads = new ArrayList<>(threadMap.values());
                stop();
                for (LogcatThread logcatThread : stoppedThreads) {
                    logcatThread.join();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the collectors are only interrupted, not joined.
            LogUtil.i(tag, "收到中断信号");
            stop();
        }
        long timeEnd = System.currentTimeMillis();
        long execTime = timeEnd - timeStart;
        // Elapsed milliseconds from starting the threads until they end or time out. SUCCESS is
        // returned on every path, so per-type failures show only in resultBuffer.
        result.put("exec_time", String.valueOf(execTime));
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 对任务日志目录进行压缩
     */
    private boolean zipFiles() {
        // Both the task's log directory and the zip directory must exist. The destination is
        // checked before compressing so that destName cannot put the archive outside zipFiles:
        // "logs.zip" passes, while "../logs.zip" resolves to the logcat directory and is refused.
        File file = new File(logCatDirPath);
        File fileZip = new File(logCatZipPath);
        if (!file.exists() || !fileZip.exists()) {
            return false;
        }
        String destName = data.get("destName");
        if (!isInsideDir(fileZip, logCatZipPath + destName)) {
            LogUtil.e(tag, String.format("压缩文件路径无效[%s]", destName));
            return false;
        }
        zipFilePath = logCatZipPath + destName;
        return FileUtil.compress(logCatDirPath, zipFilePath);
    }

    /**
     * Canonical paths resolve "..", so containment is compared after resolution. The appended
     * separator excludes the base itself (an empty destName) and siblings sharing its prefix, such
     * as "zipFiles2". Any IOException counts as outside.
     */
    private boolean isInsideDir(File baseDir, String path) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * authCode, url and destName are required and must be non-empty; the other parameters get
     * defaults. max_size falls back to 1024 when outside 1..1024, and duration falls back to 3600
     * when outside 1..3600, so duration "0" becomes "3600". A value that is not a number makes
     * parseLong or parseInt throw NumberFormatException out of this method.
     */
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1) {
            return false;
        }
        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1) {
            return false;
        }
        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        }
        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        //LogCat 采集参数处理
        if (!data.containsKey("type_filter") || data.get("type_filter") == null || data.get("type_filter").length() < 1) {
            data.put("type_filter", "base:");
        }
        if (!data.containsKey("duration") || data.get("duration") == null || data.get("duration").length() < 1) {
            data.put("duration", "3600");
        }
        if (!data.containsKey("max_size") || data.get("max_size") == null || data.get("max_size").length() < 1) {
            data.put("max_size", String.valueOf(maxFileSizeMb));
        }
        long maxSize = Long.parseLong(data.get("max_size"));
        if (maxSize < 1 || maxSize > maxFileSizeMb) {
            data.put("max_size", String.valueOf(maxFileSizeMb));
        }
        int duration = Integer.parseInt(data.get("duration"));
        if (duration > 3600 || duration < 1) {
            data.put("duration", String.valueOf(3600));
        }
        //脱敏处理
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        return true;
    }

    /**
     * 停止全部子线程
     */
    public void stop() {
        // interrupt only sets a flag. Each collector notices it within about 300 ms in its read
        // loop, then closes its file and process. Clearing the map makes a second call do nothing.
        if (threadMap.size() < 1) {
            return;
        }
        for (LogcatThread logcatThread : threadMap.values()) {
            if (null != logcatThread) {
                //设置中断标志位
                logcatThread.interrupt();
            }
        }
        threadMap.clear();
    }

    /**
     * Runs on the caller's thread and returns quickly. The collection itself continues on
     * executeThread, which later overwrites status and errorCode.
     */
    @Override
    public void executeTask() {
        long timeStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), timeStart));
        try {
            this.result.put("duration", data.get("duration"));
            this.result.put("type_filter", data.get("type_filter"));
            //网络、IP、接口处理
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // The task's type must appear in the control config's release function list; otherwise
            // the task fails before creating anything. Even this early return passes through the
            // finally block, which records event_code.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", this.name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            //创建任务日志目录
            String rootDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            // For task 42 this gives ".../ENQSDK/logcat/42" with no trailing slash, which is why
            // LogcatThread joins its file name with "/".
            this.logCatDirPath = rootDir + logCatDir + taskID;
            if (!FileUtil.createDirs(logCatDirPath)) {
                LogUtil.e(tag, "创建任务日志文件夹失败: " + this.logCatDirPath);
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            this.logCatZipPath = rootDir + logCatDir + "zipFiles/";
            if (!FileUtil.createDirs(logCatZipPath)) {
                LogUtil.e(tag, "创建任务日志压缩包文件夹失败: " + this.logCatZipPath);
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            // Must run after logCatDirPath is set, because each LogcatThread builds its file path
            // in its constructor.
            errorCode = initLogCatThread();
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                if (null == countDownLatchAfterCreateThread) {
                    countDownLatchAfterCreateThread = new CountDownLatch(threadMap.size());//检测子线程是否已启动
                }
                if (null == executeThread) {
                    // startLogCatThread blocks for up to duration seconds, then uploadFiles runs
                    // regardless, since startLogCatThread always returns SUCCESS. The upload
                    // result alone decides the final status and errorCode, replacing the values
                    // set after collection.
                    executeThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            errorCode = startLogCatThread();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                // 记录日志
                                LogUtil.i(tag, "logcat线程执行完成");
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                // 记录日志
                                LogUtil.i(tag, "logcat线程执行失败");
                            }
                            //上传日志
                            errorCode = uploadFiles();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i(tag, "logcat上传日志完成");
                                result.put("filename", data.get("destName"));
                                result.put("filesize", String.valueOf(FileUtil.getFileSize(zipFilePath)));
                                result.put("client_path", zipFilePath);
                                result.put("server_path", data.get("destName"));
                                result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i(tag, "logcat上传日志失败");
                            }
                            // 收集测试结果,返回服务器
                            result.put("threads_status", "done");
                            result.put("threads_result", resultBuffer.toString());
                            //上报结果
                            reportResult();
                        }
                    };
                    executeThread.start();
                }
            } else {
                status = TaskStatus.FAILED.getKey();
                LogUtil.i(tag, "执行失败");
            }
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            // The wait lasts at most 5 seconds. executeThread has only just been started, so this
            // mainly waits for the collectors to be scheduled and to count down at the top of run.
            try {
                // Only a started collection is waited for. Its thread sets the status and
                // reports when it ends, so a started one is not given a status here.
                boolean res = countDownLatchAfterCreateThread == null || countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS);
                if (countDownLatchAfterCreateThread == null) {
                    LogUtil.i(tag, "未启动采集");
                } else if (res) {
                    LogUtil.i(tag, "所有子线程已创建");
                    result.put("threads_status", "created");
                } else {
                    LogUtil.w(tag, "达到等待超时时间，可能创建子线程失败");
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
                    result.put("threads_status", "failed");
                }
            } catch (InterruptedException e) {
                LogUtil.i(tag, "收到中断信号");
                stop();
            }

            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            // event_code takes errorCode as it stands when executeTask returns. The collection
            // thread later changes errorCode and status but does not rewrite this entry.
            this.result.put("event_code", String.valueOf(errorCode));
            long timeEnd = System.currentTimeMillis();
            this.result.put("event_total_time", String.valueOf(timeEnd - timeStart));
        }
    }

    /** A started collection reports itself when it ends. */
    @Override
    protected boolean reportsItself() {
        // executeThread is assigned only after initLogCatThread succeeds and just before it is
        // started, so this is true exactly when the thread whose run ends in reportResult exists.
        return executeThread != null;
    }

    /**
     * 上传日志文件
     */
    public int uploadFiles() {
        // Compression must succeed first; if it fails, the result is ERROR_SYSTEM_IO and nothing
        // is sent.
        if (!zipFiles()) {
            LogUtil.e(tag, "生成压缩文件失败");
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        String destName = data.get("destName");
        String authorCode = data.get("authCode");
        String method = data.get("method");
        // Returns the upload's error code unchanged. The archive is sent under destName, the same
        // name that was checked and used locally.
        return ReportBase.getInstance().upload2Cos(zipFilePath, destName, data.get("url"), authorCode, method);
    }

    /**
     * Collects one buffer type: it writes the output of its own logcat process to
     * logcat_<type>.log in the task directory until it is interrupted or reaches the size limit.
     */
    private class LogcatThread extends Thread {
        private String filter;
        private LogCatType type;
        List<String> logCmdList = new ArrayList<String>();
        List<String> logClearCmdList = new ArrayList<String>();
        String logcatPath = "";
        private final Object lockObject = new Object();

        //classFilter 过滤 LogCatType logcat type
        LogcatThread(String classFilter, LogCatType logCatType) {
            type = logCatType;
            filter = classFilter;
            logCmdList.add("/system/bin/logcat");
            // The base type adds no -b, so logcat reads its default buffers. With a filter, -s
            // silences every tag except those named in the filter spec.
            if (logCatType != LogCatType.base) {
                logCmdList.add("-b");
                logCmdList.add(logCatType.getValue());
            }
            if (classFilter != null && classFilter.isEmpty() == false) {
                logCmdList.add("-s");
                logCmdList.add(classFilter);
            }
            logClearCmdList.add("/system/bin/logcat");
            logClearCmdList.add("-c");

            // Reads logCatDirPath at construction time, so the path stays empty if the directory
            // has not been set yet.
            if (logCatDirPath.length() > 0) {
                logcatPath = String.format("%s/logcat_%s.log", logCatDirPath, logCatType.getValue());
            }

        }

        @Override
        public void run() {
            super.run();
            // Counted down before any file or process work, so it signals only that the thread
            // began running.
            if (null != countDownLatchAfterCreateThread) {
                countDownLatchAfterCreateThread.countDown();
            }
            LogUtil.i(tag, String.format("日志线程[%s]开始执行[type=%s][filter=%s]", getName(), type.getValue(), this.filter));

            InputStream inputStreamData = null;
            long maxSize = maxFileSizeMb;
            FileOutputStream outputStream = null;
            long total = 0;
            // Removes a log left by an earlier run with the same task id, so the append stream
            // starts on an empty file. The second check covers a file that FileUtil did not
            // remove; if it still exists, createNewFile returns false and the type is recorded as
            // failed.
            if (!FileUtil.deleteFile(logcatPath)) {
                LogUtil.e(tag, String.format("删除文件[%s]失败", logcatPath));
            }

            File fileLogCat = new File(logcatPath);
            if (fileLogCat.exists()) {
                boolean delFlag = fileLogCat.delete();//删除文件
                if (!delFlag) {
                    LogUtil.e(tag, String.format("删除文件[%s]失败", logcatPath));
                }
            }
            Process logcatProcess = null;
            ProcessBuilder processBuilder;
            {
                processBuilder = new ProcessBuilder();

            }
            try {
                if (fileLogCat.createNewFile()) {
                    LogUtil.i(tag, String.format("创建文件[%s]成功", logcatPath));
                    LogUtil.i(tag, String.format("开始采集[%s]日志", type.getValue()));
                    outputStream = new FileOutputStream(fileLogCat, true);
                    // Clears the logcat buffers and waits for that to finish, so the file holds
                    // only entries logged after collection starts. The same builder is then given
                    // the reading command.
                    Process clearProcess = processBuilder.command(logClearCmdList).start();
                    clearProcess.waitFor();
                    clearProcess.destroy();
                    logcatProcess = processBuilder.command(logCmdList).start();
                    inputStreamData = logcatProcess.getInputStream();
                    BufferedReader bfReader = new BufferedReader(new InputStreamReader(inputStreamData));
                    String line = null;
                    String lineStr = null;
                    byte[] buffer;
                    boolean doWrite = true;
                    String strMaxSize = data.get("max_size");
                    // max_size is in MB, so the default 1024 becomes 1,073,741,824 bytes.
                    maxSize = Long.parseLong(strMaxSize) * 1024 * 1024;

                    do {
                        // ready() is checked so that readLine is reached only when input is
                        // waiting. This keeps the loop returning to the interrupt check instead of
                        // sitting in a blocking read.
                        if (!isInterrupted() && bfReader.ready() && (line = bfReader.readLine()) != null) {
                            lineStr = String.format("%s\n", line);
                            buffer = lineStr.getBytes();

                            outputStream.write(buffer);
                            // Bytes are counted in the platform default charset, as written. The
                            // line that crosses maxSize is still written, so a file can exceed the
                            // limit by up to one line.
                            total += buffer.length;
                            if (total >= maxSize) {
                                doWrite = false;
                            }
                        }
                        if (doWrite == true && !bfReader.ready()) {
                            synchronized (lockObject) {
                                // Nothing notifies lockObject, so this is a timed 300 ms pause. If
                                // stop() interrupts the thread during this wait, the interrupt
                                // flag is set again and the loop ends normally.
                                try {
                                    lockObject.wait(300);//子线程挂起，减少CPU消耗
                                } catch (InterruptedException ie) {
                                    interrupt();
                                }
                            }
                        }
                        if (isInterrupted() || doWrite == false) {
                            break;
                        }
                    } while (true);
                    LogUtil.i(tag, String.format("停止采集[%s]日志", type.getValue()));
                    // Reached only when the loop ends by interrupt or by the size limit.
                    resultBuffer.append(String.format("%s:done;", type.getValue()));
                } else {
                    LogUtil.e(tag, String.format("创建文件[%s]失败", logcatPath));
                    resultBuffer.append(String.format("%s:failed;", type.getValue()));
                }
            } catch (IOException e) {
                LogUtil.e(tag, String.format("创建文件[%s]失败", logcatPath));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } catch (InterruptedException e) {
                LogUtil.e(tag, String.format("线程[%s]被中断", getName()));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } catch (NumberFormatException ne) {
                LogUtil.e(tag, String.format("线程[%s]获取最大值失败", getName()));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } finally {
                // Runs on every caught path. It closes the logcat stream, destroys the process so
                // it does not keep running, and closes the file so zipping sees complete contents.
                if (null != inputStreamData) {
                    try {
                        inputStreamData.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != logcatProcess) {
                    logcatProcess.destroy();
                }
                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtil.i(tag, String.format("日志线程[%s]结束执行[type=%s][filter=%s]", getName(), type.getValue(), this.filter));
            // Counted down after cleanup, so when startLogCatThread's await succeeds, every file
            // has been closed.
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }
        }
    }
}
