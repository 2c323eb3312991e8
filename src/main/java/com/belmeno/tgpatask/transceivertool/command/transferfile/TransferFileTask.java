/*
 * Uploads local log files that a task names by path. checkParamValid must run first: it checks the
 * incoming parameter map, fills defaults and copies values into the *Param fields that executeTask
 * reads. executeTask checks the path and resolves it to a list of files (a single file, every file
 * in a directory, or the files in a directory whose names match a regex), newest first. When more
 * than one file matches, it queues one child TransferFileTask per file instead of uploading. When
 * exactly one matches, it zips that file and uploads the archive through ReportBase, recording the
 * outcome in the result map.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferFileTask extends TNetCommandTask {
    /**
     * Empty until checkParamValid copies the validated parameter values into these fields;
     * executeTask relies on that having happened.
     */
    private String logPathParam = "";
    private String authCodeParam = "";
    private String authCodesParam = "";
    private String urlParam = "";
    private String destNameParam = "";
    private int maxFileNumParam =0;
    private String methodParam = "";
    private long maxFileSizeParam =0;

    //初始化结果result
    public TransferFileTask(String name, long taskId, String type, Map<String, String> params, String taskScene) {
        // Every report key is pre-filled with an empty string so the result map always carries the
        // full key set, even when executeTask returns early; each instance gets its own event_id.
        this.name = name;
        this.taskScene = taskScene;
        taskID = taskId;
        this.type = type;
        result = new HashMap<>();

        // The caller's map is copied, so defaults that checkParamValid writes into data do not
        // touch the caller's map.
        data = new HashMap<>();
        data.putAll(params);

        result.put("taskScene", taskScene);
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


    //数据校验
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        //校验type合法性
        if (!data.containsKey("type")) {
            return false;
        }

        // logPath, authCode, authCodes, url and destName are mandatory: a missing, null or empty
        // value makes the whole check fail, and the fields checked before it keep whatever was
        // copied.
        if (!data.containsKey("logPath") || (data.get("logPath") == null) || data.get("logPath").length() < 1) {
            return false;
        } else {
            logPathParam = data.get("logPath");
        }

        if (!data.containsKey("authCode") || (data.get("authCode") == null) || data.get("authCode").length() < 1) {
            return false;
        } else {
            authCodeParam = data.get("authCode");
        }

        if (!data.containsKey("authCodes") || (data.get("authCodes") == null) || data.get("authCodes").length() < 1) {
            return false;
        } else {
            authCodesParam = data.get("authCodes");
        }

        if (!data.containsKey("url") || (data.get("url") == null) || data.get("url").length() < 1) {
            return false;
        } else {
            urlParam = data.get("url");
        }

        if (!data.containsKey("destName") || (data.get("destName") == null) || data.get("destName").length() < 1) {
            return false;
        } else {
            destNameParam = data.get("destName");
        }
        // bucket and method are optional and get a default written back into data, so child tasks
        // built from a copy of data inherit the resolved value.
        if (!data.containsKey("bucket") || (data.get("bucket") == null) || data.get("bucket").length() < 1) {
            data.put("bucket","transceivertool");
        }

        if (!data.containsKey("method") || (data.get("method") == null) || data.get("method").length() < 1) {
            data.put("method","tdm-binary");
        }
        methodParam = data.get("method");

        try {
            // A missing value makes parseInt throw, so absent, non-numeric and out-of-range values
            // all end up as 10; for example "0" or "25" become 10, while "3" stays 3.
            int max = Integer.parseInt(data.get("maxFileNum"));
            if (max<1 || max>10) {
                data.put("maxFileNum",String.valueOf(10));
                maxFileNumParam = 10;
            } else {
                maxFileNumParam = max;
            }
        }catch (Exception e) {
            data.put("maxFileNum",String.valueOf(10));
            maxFileNumParam = 10;
        }

        try {
            // Same clamping for the size limit: anything outside 1 to 104857600, or unparsable,
            // becomes 104857600; this limit is later compared against the summed source size.
            int maxSize = Integer.parseInt(data.get("maxFileSize"));
            if (maxSize<1 || maxSize>104857600) {
                data.put("maxFileSize",String.valueOf(104857600));
                maxFileSizeParam = 104857600L;
            } else {
                maxFileSizeParam =  maxSize;
            }
        }catch (Exception e) {
            data.put("maxFileSize",String.valueOf(104857600));
            maxFileSizeParam = 104857600L;
        }
        // An empty string is stored only when the key is absent or null; an existing empty value
        // is kept as is.
        if (!data.containsKey("sensitiveInfo") || (data.get("sensitiveInfo") == null)) {
            //未设置默认无隐私信息
            data.put("sensitiveInfo","");
        }

        return true;
    }
    //执行
    @Override
    public void executeTask() {
        //任务执行计时开始
        long start = System.currentTimeMillis();
        // start is captured before the try so the finally block can always report the total time,
        // including on early returns.
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), start));
        try {

            // Runs before any file access, so a path rejected by checkFileGDPR never reaches
            // listing, zipping or upload.
            if (!checkFileGDPR(logPathParam)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkFileGDPR fail", taskID));
                //文件名非法直接上报失败结果（覆盖外部的成功结果）
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }

            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));

            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            //本地上传功能开关
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            //相对路径基于外部文件目录
            String srcPath = logPathParam.startsWith("/") ? logPathParam
                    : FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPathParam;
            ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(srcPath);

            if (fileList.size() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Get src filelist is empty", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }

            //顺序文件分开上传
            if (fileList.size() > 1) {
                // authCodes is split on ";;", and element 0 is never used: file i takes element
                // i+1. For example "x;;a;;b;;c" gives 4 elements, so 3 usable codes.
                String[] autharray = authCodesParam.split(";;");
                // Compares the usable code count with maxFileNumParam, not with the file count:
                // with the default of 10, eleven segments are needed even if only two files
                // matched.
                if ((autharray.length - 1) < maxFileNumParam) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: maxFileNum=%d,authcode.size=%d", taskID, maxFileNumParam, autharray.length));
                    //文件签名个数少于最大上传文件个数
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }

                //拼写单文件上传Task
                for (int index = 0; index < fileList.size() && index < maxFileNumParam; index++) {
                    String newAuthcode = autharray[index + 1];
                    String newDestName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, index + 1);
                    String newLogPath = fileList.get(index).fileHandle.getPath();

                    Map<String, String> mapFileItem = new HashMap<>(data);
                    mapFileItem.put("authCode", newAuthcode);
                    mapFileItem.put("destName", newDestName);
                    mapFileItem.put("logPath", newLogPath);

                    TransceiverManager.getInstance().addTaskList(1, new TransferFileTask(name, taskID, "log", mapFileItem, taskScene));
                    LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d add task: logPath=%s,destName=%s", taskID, newLogPath, newDestName));
                }


                // The parent reports DONE once the children are queued; it uploads nothing itself,
                // and the children report their own outcomes.
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
                return;
            }

            //一个zip包里面接受一个或者多个文件
            long srcFileSize = getFileSize(fileList, maxFileNumParam);
            result.put("filesize", String.valueOf(srcFileSize));
            if (srcFileSize > maxFileSizeParam || srcFileSize < 1) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Src fileSize is not ok: %d", taskID, srcFileSize));
                //文件大小不符合要求
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            //zip文件格式
            String exDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            if (exDir == null || exDir.length() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: can not get exFileDir", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            String zipDir;
            // Normalises the separator so the zip directory is always <exDir>/ENQSDK/zipfiles/
            // whether or not exDir ends in "/".
            if (!exDir.endsWith("/")) {
                zipDir = String.format("%s/ENQSDK/zipfiles/", exDir);
            } else {
                zipDir = String.format("%sENQSDK/zipfiles/", exDir);
            }
            File fd = new File(zipDir);
            if (!fd.exists()) {
                LogUtil.v(tag, String.valueOf(fd.mkdirs()));
            }

            String zipPathName = String.format("%s%s", zipDir, destNameParam);
            // Comparing canonical paths keeps destName from leaving the zip directory; for example
            // a destName of "../x" resolves outside it and fails the task with a parameter error.
            if (!new File(zipPathName).getCanonicalPath().startsWith(fd.getCanonicalPath() + File.separator)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: destName outside zip dir", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // compressFile returns SUCCESS or an IO-related code; the task still checks that the
            // archive exists and maps any failure to ERROR_SYSTEM_COMPRESS.
            errorCode = compressFile(fileList, zipPathName, maxFileNumParam);
            // taskComplete marks the end of compression, and upload_time is measured from it.
            long taskComplete = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(taskComplete));
            if (ErrorCode.SUCCESS.getKey() != errorCode || !FileUtil.checkFileExsits(zipPathName)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Compress zip file %s", taskID, zipPathName));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }
            long size = FileUtil.getFileSize(zipPathName);
            // The compressed archive has its own limit of 20971520 bytes, separate from
            // maxFileSizeParam, and an empty archive is rejected too.
            if (size > 20971520L || size < 1) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: compressed filesize is not ok: %d", taskID, size));
                //文件大小不符合要求
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }
            //方式1cos
            errorCode = ReportBase.getInstance().upload2Cos(zipPathName, destNameParam, urlParam, authCodeParam, methodParam);
            long uploadComplete = System.currentTimeMillis();
            result.put("upload_time", String.valueOf(uploadComplete - taskComplete));

            // A null HTTP response maps to REDO rather than FAILED; every other non-success code
            // is FAILED, keeping the error code that upload2Cos returned.
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.REDO.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:response is null(timeout) ", taskID));
            } else {
                status = TaskStatus.FAILED.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", taskID));

            }
        } catch (Exception e) {
            // Any unexpected exception, including from getCanonicalPath, ends as FAILED with an
            // unknown-failure code.
            status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            // Runs after every return path, so event_code always holds the last errorCode
            // assigned, even after an early return.
            result.put("event_code", String.valueOf(errorCode));
            long end = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(end - start));
        }

    }

    //文件路径合规检查
    private boolean checkFileGDPR(String logPath) {
        // Fails closed when the external directory or package name cannot be read.
        String privatePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String pkgName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if ((privatePath == null) || (privatePath.length() == 0) || (pkgName == null) || (pkgName.length() == 0)) {
            return false;
        }
        // 禁止..目录穿越到其他目录
        if (logPath.contains("..")) {
            return false;
        }
        // 对于绝对路径且不包含自己包名的目录,禁止读取
        if (logPath.startsWith("/")) {
            // An absolute path is allowed only if its directory part contains "/<package>/". For
            // an existing path, "/" is appended to the whole path; otherwise the path is cut after
            // its last "/". For example "/x/com.app/files/a.log" with package com.app passes, and
            // "/sdcard/a.log" fails.
            String path = logPath.endsWith("/") ? logPath.substring(0, logPath.length() - 1) : logPath;
            String dirPath = new File(path).exists() ? path + "/" : path.substring(0, path.lastIndexOf('/') + 1);
            return dirPath.contains("/" + pkgName + "/");
        } else {
            // Relative paths are accepted here because executeTask resolves them under the
            // external files directory.
            return true;
        }
    }

    //zip压缩
    private int compressFile(ArrayList<UploadFileInfo> fileList, String zipPath, int fileNum) {
        int resultErrCode = ErrorCode.SUCCESS.getKey();
        File file = new File(zipPath);
        //注意这里是read与write的流
        ZipOutputStream zipOutput = null;
        FileInputStream fileInput = null;
        try {
            //每次新建写入zip
            zipOutput = new ZipOutputStream(new FileOutputStream(file));
            int idx = 0;
            for (UploadFileInfo src : fileList) {
                //开始读取每个单文件
                fileInput = new FileInputStream(src.fileHandle);
                // Each entry is named by the file's base name only, without its directory.
                ZipEntry ze = new ZipEntry(src.fileHandle.getName());
                zipOutput.putNextEntry(ze);
                int tempByte = -1;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks and writes only the tempByte bytes actually read, so
                // the last partial chunk is not padded.
                while ((tempByte = fileInput.read(buffer)) != -1) {
                    zipOutput.write(buffer, 0, tempByte);
                }
                fileInput.close();
                //zip包放入指定个数文件
                idx++;
                // Stops after fileNum entries; the list is newest first, so the newest files are
                // kept.
                if (idx >= fileNum) {
                    break;
                }
            }
            zipOutput.close();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing or
            // unreadable source gets the more specific no-file code.
            resultErrCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            resultErrCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                if (null != zipOutput) {
                    zipOutput.close();
                }
                if (null != fileInput) {
                    fileInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultErrCode;
    }

    /**
     * Returns files newest first, or an empty list when nothing resolves; the callers treat an
     * empty list as failure.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String path) {
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();
        // A trailing "/" is stripped so directory paths and the split below behave the same with
        // or without it.
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (FileUtil.checkFileExsits(path)) {
            //1)路径为单文件或者单文件夹
            File file = new File(path);
            // An existing path is taken literally: a single file, or the plain files directly
            // inside a directory; subdirectories are skipped, not walked.
            if (file.isFile()) {
                fileList.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return fileList;
                }
                for (File fd : files) {
                    if (fd.isFile()) {
                        fileList.add(new UploadFileInfo(fd));
                    }
                }
            }

        } else {
            //2)路径为带正则表达式的多文件路径
            //再次拼写path，获取当前文件夹下的文件，同时使用正则表达式过滤文件名
            String[] arraySeq = path.split("/");
            // A leading "/" yields an empty first element, so "/a/b" splits into 3 parts and
            // passes, while "/a" gives 2 and returns empty.
            if (arraySeq.length < 3) {
                return fileList;
            }
            String strRegEx = arraySeq[arraySeq.length - 1];
            Pattern mPattern;
            try {
                // An invalid regex produces an empty list rather than an exception, which
                // executeTask reports as an empty file list.
                mPattern = Pattern.compile(strRegEx);
            } catch (Exception e) {
                e.printStackTrace();
                return fileList;
            }
            StringBuilder folder = new StringBuilder();
            for (int stp = 0; stp < (arraySeq.length - 1); stp++) {
                // Skipping empty segments always rebuilds the folder as an absolute path and
                // collapses duplicate slashes.
                if (arraySeq[stp].length() > 0) {
                    folder.append("/").append(arraySeq[stp]);
                }
            }
            File file = new File(folder.toString());
            // If the folder part is itself a file, it is added without applying the pattern.
            if (file.isFile()) {
                fileList.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return fileList;
                }
                for (File fd : files) {
                    // matches() requires the whole file name to fit the pattern, not just a
                    // substring.
                    if (fd.isFile() && mPattern.matcher(fd.getName()).matches()) {
                        fileList.add(new UploadFileInfo(fd));
                    }
                }

            }
            // UploadFileInfo's natural order is reversed; this branch returns here, so it repeats
            // the sort used by the existing-path branch.
            Collections.sort(fileList);
            Collections.reverse(fileList);
            return fileList;

        }
        //上传文件列表默认按照时间倒叙排列
        Collections.sort(fileList);
        Collections.reverse(fileList);
        return fileList;
    }

    /**
     * Sums the fileSize of the first maxFileNum entries; an out-of-range maxFileNum returns 0,
     * which executeTask then rejects as a size error.
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList, int maxFileNum) {
        int count = 0;
        long fileSize = 0;
        if (maxFileNum < 1 || maxFileNum > 10) {
            return fileSize;
        }
        for (UploadFileInfo src : fileList) {
            if (count < maxFileNum) {
                fileSize = fileSize + src.fileSize;
                count++;
            } else {
                break;
            }
        }

        return fileSize;

    }
}
