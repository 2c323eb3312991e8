/*
 * Uploads a file from this app's own storage as a local task, first checking that the given
 * filename lies under a directory named after the app's package. executeLocalTask validates
 * synchronously, then hands an AsyncTask to a cached thread pool. The task sends the file's size
 * and MD5 to the configured host's enq/getfiletoken endpoint, and TaskConfig parses the reply into
 * an upload host and access code. The file is then zipped into external storage, PUT to that host
 * and the zip deleted. On every exit path the worker reports one result code through the callback
 * and ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {

    @Override
    public int checkParam(HashMap<String, String> param)
    {

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if ((param.get("filename") == null)
                || (param.get("filename").length() < 2))
        {
            LogUtil.e(ConfigConsts.LOG_TAG, "no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if (!isInPackageDir(param.get("filename"), TransceiverManager.getInstance().getAppContext().getPackageName())) {
            LogUtil.e(ConfigConsts.LOG_TAG, "can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }

        return ErrorCode.SUCCESS.getKey();

    }

    /**
     * Canonicalizes the path, which resolves ".." and symlinks, then walks from the file itself up
     * through each parent, matching each single name against packageName. For example,
     * "/data/data/com.x/files/a.log" with package "com.x" matches on the third step up. The loop
     * ends when getParentFile returns null past the root. An IOException from canonicalization
     * yields false.
     */
    private static boolean isInPackageDir(String path, String packageName) {
        try {
            File file = new File(path).getCanonicalFile();
            while (file != null) {
                if (packageName.equals(file.getName())) {
                    return true;
                }
                file = file.getParentFile();
            }
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return false;
    }

    @Override
    public int executeLocalTask(LocalTaskParam localTaskData, String uuid, VmpCallback callback) {

        int checkRet = checkParam(localTaskData.param);
        if (checkRet != ErrorCode.SUCCESS.getKey())
        {
            return checkRet;
        }

        AsyncTask myTask = new AsyncTask(String.format("https://%s/%s",
                TransceiverManager.getInstance().getBaseConfig().getHost(),
                "enq/getfiletoken"), localTaskData, uuid, callback);

        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(myTask);

        return ErrorCode.SUCCESS.getKey();
    }


    private static class AsyncTask implements Runnable {
        private String urlPath;
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;

        /**
         * Starts as SUCCESS, and each failing branch in run overwrites it before returning, so the
         * finally block reports whichever value was set last.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        /**
         * Set by parseResp and read later in run for the file PUT, so parseResp must succeed
         * before the upload step.
         */
        private String cosAccessCode;
        private String cosUrl;
        AsyncTask(String path, LocalTaskParam rawData, String uuid, VmpCallback callback) {
            urlPath = path;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        /**
         * 解析远端返回消息
         * @param resp:远端返回的http请求结果
         * @return 是否解析成功
         */
        private boolean parseResp(String resp) {

            // Returns false when the body is not JSON, when the server code is non-zero, or when
            // authCodes or cosHost is missing or shorter than two characters. Any of these makes
            // run report ERROR_HTTP_RESP_INVALID.
            if (resp == null) {
                return false;
            }

            try {
                TaskConfig config = new TaskConfig();
                if (!config.parseJson(new JSONObject(resp))) {
                    return false;
                }

                if (config.code != 0) {
                    return false;
                }

                cosAccessCode = config.data.get("authCodes");
                cosUrl = config.data.get("cosHost");


                if (cosAccessCode == null
                        || cosAccessCode.length() < 2
                        || cosUrl == null
                        || cosUrl.length() < 2) {
                    return false;
                }

                cosUrl = String.format("https://%s", cosUrl);
            } catch (JSONException exception) {
                exception.printStackTrace();
                return false;
            }
            return true;

        }

        /**
         * 任务工作线程
         */
        @Override
        public void run() {
            String errMsg = "";
            JSONObject json = new JSONObject();
            JSONObject resp = new JSONObject();
            JSONObject data = new JSONObject();
            long startTime = System.currentTimeMillis();
            String srcPath = rawData.param.get("filename");
            try {

                if (!FileUtil.checkFileExsits(srcPath)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    errMsg = "src file is not existed";
                    // Early returns like this one still pass through the finally block, which
                    // sends the result.
                    return;
                }

                // Copies the task parameters so that adding filesize and md5 does not change
                // rawData.param, which the finally block serializes back as "param".
                HashMap<String, String> reqData = new HashMap<>(rawData.param);
                reqData.put("filesize", (String.valueOf(FileUtil.getFileSize(srcPath))));
                reqData.put("md5", CosSigUtil.getFileMD5(srcPath));
                TransceiverManager.getInstance().refreshNetworkInfo();

                String sendContent = new CustomPipeReq(reqData).generatePostParam();

                if (sendContent == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    errMsg = "generate requestData failed";
                    return;
                }
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data:%s", sendContent));
                HttpUtil httpUtil = new HttpUtil();
                // The token request uses a shorter connect timeout than the upload request below,
                // which uses 3000 for both.
                httpUtil.setmConnectTimeout(1000);
                httpUtil.setmReadTimeout(3000);
                String retVal = httpUtil.post(urlPath, sendContent);

                if (retVal == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errMsg = "no response from remote svr";
                    return;
                }

                // 返回内容含上传凭证，不写入日志
                LogUtil.i(ConfigConsts.LOG_TAG, "remote server response received");

                if (!parseResp(retVal)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server invalid response");
                    resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    errMsg = "invalid response";
                    return;
                }

                String destPath = String.format("%s/%s",
                        FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                        "ENQSDK/upload");

                if (!FileUtil.createDirs(destPath)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "create dir failed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    errMsg = "create dir failed";
                    return;
                }

                // The zip name includes the task uuid, so tasks with different uuids write
                // separate files. If the file already exists, the task fails with ERROR_SYSTEM_IO
                // instead of overwriting it.
                String destFilePath = String.format("%s/uploadFile_%s.zip", destPath, uuid);
                if (FileUtil.checkFileExsits(destFilePath)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    errMsg = "create dir failed";
                    return;
                }

                if (!FileUtil.compress(srcPath, destFilePath)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    errMsg = "create dir failed";
                    return;
                }

                HttpUtil httpUtil1 = new HttpUtil();
                httpUtil1.setmReadTimeout(3000);
                httpUtil1.setmConnectTimeout(3000);
                int ret = httpUtil1.putFile(cosUrl, cosAccessCode, destFilePath);
                // The zip is deleted right after the PUT, whatever its result, so no temporary
                // archive is left behind on success or on an HTTP error.
                FileUtil.deleteFile(destFilePath);

                // A return of 0 from putFile is treated as no response, and 200 as success. Any
                // other status, not only 401 or 403, is reported as a COS auth failure.
                if (ret == 0) {
                    errMsg = "cosServer resp is null";
                    LogUtil.d(ConfigConsts.LOG_TAG, "cosServer resp is null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                }
                else if (ret == 200) {

                    LogUtil.d(ConfigConsts.LOG_TAG, "uplod file to cos, ok");
                } else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "cosServer response: auth fail");
                    resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    errMsg = "cosServer response: auth fail";
                }

            } catch (Exception e) {
                // Catches anything thrown by the file, hash or HTTP helpers, and reports the
                // exception text as msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    //返回结果
                    data.put("result", String.valueOf(resCode));
                    resp.put("code", resCode);
                    resp.put("msg", errMsg);
                    resp.put("param", LocalTaskParam.generateJsonStr(rawData));
                    resp.put("data", data);
                    resp.put("cmd", rawData.cmd);
                    // The callback receives {"localTaskApi": {code, msg, param, data, cmd}}. A
                    // null callback only skips this notification; the report below is still sent.
                    json.put("localTaskApi", resp);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(json.toString());
                    }

                    //上报指令执行结果
                    HashMap<String, String> map = new HashMap<>();
                    // The measured time covers the whole worker run, including hashing, both HTTP
                    // calls and compression, up to the moment the report is built.
                    long executeTime = System.currentTimeMillis() - startTime;
                    map.put("type", rawData.type);
                    map.put("cmd", rawData.cmd);
                    map.put("name", rawData.name);
                    map.put("param", LocalTaskParam.generateJsonStr(rawData));
                    map.put("taskUuid", uuid);
                    // invokeCode is always empty here, and the outcome goes in executeCode.
                    map.put("invokeCode", "");
                    map.put("executeCode", String.valueOf(resCode));
                    map.put("executeTime", String.valueOf(executeTime));
                    map.put("executeResult", data.toString());
                    ReportBase.report("localTaskApi", map);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    static class TaskConfig {
        /**
         * The -1 default is non-zero, so parseResp also rejects a config whose parse did not set
         * code.
         */
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * Needs an int "code", a string "errmsg" and an object "data". If any of them is absent, a
         * JSONException is thrown and the method returns false.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");

                JSONObject dataJson = jsonObj.getJSONObject("data");

                Iterator<String> dataIt = dataJson.keys();
                while(dataIt.hasNext()) {
                    String key = dataIt.next();
                    // Keys with JSON null values are left out, so data.get returns null for them,
                    // and parseResp then rejects the response.
                    if (!dataJson.isNull(key))
                        data.put(key, dataJson.getString(key));
                }

                return true;
            } catch (JSONException exception) {
                LogUtil.e(ConfigConsts.LOG_TAG, exception.toString());
                return false;
            }
        }
    }
}
