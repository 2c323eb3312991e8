/*
 * Uploads one group of files: checkParamValid requires the upload params and a non-empty group,
 * then executeTask zips the group into a file named destName under ENQSDK/zipfiles in the app's
 * external files dir, unless it is one file above the size limit, and passes the result to
 * ReportBase's upload with the group's own authCode. The base class's run calls check, execute and
 * then reportResult, which sends the result map whose keys the constructor presets and executeTask
 * fills in.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * One piece of a TransferFileV2Task: its files zipped into ENQSDK/zipfiles/{destName} and uploaded
 * with the piece's own authCode. A single file over 80 MB, a piece of its own, goes up as it is.
 */
public class TransferFileV2SubTask extends TNetCommandTask {
    /**
     * 8 × 10 × 1024 × 1024 = 83,886,080 bytes: a lone 100 MB file is uploaded without zipping,
     * while two 50 MB files are zipped together.
     */
    private static final long NOT_COMPRESS_SIZE = 8 * 10 * 1024 * 1024L;
    private final ArrayList<UploadFileInfo> files;

    public TransferFileV2SubTask(String name, long taskId, String type, Map<String, String> params, String taskScene, ArrayList<UploadFileInfo> files) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = type;
        this.files = files;
        data = new HashMap<>(params);
        result = new HashMap<>();
        // Every reported key is preset, so the report carries the same keys even when executeTask
        // returns early.
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", UploadFileInfo.getAllFileName(files));
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public boolean checkParamValid() {
        for (String key : new String[]{"authCode", "url", "destName"}) {
            if (data.get(key) == null || data.get(key).length() < 1) {
                return false;
            }
        }
        // A missing or empty method defaults to "tdm-binary"; authCode, url and destName have no
        // default.
        if (data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        // An empty group fails the check, so run marks the task FAILED with
        // ERROR_PARAM_TASK_INVALID.
        return !files.isEmpty();
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        try {
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // Checked at run time rather than when queued, so a control config that arrives in
            // between still applies.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", type));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            String destName = data.get("destName");
            String uploadPath;
            if (files.size() == 1 && files.get(0).fileSize > NOT_COMPRESS_SIZE) {
                uploadPath = files.get(0).fileHandle.getPath();
            } else {
                File zipDir = new File(FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/zipfiles");
                File zip = new File(zipDir, destName);
                // The canonical-path test keeps the zip inside zipfiles: a destName such as "../x"
                // resolves outside and is refused with a parameter error, as is a directory that
                // could not be created.
                if (!FileUtil.createDirs(zipDir.getPath())
                        || !zip.getCanonicalPath().startsWith(zipDir.getCanonicalPath() + File.separator)) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: destName outside zip dir", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                // The compress code becomes the task's error code, so a zip failure reports
                // ERROR_SYSTEM_COMPRESS.
                errorCode = compress(zip);
                if (errorCode != ErrorCode.SUCCESS.getKey()) {
                    status = TaskStatus.FAILED.getKey();
                    return;
                }
                uploadPath = zip.getPath();
            }
            result.put("filesize", String.valueOf(FileUtil.getFileSize(uploadPath)));
            result.put("client_path", uploadPath);
            result.put("server_path", destName);
            long uploadStart = System.currentTimeMillis();
            errorCode = ReportBase.getInstance().upload2Cos(uploadPath, destName, data.get("url"), data.get("authCode"), data.get("method"));
            result.put("upload_time", String.valueOf(System.currentTimeMillis() - uploadStart));
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.REDO.getKey();
            } else {
                status = TaskStatus.FAILED.getKey();
            }
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e));
        } finally {
            // The finally block runs on every exit, including the early returns, so event_code and
            // the total time are always filled.
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
        }
    }

    private int compress(File zip) {
        // The stream is closed even when adding a file fails; entries use each file's bare name,
        // so the zip is flat.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (UploadFileInfo file : files) {
                FileUtil.addFile(out, file.fileHandle, file.fileHandle.getName());
            }
            return ErrorCode.SUCCESS.getKey();
        } catch (IOException e) {
            LogUtil.e(tag, "compress: " + e);
            return ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
        }
    }
}
