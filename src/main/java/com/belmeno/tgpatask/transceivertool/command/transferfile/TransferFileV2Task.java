/*
 * Selects log files by an exact path or a file-name regex plus a modification-time window, then
 * queues them for upload as TransferFileV2SubTask batches. checkParamValid must run before
 * executeTask: it validates the data map and fills the *Param fields that prepare and the file
 * scan read. executeTask checks the switch and path rules, lists, sorts and trims the files, and
 * then groups them. Each batch is added to TransceiverManager's task list with its own copy of
 * data, its own auth code and a numbered destName. Status, errorCode and the report fields in
 * result are written on every exit path.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parent task that only splits and queues work; the actual transfer is left to the subtasks it
 * creates, and DONE here means the subtasks were queued.
 */
public class TransferFileV2Task extends TNetCommandTask {

    //----------------------------------params-------------------------------------------------------
    private static final long DEFAULT_FILE_MODIFY_TIME_INTERVAL = 7 * 24 * 60 * 60L;    // 默认修改时间间隔1周 (s)
    /**
     * 8*10*1024*1024 = 83,886,080 bytes. It serves two roles: a larger single file gets a subtask
     * of its own, and a batch is flushed once its summed size exceeds this value.
     */
    private static final long DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE = 8 * 10 * 1024 * 1024L;      // 默认文件不压缩大小 8M*10次=80M
    /**
     * Checked before trimming to maxFileNumParam, so 101 matching files fail the whole task even
     * when only 10 would be sent.
     */
    private static final int DEFAULT_TOTAL_FILE_MAX_NUM = 100;                                  // 默认单次上传最多100个文件
    /**
     * A batch is flushed when it reaches this many files, even if it is under the size limit.
     */
    private static final int DEFAULT_TASK_FILE_MAX_NUM = 20;                                    // 默认每个子任务最多20个文件
    //-----------------------------------------------------------------------------------------------
    private long startTimeParam = 0L;
    /**
     * Seconds since epoch, clamped to the current time by checkParamValid; startTimeParam uses the
     * same unit.
     */
    private long endTimeParam = 0L;
    /**
     * Always 1..10 after checkParamValid.
     */
    private int maxFileNumParam = 0;
    private String urlParam = "";
    private String logPathParam = "";
    /**
     * Raw ";;"-separated list. Only entries from index 1 on are handed to subtasks, so it also
     * caps how many subtasks can be created.
     */
    private String authCodesParam = "";
    private String destNameParam = "";

    /**
     * result is pre-filled with empty strings for every report key so that later code only
     * overwrites values. event_id gets a fresh UUID per task.
     */
    public TransferFileV2Task(String name, long taskId, String type, Map<String, String> params, String channel) {
        this.name = name;
        this.taskScene = channel;
        this.taskID = taskId;
        this.type = type;
        result = new HashMap<>();

        data = new HashMap<>();
        data.putAll(params);

        result.put("taskScene", channel);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Runs inside executeTask after checkParamValid, because it reads logPathParam. It returns the
     * first failing ErrorCode, or SUCCESS after filling the report fields.
     */
    private ErrorCode prepare() {
        // 开关控制
        List<String> funcList = TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList();
        // type here is the value given to the constructor, not data's "type" entry.
        if (!funcList.contains(type)) {
            LogUtil.e(tag, String.format("forbidden task type %s", type));
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
        }

        // gdpr检测
        if (!checkFileGDPR(logPathParam)) {
            LogUtil.debug("TaskId=%d Failed: checkFileGDPR fail", taskID);
            return ErrorCode.ERROR_PRIVATE_FILE;
        }

        // 结果上报参数填充
        result.put("filename", data.get("logPath"));
        result.put("client_path", data.get("logPath"));
        result.put("server_path", data.get("destName"));

        result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        result.put("client_addr", TransceiverManager.getInstance().localIp4);

        return ErrorCode.SUCCESS;
    }

    /**
     * 单位gdpr检测
     * 绝对路径必须包含以包名命名的目录，不允许目录穿越
     */
    private boolean checkFileGDPR(String logPath) {
        // Fails closed: an empty external files dir or package name rejects the path before it is
        // inspected.
        String packname = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) == null || FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()).length() == 0) {
            return false;
        }
        if (packname == null || packname.length() == 0) {
            return false;
        }
        // Any ".." substring is rejected, including harmless names such as "a..b.log".
        if (logPath.contains("..")) {
            return false;
        }
        // An absolute path passes only if one "/"-separated segment equals the package name
        // exactly. For example, "/sdcard/Android/data/<pkg>/files/x.log" passes, but a segment
        // like "<pkg>.bak" does not.
        if (logPath.startsWith("/")) {
            for (String segment : logPath.split("/")) {
                if (segment.equals(packname)) {
                    return true;
                }
            }
            return false;
        } else {
            // Relative paths are accepted without the segment check.
            return true;
        }
    }

    /**
     * 检查参数合法性，不合法直接返回false
     */
    @Override
    public boolean checkParamValid() {
        // startTime/endTime are in seconds, as checkFileModifyTime compares file times in seconds.
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Returning false here means no *Param field is set, so executeTask must not run on that
        // result.
        if (data == null) {
            return false;
        }
        // Only the key's presence is required; its value is never read here.
        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("logPath") ||
                data.get("logPath") == null ||
                data.get("logPath").length() < 1) {
            return false;
        } else {
            // 构造绝对路径
            if (data.get("logPath").startsWith("/")) {
                // Absolute paths are kept as given.
                this.logPathParam = data.get("logPath");
            } else {
                // A relative logPath such as "logs/app.log" becomes "<external files
                // dir>/logs/app.log".
                this.logPathParam = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + data.get("logPath");
            }
        }

        try {
            if (data.containsKey("endTime")) {
                long temp = Long.parseLong(data.get("endTime"));
                // An endTime in the future is clamped to now, and a missing endTime also means
                // now.
                if (temp > nowSeconds) {
                    this.endTimeParam = nowSeconds;
                } else {
                    this.endTimeParam = temp;
                }
            } else {
                this.endTimeParam = nowSeconds;
            }

            if (data.containsKey("startTime")) {
                long temp = Long.parseLong(data.get("startTime"));
                // A startTime at or after endTime is replaced by endTime minus one week (604,800
                // s). For example, end=1,000,000 and start=1,000,000 give start=395,200.
                if (temp >= this.endTimeParam) {
                    this.startTimeParam = this.endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                } else {
                    this.startTimeParam = temp;
                }
            } else {
                this.startTimeParam = this.endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
            }
        } catch (Exception e) {
            // A non-numeric startTime or endTime fails validation, unlike maxFileNum, which falls
            // back to a default.
            LogUtil.debug("parse start/end time exception!");
            return false;
        }


        try {
            // A missing key gives parseInt(null), which throws NumberFormatException and lands on
            // the default 10. Values 0 or 11 are also forced to 10, and data is rewritten so that
            // subtasks copying data see the same limit.
            int temp = Integer.parseInt(data.get("maxFileNum"));
            if (temp < 1 || temp > 10) {
                data.put("maxFileNum", String.valueOf(10));
                this.maxFileNumParam = 10;
            } else {
                this.maxFileNumParam = temp;
            }
        } catch (Exception e) {
            data.put("maxFileNum", String.valueOf(10));
            this.maxFileNumParam = 10;
        }

        // authCodes, url and destName are mandatory; an absent, null or empty value fails
        // validation.
        if (!data.containsKey("authCodes") ||
                data.get("authCodes") == null ||
                data.get("authCodes").length() < 1) {
            return false;
        } else {
            this.authCodesParam = data.get("authCodes");
        }

        if (!data.containsKey("url") ||
                data.get("url") == null ||
                data.get("url").length() < 1) {
            return false;
        } else {
            this.urlParam = data.get("url");
        }

        if (!data.containsKey("destName") ||
                data.get("destName") == null ||
                data.get("destName").length() < 1) {
            return false;
        } else {
            this.destNameParam = data.get("destName");
        }

        if (!data.containsKey("bucket") ||
                data.get("bucket") == null ||
                data.get("bucket").length() < 1) {
            // Missing or empty bucket falls back to a fixed default bucket name.
            data.put("bucket", "transceivertoolsg");
        }

        if (!data.containsKey("sensitiveInfo") ||
                data.get("sensitiveInfo") == null) {
            // sensitiveInfo is normalised to an empty string so that subtask copies never carry
            // null.
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    /**
     * main fun
     */
    @Override
    public void executeTask() {
        // time
        long time_milis_now = System.currentTimeMillis();

        try {
            // Logs the full data map, including auth codes and url.
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), time_milis_now));

            // 参数校验
            ErrorCode code = prepare();
            // A disabled type or a rejected path ends the task here; the finally block still
            // records event_code.
            if (code != ErrorCode.SUCCESS) {
                status = TaskStatus.FAILED.getKey();
                errorCode = code.getKey();
                return;
            }

            // 1、获取指定filter的文件列表
            ArrayList<UploadFileInfo> srcFileList = null;
            srcFileList = getUploadFileList(logPathParam, startTimeParam, endTimeParam);
            // An unreadable directory, a missing parent directory, an invalid regex or no file in
            // the time window all end up here as an empty list.
            if (srcFileList.size() == 0) {                      // 2、判空 为空 上报失败，返回
                LogUtil.debug("TaskId=%d Failed: Get src filelist is empty", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            if (srcFileList.size() > TransferFileV2Task.DEFAULT_TOTAL_FILE_MAX_NUM) {         // 3、判断过大 > 100
                LogUtil.debug("TaskId=%d Failed: Get src filelist is too large, more then %d.", taskID, DEFAULT_TOTAL_FILE_MAX_NUM);
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                status = TaskStatus.FAILED.getKey();
                return;
            }

            // 4、文件按照修改时间进行降序排序排序
            Collections.sort(srcFileList, new Comparator<UploadFileInfo>() {
                @Override
                public int compare(UploadFileInfo o1, UploadFileInfo o2) {
                    // Arguments are reversed for descending order, newest first, so the trim below
                    // keeps the most recently modified files.
                    return Long.compare(o2.modifyTime, o1.modifyTime);
                }
            });

            // 5、按照数量裁剪srcFileList
            if (srcFileList.size() > maxFileNumParam) {
                // clear() on the subList view removes the tail from srcFileList in place. For
                // example, with 15 files and maxFileNum 10, the 5 oldest are dropped.
                List<UploadFileInfo> subFileInfoList = srcFileList.subList(maxFileNumParam, srcFileList.size());
                subFileInfoList.clear();
            }

            LogUtil.debug("TaskId=%d, all file name: %s.", taskID, UploadFileInfo.getAllFileName(srcFileList));

            // 6、计算子任务压缩大小上限（拆分时按DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE判断）
            long subTaskZipMaxSize = Math.max(getAllFileSize(srcFileList) / 10, DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE);
            // 7、新建子任务，逐个压缩，一旦发现总大小超，新增子任务 保护压缩包总大小
            String[] authCodeList = authCodesParam.split(";;");
            // Starts at 1, so authCodeList[0] is never used. Each subtask consumes the next code.
            // With "x;;a;;b", the split yields 3 entries and at most 2 subtasks are created, using
            // a and b.
            int authCodeIndex = 1;
            long subTaskTotalZipSize = 0; //每个子任务压缩总大小
            ArrayList<UploadFileInfo> mergeFileList = null;

            for (int i = 0; i < srcFileList.size(); i++) {
                // Once codes run out, the remaining files are skipped without any error status.
                if (authCodeIndex > authCodeList.length - 1) { //保证机密权限覆盖
                    break;
                }

                // A null list marks the start of a new batch, so the size counter is reset
                // together with it.
                if (mergeFileList == null) {
                    mergeFileList = new ArrayList<>();
                    subTaskTotalZipSize = 0;
                }

                UploadFileInfo singleFile = srcFileList.get(i);
                long fileSize = singleFile.fileSize;
                // A file over 80 MiB becomes its own subtask with logPath set to its concrete
                // path, while the current batch stays open for the next files.
                if (fileSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE) {   // a、文件不压缩 - 直接作为1个子任务
                    ArrayList<UploadFileInfo> tmpSingle = new ArrayList<>();
                    tmpSingle.add(singleFile);
                    // destName is suffixed with the auth index, for example "logs_1" and "logs_2",
                    // so each subtask gets a distinct name.
                    String tmpDestName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                    // Each subtask gets its own copy of data, so per-subtask overrides do not leak
                    // into data or into other subtasks.
                    Map<String, String> copy = new HashMap<>(data);
                    copy.put("authCode", authCodeList[authCodeIndex]);
                    copy.put("destName", tmpDestName);
                    copy.put("logPath", singleFile.fileHandle.getPath());
                    TransferFileV2SubTask task = new TransferFileV2SubTask(name, taskID, "log", copy, taskScene, tmpSingle);
                    TransceiverManager.getInstance().addTaskList(-1, task);
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, copy.get("logPath"), copy.get("destName"));
                    authCodeIndex++;
                } else {                                              // b、添加文件至拷贝列表
                    // The file is added before the limit test, so the file that crosses the limit
                    // stays in the batch. For example, 50 MiB plus 40 MiB reaches 90 MiB, which is
                    // over 80 MiB, and both files are flushed together.
                    subTaskTotalZipSize += fileSize;
                    mergeFileList.add(singleFile);

                    if (subTaskTotalZipSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE || (mergeFileList.size() >= DEFAULT_TASK_FILE_MAX_NUM)) {
                        String tmpDestName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                        String parentFile = logPathParam;
                        Map<String, String> copy = new HashMap<>(data);
                        copy.put("authCode", authCodeList[authCodeIndex]);
                        copy.put("destName", tmpDestName);
                        // Merged batches keep the original path or filter as logPath; the actual
                        // files travel in mergeFileList.
                        copy.put("logPath", parentFile);
                        TransferFileV2SubTask task = new TransferFileV2SubTask(name, taskID, "log", copy, taskScene, mergeFileList);
                        TransceiverManager.getInstance().addTaskList(-1, task);
                        LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, copy.get("logPath"), copy.get("destName"));
                        authCodeIndex++;
                        // The flushed list now belongs to the subtask, so a new list is started
                        // instead of clearing this one.
                        mergeFileList = null;
                    }
                }
            }

            // 防止最后一批无法创建拷贝list
            if (mergeFileList != null && mergeFileList.size() > 0) {
                // The last partial batch is queued only if an auth code remains; otherwise its
                // files are dropped.
                if (authCodeIndex < authCodeList.length) {
                    String tmpDestName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                    String parentFile = logPathParam;
                    Map<String, String> copy = new HashMap<>(data);
                    copy.put("authCode", authCodeList[authCodeIndex]);
                    copy.put("destName", tmpDestName);
                    copy.put("logPath", parentFile);
                    TransferFileV2SubTask task = new TransferFileV2SubTask(name, taskID, "log", copy, taskScene, mergeFileList);
                    TransceiverManager.getInstance().addTaskList(-1, task);
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, copy.get("logPath"), copy.get("destName"));
                }
            }

            // Reached after queuing even when some files were skipped for lack of auth codes.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {                               // 任务失败
            // Any runtime failure, such as a file vanishing mid-scan, becomes a generic failure
            // code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", taskID, e.toString());

        } finally {
            // Runs on the early returns too, so the elapsed time in milliseconds and the final
            // errorCode are always reported.
            long time_milis = System.currentTimeMillis();
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, time_milis - time_milis_now);
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(time_milis - time_milis_now));
        }
    }

    /**
     * 获取单个或者文件夹下满足条件文件列表
     */
    private ArrayList<UploadFileInfo> getUploadFileList(String filePath, long startTime, long endTime) {
        // Returns an empty list, never null, so callers can call size() directly.
        ArrayList<UploadFileInfo> resultFileList = new ArrayList<>();
        if (filePath != null && filePath.endsWith("/")) {
            // A trailing slash is stripped so that the lastIndexOf("/") split below sees the real
            // last segment.
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        // An existing path, either a file or a directory, is read directly; otherwise the last
        // segment is treated as a regex over the names in its parent directory.
        if (FileUtil.checkFileExsits(filePath)) {
            resultFileList = getFileList(filePath, startTime, endTime);
        } else {
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            if (FileUtil.checkDirExsits(dirPath)) {
                // For example, "/x/logs/app_.*\.log" scans /x/logs and uses "app_.*\.log" as the
                // filter.
                String fileFilter = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                Pattern pattern;
                try {
                    // An invalid regex yields an empty list, which executeTask then reports as an
                    // empty file list.
                    pattern = Pattern.compile(fileFilter);
                } catch (Exception e) {
                    LogUtil.d(tag, "file name compile pattern failed!");
                    return resultFileList;
                }
                resultFileList = getFileList(new File(dirPath), pattern, startTime, endTime);
            }
        }
        return resultFileList;
    }

    /**
     * 获取指定文件名+经过时间范围的文件列表
     */
    private ArrayList<UploadFileInfo> getFileList(String file, long startTime, long endTime) {
        // A single file is kept only if it lies in the time window. A directory is scanned one
        // level deep with no name filter.
        ArrayList<UploadFileInfo> fileList = new ArrayList<UploadFileInfo>();
        File f = new File(file);
        if (f.isFile()) {
            if (checkFileModifyTime(f, startTime, endTime)) {
                fileList.add(new UploadFileInfo(f));
            }
        } else if (f.isDirectory()) {
            // A null pattern makes the directory scan accept every file name.
            fileList = getFileList(f, null, startTime, endTime);
        }
        return fileList;
    }

    /**
     * 获取指定文件夹下满足条件的文件列表
     *
     * @param dir       文件夹路径
     * @param pattern   过滤用的正则表达式
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return 文件列表
     */
    private ArrayList<UploadFileInfo> getFileList(File dir, Pattern pattern, long startTime, long endTime) {
        ArrayList<UploadFileInfo> fileList = new ArrayList<UploadFileInfo>();
        if (dir != null && dir.isDirectory()) {
            // listFiles returns null on an I/O error, which is treated the same as an empty
            // directory.
            File[] tempFiles = dir.listFiles();
            if (tempFiles == null || tempFiles.length == 0) {
                return fileList;
            }
            for (File file : tempFiles) {
                // Only direct children that are regular files are considered; subdirectories are
                // not descended.
                if (file.isFile() && checkFileModifyTime(file, startTime, endTime)) {
                    if (pattern == null) {
                        fileList.add(new UploadFileInfo(file));
                    } else if (pattern.matcher(file.getName()).matches()) {
                        fileList.add(new UploadFileInfo(file));
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * 计算所有文件大小
     */
    private long getAllFileSize(ArrayList<UploadFileInfo> fileList) {
        // Sums sizes in bytes across the trimmed list.
        long totalSize = 0;
        for (UploadFileInfo file : fileList) {
            totalSize = totalSize + file.fileSize;
        }
        return totalSize;
    }

    /**
     * 检查文件修改时间是否在指定时间内
     *
     * @param file      需要检查的文件
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return true表示文件在指定时间内 false表示文件不在指定时间内
     */
    private boolean checkFileModifyTime(File file, long startTime, long endTime) {
        // lastModified is in milliseconds and is divided down to seconds to match the parameters.
        // Both bounds are inclusive. A file that disappeared reports 0, which falls outside any
        // recent window.
        if (file != null && file.lastModified() / 1000 >= startTime
                && file.lastModified() / 1000 <= endTime) {
            return true;
        } else {
            return false;
        }
    }
}
