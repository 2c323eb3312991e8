/*
 * Holds process-wide attachment upload state in a lazily created singleton: cloud-control size
 * limits, block size and network type, the upload token, the cache directory and the custom
 * attachment paths. initCrashAttachmentManager sets cachedDir, which createCsFilePath,
 * loadAttachUpRecords and loadFailedRecords all build on. Persistent data lives in DbManager prefs
 * under module 1004, separated by key prefix into single-upload uids, pending upload records and
 * CrashAttachUpTime entries. The load methods read these back, filter and order them, and remove a
 * few stale entries or cache files per call. zipCsFile compresses a bean's files and records the
 * zip size on the bean's up-time and up-record.
 */
package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Crash Attachment管理
 */
public class CrashAttachmentManager {

    /**
     * saveSingleCrashLogUploadRecord and loadSingleAttachUpRecords write this same text as a
     * literal, so all three places must stay equal.
     */
    public final static String KEY_PREFIX = "attach_single_up_record_";

    /**
     * Module id for every pref this class and CrashAttachUpTime store. Loads fetch all keys of
     * this module and separate them by prefix.
     */
    public final static int MODULE_ID = 1004;

    // get cos signature informatino expires
    public static final int COS_SIGNATURE_EXPIRES = 900; // [s]

    // 作为上传文件的Put方式
    public static final String UPLOAD_METHOD = "PUT";

    // 默认的文件获取方式
    public static final String CUSTOMER_ALGORITHM = "AES256";

    public static final String HTTP = "https";

    public static final String X_COS_STORAGE_CLASS = "STANDARD_IA";

    private boolean cloudControl = false;
    /**
     * Both defaults are 20 MB in bytes (20 << 20 = 20971520), the same units
     * setCloudControlZipAttachSize produces.
     */
    private int cloudControlZipAttachSize = 20971520;
    private int cloudControlAttachSize = 20971520;
    private int cloudControlNetworkType = 0;

    // 默认1M
    private int cloudControlBlockSize = 1048576;

    private boolean isUploaded = false;
    /**
     * Empty until initCrashAttachmentManager or setCachedDir runs. While it is empty,
     * createCsFilePath builds a path starting at "/cs_" and loadFailedRecords returns null.
     */
    private String cachedDir = "";

    // 应用自定义上传附件
    private String attachmentPath = "";
    // java oom自定义上传的附件
    private String oomAttachmentPath = "";

    // 上传文件的信息（一个Bucket对应一个TokenBean）
    private CosTokenBean tokenBean = null;

    // crash attachment manager
    private static CrashAttachmentManager sCrashAttachment;

    /**
     * Creates the instance lazily without a cachedDir. Both static methods lock on the class, so
     * only one instance is ever created.
     */
    public synchronized static CrashAttachmentManager getInstance() {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }
        return sCrashAttachment;
    }

    /**
     * 根据manager初始化sCrashAttachment
     *
     */
    public synchronized static void initCrashAttachmentManager(ComInfoManager comInfoManager) {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }

        // Each call derives cachedDir again from the root base dir and overwrites any value set
        // through setCachedDir.
        sCrashAttachment.cachedDir = comInfoManager.getRootBaseDir() + "/attachCached";

    }

    /**
     * 保存附件上报记录
     */
    public synchronized void saveSingleCrashLogUploadRecord(String expUid) {

        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        // The uid is also stored as the value, so loading reads the uid from the bytes and not
        // from the key.
        String key = "attach_single_up_record_" + expUid;
        if (dbManager.savePref(MODULE_ID, key, expUid.getBytes(), null, true)) {
            ELog.debug("[attach][single] save attach up record success, key=[%s]", key);
        } else {
            ELog.warn("[attach][single] save attach up record  failed, key=[%s]", key);
        }
    }

    /**
     * 读取附件上报记录
     */
    public synchronized Set<String> loadSingleAttachUpRecords() {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            // Returns null, not an empty set, when DbManager is unavailable; callers must handle
            // both.
            return null;
        }
        Set<String> list = new HashSet<String>();
        // loadPrefs returns every key of the module, so the prefix test is what picks out single
        // records.
        Map<String, byte[]> datas = dbManager.loadPrefs(MODULE_ID, null, true);
        if (datas != null) {
            for (String key : datas.keySet()) {
                if (key.startsWith("attach_single_up_record_")) {
                    byte[] data = datas.get(key);
                    if (data != null) {
                        // Decodes with the platform default charset, the same one getBytes() used
                        // when saving.
                        String expUid = new String(data);
                        ELog.debug(
                                "[attach][single] loaded attach up record, key=[%s] expUid=[%s]",
                                key, expUid);
                        list.add(expUid);
                    }
                }
            }
        }
        ELog.debug("[attach][single] load up records [%d]", list.size());

        // 数据库数据过多时提前删除部分数据
        if (list.size() > 20) {
            // Prunes when there are more than 20 single up records; the module's other keys
            // (up times, up records, strategy prefs) stay. Because the loop breaks only once
            // count is below 0, it removes 6 keys, in map iteration order, not by age. The set
            // returned still holds uids whose records were just deleted.
            int count = 5;
            for (String key : datas.keySet()) {
                if (!key.startsWith(KEY_PREFIX)) {
                    continue;
                }
                dbManager.removePrefs(MODULE_ID, key, null, false);
                ELog.debug("[attach][single] delete old record [%s]", key);

                count--;
                if (count < 0) {
                    break;
                }
            }
        }

        return list;
    }

    /**
     * 读取云控信息
     */
    public synchronized boolean isCloudControl() {
        return cloudControl;
    }

    /**
     * 设置云控信息
     */
    public synchronized void setCloudControl(boolean isCloudControl) {
        this.cloudControl = isCloudControl;
    }

    /**
     * 读取压缩文件最大值
     */
    public synchronized int getCloudControlZipAttachSize() {
        return cloudControlZipAttachSize;
    }

    /**
     * 设置压缩文件最大值、附件最大值
     */
    public synchronized void setCloudControlZipAttachSize(int zipAttachSize, int attachSize) {
        // Inputs are in megabytes; two shifts by 10 multiply by 1048576, so 20 becomes 20971520.
        // Inputs of 2048 or more exceed the int range and wrap.
        cloudControlZipAttachSize = zipAttachSize << 10 << 10; // [M]
        cloudControlAttachSize = attachSize << 10 << 10; // [M]
    }

    /**
     * 读取附上报件限制
     */
    public int getCloudControlAttachSize() {
        return cloudControlAttachSize;
    }

    /**
     * 读取附件分块大小
     */
    public synchronized int getCloudControlBlockSize() {
        return cloudControlBlockSize;
    }

    /**
     * 设置附件分块大小
     */
    public synchronized void setCloudControlBlockSize(int blockSize) {
        // Uses the same megabyte-to-byte shift; the default 1048576 is 1 MB.
        this.cloudControlBlockSize = blockSize << 10 << 10;
    }

    /**
     * 读取上报的网络限制
     */
    public synchronized int getCloudControlNetworkType() {
        return cloudControlNetworkType;
    }

    /**
     * 设置上报的网络限制
     */
    public synchronized void setCloudControlNetworkType(int networkType) {
        this.cloudControlNetworkType = networkType;
    }

    /**
     * 读取上报Token信息
     */
    public synchronized CosTokenBean getTokenBean() {
        return tokenBean;
    }

    /**
     * 设置上报Token信息
     */
    public synchronized void setTokenBean(CosTokenBean tokenBean) {
        this.tokenBean = tokenBean;
    }

    /**
     * 读取上情况
     */
    public synchronized boolean isUploaded() {
        return isUploaded;
    }

    /**
     * 设置上报情况
     */
    public synchronized void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    /**
     * 读取缓存文件路径
     */
    public synchronized String getCachedDir() {
        return cachedDir;
    }

    /**
     * 设置缓存文件路径
     */
    public synchronized void setCachedDir(String cachedDir) {
        this.cachedDir = cachedDir;
    }

    /**
     * 创建Cs文件路径
     */
    public synchronized String createCsFilePath(String uuid, String orgPath) {
        // Dashes are stripped before the uid is passed through Utils.subString with 32.
        uuid = uuid.replace("-", "");
        uuid = Utils.subString(uuid, 32);
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        // The app version is hashed, and only the first 8 characters of the hash, lowercased, go
        // into the name.
        String appVersion = AttachmentUtil.toMd5String(comInfoManager.appVersion);
        appVersion = appVersion.substring(0, 8).toLowerCase(Locale.ROOT);
        String extension = "";
        int index = orgPath.lastIndexOf(".");
        // An extension is taken only from a dot that comes after the last slash and is not at
        // position 0. "/sdcard/log.txt" gives "txt"; "/data/a.b/log" gives none. The "." below is
        // appended in every case, so a name without an extension ends in a dot.
        if (index > 0 && index > orgPath.lastIndexOf("/")) {
            extension = orgPath.substring(index + 1);
            ELog.debug("[attach] attachment file extension:[%s]", extension);
        }
        // The timestamp is in seconds, not milliseconds. The result has the form cachedDir +
        // "/cs_" + seconds + "_" + uuid + "_" + appId + "_" + 8 hash characters + "." + extension,
        // which is the form loadFailedRecords sorts.
        long timestamp = System.currentTimeMillis() / 1000;
        String filePath = getCachedDir() + "/cs_" + timestamp + "_" + uuid + "_"
                + comInfoManager.getAppId() + "_" + appVersion + "." + extension;

        return filePath;
    }

    /**
     * 读取自定义附件路径
     */
    public synchronized String getAttachmentPath() {
        return attachmentPath;
    }

    /**
     * 设置自定义附件路径
     */
    public synchronized void setAttachmentPath(String attachmentPath) {
        // Only logs when a non-empty path is being replaced; the new value is stored in every
        // case, including empty.
        if (!Utils.isEmpty(this.attachmentPath)) {
            ELog.debug("[attach] attachmentPath has been overwrite with:" + attachmentPath);
        }
        this.attachmentPath = attachmentPath;
    }

    /**
     * 读取java oom自定义附件路径
     */
    public synchronized String getOomAttachmentPath() {
        return oomAttachmentPath;
    }

    /**
     * 设置java oom自定义附件路径
     */
    public synchronized void setOomAttachmentPath(String oomAttachmentPath) {
        if (!Utils.isEmpty(this.oomAttachmentPath)) {
            ELog.debug("[attach] oomAttachmentPath has been overwrite with:" + oomAttachmentPath);
        }
        this.oomAttachmentPath = oomAttachmentPath;
    }

    /**
     * 读取上次暂存记录
     */
    public synchronized List<CrashAttachUpRecord> loadAttachUpRecords(int limit) {
        // Returns null when DbManager is missing or anything throws; otherwise it returns a list
        // of at most limit records, which may be empty.
        try {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager == null) {
                return null;
            }
            List<CrashAttachUpRecord> records = new ArrayList<CrashAttachUpRecord>();
            Set<String> fileDirs = new HashSet<String>();
            Map<String, byte[]> datas = dbManager.loadPrefs(MODULE_ID, null, true);
            if (datas != null) {
                for (String key : datas.keySet()) {
                    // Pending upload records use their own prefix, distinct from KEY_PREFIX and
                    // CrashAttachUpTime.KEY_PREFIX.
                    if (key.startsWith("attach_up_record_")) {
                        byte[] data = datas.get(key);
                        if (data != null) {
                            CrashAttachUpRecord record = Utils.unmarshall(data,
                                    CrashAttachUpRecord.CREATOR);
                            if (record != null) {
                                ELog.debug("[attach] loaded attach up record, key=[%s]", key);
                                record.print();

                                records.add(record);
                                // Every path a loaded record references is collected so the sweep
                                // below spares those files. A cache file counts as referenced only
                                // if its absolute path equals a stored path string exactly.
                                fileDirs.addAll(Arrays.asList(record.csFilePaths));
                                fileDirs.add(record.csZipFilePath);
                            }
                        }
                    }
                }
            }
            ELog.debug("[attach] load up records [%d]", records.size());

            // 删除没有记录引用的缓存文件
            File[] files = Utils.listDir(cachedDir);
            if (files != null) {
                // 本次最多删除多少文件
                int maxMissTimes = 5;
                for (File file : files) {
                    if (file == null) {
                        continue;
                    }
                    if (!fileDirs.contains(file.getAbsolutePath())) {

                        // At most 5 unreferenced files are tried per call, counted whether the
                        // delete succeeds or not. After that the loop stops, and referenced files
                        // are never counted.
                        if (maxMissTimes > 0) {
                            if (file.delete()) {
                                ELog.debug("[attach] success delete dirty file [%s]",
                                        file.getAbsolutePath());

                            } else {
                                ELog.debug("[attach] failed delete dirty file [%s]",
                                        file.getAbsolutePath());
                            }
                            maxMissTimes--;
                        } else {
                            break;
                        }
                    }
                }
            }

            if (records.isEmpty()) {
                return records;
            }

            // 附件按从晚到早排序
            Collections.sort(records, new Comparator<CrashAttachUpRecord>() {
                @Override
                public int compare(CrashAttachUpRecord a, CrashAttachUpRecord b) {
                    // Compares by the sign of the long difference instead of casting it to int, so
                    // large gaps cannot overflow into the wrong sign. Taking b minus a puts the
                    // newest timestamp first.
                    long value = b.timestamp - a.timestamp;
                    return value > 0 ? 1 : (value < 0 ? -1 : 0);
                }
            });

            List<CrashAttachUpRecord> results = new ArrayList<CrashAttachUpRecord>();
            List<CrashAttachUpRecord> errorRecord = new ArrayList<CrashAttachUpRecord>();
            for (int i = 0; i < records.size(); i++) {
                CrashAttachUpRecord record = records.get(i);
                // A record is kept while it has fewer than 5 retries, is no older than 7 days
                // (604800000 ms = 7 × 24 × 3600 × 1000), and fits both cloud size limits as they
                // are read now. Only kept records within the limit spend a retry, are saved and
                // are returned.
                if ((record.retryTimes < 5) // 按条数删除
                        && (System.currentTimeMillis()
                                - record.timestamp <= 604800000L)
                                && (record.attachSize <= getCloudControlAttachSize()
                                        && record.zipAttachSize <= getCloudControlZipAttachSize())) {
                    // Records that qualify but fall beyond limit are neither returned nor removed.
                    // They stay stored without spending a retry.
                    if (results.size() < limit) {
                        record.retryTimes++;
                        record.save();
                        results.add(record);
                    }
                } else {
                    errorRecord.add(record);
                }
            }

            // Records are ordered newest first, so walking errorRecord from the end removes the
            // oldest rejected records first, five per call at most. Any rest wait for later calls.
            int count = 5;
            for (int i = errorRecord.size() - 1; i >= 0; i--) {
                if (count > 0) {
                    errorRecord.get(i).remove();
                } else {
                    break;
                }
                count--;
            }

            return results;
        } catch (Throwable e) {
            ELog.error(e);
        }
        return null;

    }

    /**
     * Each up-time entry is deleted once it has been read, even if it fails to unmarshall or to
     * convert, so it is reported at most once and a bad entry doesn't hold up the others.
     */
    public synchronized List<SightPkg.AttachUpTime> loadAttachUpTimes() {
        // The list is created before the try, so an exception returns whatever was collected so
        // far and never null.
        List<SightPkg.AttachUpTime> list = new ArrayList<SightPkg.AttachUpTime>();
        try {
            DbManager dbManager = DbManager.getInstance();
            // A missing DbManager ends up as an exception caught by the outer handler, which
            // yields an empty list.
            Map<String, byte[]> datas = dbManager.loadPrefs(MODULE_ID, null, true);
            if (datas != null) {
                for (String key : datas.keySet()) {
                    if (key.startsWith(CrashAttachUpTime.KEY_PREFIX)) {
                        byte[] data = datas.get(key);
                        try {
                            CrashAttachUpTime upTime = data == null ? null : Utils.unmarshall(data,
                                    CrashAttachUpTime.CREATOR);
                            if (upTime != null) {
                                list.add(upTime.toPb());
                                ELog.debug("[attach] loaded up time, key=[%s]", key);
                                upTime.print();
                            }
                        } catch (Throwable t) {
                            ELog.error(t);
                        }
                        // This sits outside the inner try, so the key is removed whether
                        // unmarshalling and toPb succeeded or threw.
                        dbManager.removePrefs(MODULE_ID, key, null, true);
                    }
                }
            }
        } catch (Throwable t) {
            ELog.error(t);
        }
        return list;
    }

    /**
     * 读取缓存目录中的文件名，按名称倒序返回最多limit个，并删除部分多余的旧文件
     */
    public synchronized String[] loadFailedRecords(int limit) {
        String dir = this.cachedDir;
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        try {
            File cachedPath = new File(this.cachedDir);
            // A cachedDir that is missing, unreadable or not a directory yields null, and so does
            // an empty directory.
            if (cachedPath.canRead() && cachedPath.isDirectory()) {
                List<String> names = new ArrayList<String>();
                File[] files = cachedPath.listFiles();
                if (files != null) {
                    for (File file : files) {
                        names.add(file.getName());
                    }
                }
                if (names.size() > 0) {
                    // Sorts names in reverse string order. For names from createCsFilePath whose
                    // seconds have the same number of digits, later files come first.
                    Collections.sort(names, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return b.compareTo(a);
                        }
                    });
                    // Example: with 10 names and limit 3, the first 3 names are returned. Indices
                    // 9 down to 5 are then deleted, five at most, and indices 3 and 4 stay on
                    // disk. A negative limit makes the array size negative; the exception is
                    // caught and null is returned.
                    int count = Math.min(names.size(), limit);
                    String[] results = new String[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = names.get(i);
                    }
                    // 本次最多删除5个旧文件
                    int maxDelete = 5;
                    // maxDelete counts attempts, not successful deletes, and the loop never
                    // touches the names being returned.
                    for (int i = names.size() - 1; i >= count && maxDelete > 0; i--, maxDelete--) {
                        String path = this.cachedDir + "/" + names.get(i);
                        if (new File(path).delete()) {
                            ELog.debug("[attach] delete old record:" + names.get(i));
                        }
                    }
                    return results;
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return null;
    }

    /**
     * 更新上报Token信息
     *
     * @param params
     */
    public synchronized void updateToken(Map<String, String> params) {
        try {
            // A missing or empty map leaves the current tokenBean unchanged.
            if (params == null || params.isEmpty()) {
                ELog.debug("[attach] update token failed: map is empty");
                return;
            }
            // All six credential fields are required, and if any is empty the old token stays.
            // expiration and the numeric fields are optional.
            if (Utils.isEmpty(params.get("bucket")) || Utils.isEmpty(params.get("region"))
                    || Utils.isEmpty(params.get("domain"))
                    || Utils.isEmpty(params.get("tmpSecretId"))
                    || Utils.isEmpty(params.get("tmpSecretKey"))
                    || Utils.isEmpty(params.get("sessionToken"))) {
                ELog.debug("[attach]token field is empty");
                return;
            }
            // tokenBean is replaced before the numeric fields are parsed. If a parse throws, the
            // catch leaves the new bean in place with only the fields set before the failing one.
            tokenBean = new CosTokenBean();
            tokenBean.bucket = params.get("bucket");
            tokenBean.region = params.get("region");
            tokenBean.domain = params.get("domain");
            tokenBean.tmpSecretId = params.get("tmpSecretId");
            tokenBean.tmpSecretKey = params.get("tmpSecretKey");
            tokenBean.sessionToken = params.get("sessionToken");
            tokenBean.expiration = params.get("expiration");
            if (!Utils.isEmpty(params.get("vendor"))) {
                tokenBean.vendor = Integer.parseInt(params.get("vendor"));
            }
            if (!Utils.isEmpty(params.get("startTime"))) {
                tokenBean.startTime = Long.parseLong(params.get("startTime"));
            }
            if (!Utils.isEmpty(params.get("expiredTime"))) {
                tokenBean.expiredTime = Long.parseLong(params.get("expiredTime"));
            }
            if (!Utils.isEmpty(params.get("serverTime"))) {
                tokenBean.serverTime = Long.parseLong(params.get("serverTime"));
                // serverTime is in seconds, so gap = serverTime × 1000 − local ms. For example,
                // serverTime 100 and a local clock of 95000 ms give 5000 ms; the gap is positive
                // when the local clock is behind.
                tokenBean.serverClientTimeGap = tokenBean.serverTime * 1000l
                        - System.currentTimeMillis();
            }
        } catch (Throwable error) {
            ELog.error("[attach]update token failed");
            ELog.error(error);
        }
    }

    /**
     * 128 << 10 = 131072 bytes, passed to Utils.zipAttachFile.
     */
    public static final int BUFFER_SIZE = 128 << 10; // [Byte]

    /**
     * 压缩附件
     *
     * @param crashAttachBean
     *            附件bean
     * @param uploadType
     *            上报类型
     * @return 压缩文件，失败时为null
     */
    public synchronized File zipCsFile(CrashAttachBean crashAttachBean, int uploadType) {
        // Precondition: the bean must have csFilePaths, csZipFilePath, upTime and upRecord set, or
        // the code throws on the first null it reaches.
        String[] loadPaths = crashAttachBean.csFilePaths;
        String zipFilePath = crashAttachBean.csZipFilePath;

        File[] loadFiles = new File[loadPaths.length];
        for (int i = 0; i < loadPaths.length; ++i) {
            loadFiles[i] = new File(loadPaths[i]);
        }
        File zipFile = new File(zipFilePath);
        boolean result = Utils.zipAttachFile(loadFiles, zipFile, BUFFER_SIZE, crashAttachBean,
                uploadType);

        // When zipping fails, the source files are left in place and no size is recorded.
        if (!result) {
            return null;
        }
        // Sources are deleted only after a successful zip. Each failed delete is appended to the
        // up-time log, which also saves it.
        for (int i = 0; i < loadPaths.length; ++i) {
            if (!loadFiles[i].delete()) {
                crashAttachBean.upTime.appendLog("failed delete file " + loadPaths[i]);
                ELog.warn("[attach][zipCsFile] failed delete file [%s]", loadPaths[i]);
            }
        }

        // Both records get the same size, read from the zip file on disk after compression.
        crashAttachBean.upTime.zipAttachSize = zipFile.length();
        crashAttachBean.upRecord.zipAttachSize = zipFile.length();

        return zipFile;
    }
}
