/*
 * Builds the description of one crash attachment upload: local copy and zip paths, the object path
 * and URL, customer keys derived from expUid, and temporary storage credentials copied from the
 * CosTokenBean held by CrashAttachmentManager. Three routes fill it: fresh user file paths (with
 * ComInfoManager's app info or an explicit appId and version), a cached zip file name parsed back
 * into its parts, or a saved CrashAttachUpRecord being resumed. Each constructor pairs the bean
 * with a CrashAttachUpTime for timing and log lines and a CrashAttachUpRecord for persisted
 * progress. It clears isValid on each failure it checks for.
 */
package com.dravovik.crashsight.crashreport.common.info;

import com.dravovik.crashsight.CrashSightSdk;
import com.dravovik.crashsight.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.File;
import java.util.Locale;

/**
 * 附件记录封装类
 */
public class CrashAttachBean {
    // 类型：新生成的附件
    public static final int NEW = 0;
    /**
     * CACHED marks a bean rebuilt from a cached zip name or a saved upload record; CRASH marks one
     * built from an explicit appId and app version.
     */
    public static final int CACHED = 1;
    public static final int CRASH = 2;

    // 标识号：进程内唯一
    public int id;
    // 类型：crash,new,cached
    public int type = NEW;

    /**
     * Storage target and temporary credentials; all stay at these defaults when a constructor
     * stops before copying from the token.
     */
    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    /**
     * -1 means no token times have been copied yet.
     */
    public long tokenStartTime = -1L;
    public long tokenExpiredTime = -1L;

    /**
     * Copied from the token unchanged; zero until then.
     */
    public long serverClientTimeGap = 0;

    public String appId = "";
    public String shortVersion = "";
    /**
     * Local copy targets built by setCsFilePath, index-aligned with userSetFilePaths and
     * fileNames.
     */
    public String[] csFilePaths;// new Attachments
    public String[] fileNames;
    public String[] userSetFilePaths;// user set Attachments

    /**
     * Zip of the copies, sharing the csFilePaths prefix with a .zip suffix; the cached and resume
     * constructors check that this file exists.
     */
    public String csZipFilePath = "";
    public String recordUid = "";
    public String expUid = "";
    public String uriPath = "";
    public String customerKey = null;
    public String customerKeyMd5 = null;

    public String uploadUrl = "";

    /**
     * Starts true and is set false by every failure branch in the constructors, while fields set
     * before that point keep their values.
     */
    public boolean isValid = true;

    /**
     * upTime collects timing and log lines; upRecord is the persisted progress, which the resume
     * constructor replaces with the loaded record.
     */
    public CrashAttachUpTime upTime = new CrashAttachUpTime();
    public CrashAttachUpRecord upRecord = new CrashAttachUpRecord();

    /**
     * Length of the version hash prefix, and of the expUid prefix used as the first segment of
     * uriPath.
     */
    public static final int SHORT_VERSION_LEN = 8;
    public static final int SHORT_EXP_UID_LEN = 16;

    /**
     * Process-wide counter; each constructor that gets far enough takes the next value for id.
     */
    public static int initId = 1;
    public int vendor = 0;

    // receive new attachment for the current app
    public CrashAttachBean(String recordUid, String userSetFilePaths) {

        // Paths, upTime and upRecord are filled before the token check, so a bean rejected for a
        // missing token still carries its copy and zip paths. A null userSetFilePaths fails at
        // split and lands in the catch, leaving isValid false.
        try {
            id = initId++;
            ComInfoManager comInfo = ComInfoManager.getInstance();
            appId = comInfo.getAppId();
            shortVersion = createShortVersion(comInfo.appVersion);
            this.recordUid = recordUid;
            this.expUid = create32ExpUid(recordUid);
            // Paths are joined with "|": "a/x.log|b/y.txt" gives two entries, copied to targets
            // ending "_0.log" and "_1.txt" by setCsFilePath.
            String[] userSets = userSetFilePaths.split("\\|");
            this.userSetFilePaths = userSets;
            setCsFilePath(userSets);

            upTime.expUid = this.expUid;
            for (String userSet : userSets) {
                upTime.appendLog("userSetFilePath contains " + userSet);
            }
            upTime.type = type;
            upTime.startTime = System.currentTimeMillis();

            upRecord.appId = this.appId;
            upRecord.shortVersion = this.shortVersion;
            upRecord.expUid = this.expUid;

            // A new attachment starts at the copy step, and the record and the timing object are
            // set to the same step.
            upRecord.nextOperation = CrashAttachUpRecord.TO_COPY;
            upTime.nextOperation = CrashAttachUpRecord.TO_COPY;
            upRecord.timestamp = upTime.startTime;

            upRecord.csFilePaths = this.csFilePaths;
            upRecord.fileNames = this.fileNames;
            upRecord.csZipFilePath = csZipFilePath;

            // get cos token
            CosTokenBean mTokenBean = CrashAttachmentManager.getInstance().getTokenBean();
            // Checked in this order: missing token, invalid token, then empty recordUid; the first
            // hit logs its reason into upTime and returns before any credential is copied.
            if (mTokenBean == null) {
                isValid = false;
                upTime.appendLog("token is null");
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            } else if (!mTokenBean.isValid()) {
                isValid = false;
                upTime.appendLog("token invalid");
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            } else if (Utils.isEmpty(recordUid)) {
                isValid = false;
                upTime.appendLog("recordUid is empty");
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }

            bucket = mTokenBean.bucket;
            region = mTokenBean.region;
            domain = mTokenBean.domain;
            tmpSecretId = mTokenBean.tmpSecretId;
            tmpSecretKey = mTokenBean.tmpSecretKey;
            sessionToken = mTokenBean.sessionToken;
            tokenStartTime = mTokenBean.startTime;
            tokenExpiredTime = mTokenBean.expiredTime;
            vendor = mTokenBean.vendor;

            serverClientTimeGap = mTokenBean.serverClientTimeGap;
            // Example: expUid "0123456789abcdef0123456789abcdef", appId "app" and shortVersion
            // "1a2b3c4d" give "/0123456789abcdef/app/1a2b3c4d.zip".
            uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
            upTime.appendLog("uriPath: " + uriPath);
            uploadUrl = "https://" + domain + uriPath;

            // Both keys depend only on expUid, so a bean rebuilt later with the same expUid gets
            // the same pair.
            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable e) {
            // Any Throwable, for example an expUid under 16 characters reaching createShortExpUid,
            // is logged and marks the bean invalid.
            ELog.error(e);
            upTime.appendLog(e.getMessage());
            isValid = false;
        }
    }

    /**
     * The name must follow the pattern written by setCsFilePath:
     * "<processPrefix>cs_<seconds>_<expUid>_<appId>_<shortVersion>.zip". Without the process
     * prefix, that splits into exactly 5 parts on "_" only if appId contains no "_".
     */
    public CrashAttachBean(String cachedFilename) {

        if (Utils.isEmpty(cachedFilename)) {
            ELog.info("[attach] cachedFilename is empty");
            isValid = false;
            return;
        }

        CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
        // get cos token
        CosTokenBean mTokenBean = manager.getTokenBean();

        if (mTokenBean == null) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        } else if (!mTokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        } else if (Utils.isEmpty(cachedFilename)) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: cachedFilename is empty");
            return;
        }

        ELog.debug("[attach] upload cached attach file:" + cachedFilename);
        // id and type are set only once the token checks have passed; upRecord stays at its
        // defaults because only the zip is known here.
        id = initId++;
        type = CACHED;

        upTime.type = CACHED;
        upTime.startTime = System.currentTimeMillis();

        bucket = mTokenBean.bucket;
        region = mTokenBean.region;
        domain = mTokenBean.domain;
        tmpSecretId = mTokenBean.tmpSecretId;
        tmpSecretKey = mTokenBean.tmpSecretKey;
        sessionToken = mTokenBean.sessionToken;
        tokenStartTime = mTokenBean.startTime;
        tokenExpiredTime = mTokenBean.expiredTime;
        vendor = mTokenBean.vendor;

        serverClientTimeGap = mTokenBean.serverClientTimeGap;

        // The name is resolved against the current cached directory, so the zip must still be
        // there to be uploaded.
        String cachedPath = manager.getCachedDir() + "/" + cachedFilename;
        File file = new File(cachedPath);
        if (!file.exists() || !file.canRead()) {

            ELog.warn("[attach]cached path not exists,or can not read:" + cachedPath);
            isValid = false;
            return;
        }

        csZipFilePath = cachedPath;
        upTime.zipAttachSize = file.length();

        // The process prefix (e.g. "proc_") of whichever process wrote it is dropped first.
        String[] split = cachedFilename.replaceFirst("^.*?(?=cs_\\d+_[^_]+_[^_]+_[^_]+$)", "")
                .split("_");
        // Example: "p_cs_1234_<expUid>_app_1a2b3c4d.zip" loses "p_" and splits into "cs", "1234",
        // expUid, "app" and "1a2b3c4d.zip". A name the pattern does not match is left whole and is
        // rejected unless it still splits into 5 parts.
        if (split.length != 5) {
            ELog.warn("[attach]cachedFilename invalid:" + cachedFilename);
            isValid = false;
            return;
        }

        expUid = split[2];
        expUid = Utils.subString(expUid, 32);
        // Set before appendLog saves upTime under KEY_PREFIX + expUid.
        upTime.expUid = expUid;
        appId = split[3];
        // The version is the text before the first dot of the last part, while uriPath below keeps
        // that part whole, extension included.
        shortVersion = split[4].split("\\.")[0];

        // The first 16 characters form the top path segment, as createShortExpUid does in the
        // other constructors, but lowercased here.
        String subExpUid = expUid.substring(0, SHORT_EXP_UID_LEN).toLowerCase(Locale.ROOT);
        uriPath = "/" + subExpUid + "/" + appId + "/" + split[4];
        upTime.appendLog("uriPath: " + uriPath);

        uploadUrl = "https://" + domain + uriPath;

        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
    }

    // receive new attachment
    public CrashAttachBean(String appId, String appVersion, String recordUid,
            String userSetFilePaths) {

        // Same flow as the ComInfoManager constructor, but appId and version come from the caller,
        // type is CRASH, and neither per-path nor failure lines are appended to upTime.
        try {
            id = initId++;
            type = CRASH;
            this.appId = appId;
            shortVersion = createShortVersion(appVersion);
            this.recordUid = recordUid;
            this.expUid = create32ExpUid(recordUid);
            String[] csFilePaths = userSetFilePaths.split("\\|");
            this.userSetFilePaths = csFilePaths;
            setCsFilePath(csFilePaths);

            upTime.expUid = this.expUid;
            upTime.type = type;
            upTime.startTime = System.currentTimeMillis();

            upRecord.appId = this.appId;
            upRecord.shortVersion = this.shortVersion;
            upRecord.expUid = this.expUid;

            upRecord.nextOperation = CrashAttachUpRecord.TO_COPY;
            upTime.nextOperation = CrashAttachUpRecord.TO_COPY;
            upRecord.timestamp = upTime.startTime;

            upRecord.csFilePaths = this.csFilePaths;
            upRecord.fileNames = this.fileNames;
            upRecord.csZipFilePath = csZipFilePath;

            // get cos token
            CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
            CosTokenBean mTokenBean = manager.getTokenBean();
            if (mTokenBean == null) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            } else if (!mTokenBean.isValid()) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            } else if (Utils.isEmpty(recordUid)) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }

            bucket = mTokenBean.bucket;
            region = mTokenBean.region;
            domain = mTokenBean.domain;
            tmpSecretId = mTokenBean.tmpSecretId;
            tmpSecretKey = mTokenBean.tmpSecretKey;
            sessionToken = mTokenBean.sessionToken;
            tokenStartTime = mTokenBean.startTime;
            tokenExpiredTime = mTokenBean.expiredTime;
            vendor = mTokenBean.vendor;

            serverClientTimeGap = mTokenBean.serverClientTimeGap;
            uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
            upTime.appendLog("uriPath: " + uriPath);
            uploadUrl = "https://" + domain + uriPath;

            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable e) {
            ELog.error(e);
            isValid = false;
        }
    }

    /**
     * Removes every "-", passes the result through Utils.subString with 32, and lowercases it; a
     * 36-character hyphenated UUID becomes 32 lowercase characters.
     */
    private String create32ExpUid(String expUid) {
        String uuid = expUid.replace("-", "");
        uuid = Utils.subString(uuid, 32);
        return uuid.toLowerCase(Locale.ROOT);
    }

    /**
     * Throws StringIndexOutOfBoundsException for an expUid under 16 characters.
     */
    private String createShortExpUid(String expUid) {
        return expUid.substring(0, SHORT_EXP_UID_LEN);
    }

    /**
     * Takes the first 8 characters of AttachmentUtil.toMd5String(version) in lowercase, so any
     * version string maps to a fixed-length name part.
     */
    private String createShortVersion(String version) {
        String appVersion = AttachmentUtil.toMd5String(version).substring(0, SHORT_VERSION_LEN)
                .toLowerCase(Locale.ROOT);
        return appVersion;
    }

    /**
     * expUid, appId and shortVersion must already be set, as both new-attachment constructors do,
     * because they become part of the file names.
     */
    private void setCsFilePath(String[] userSets) {
        // process_time_expUid_appid_appversion

        String csFilePathPrefix =
                CrashAttachmentManager.getInstance().getCachedDir() + "/" +
                        CrashSightSdk.getProcessPrefix() + "cs_" +
                        System.currentTimeMillis() / 1000 +
                        "_" + expUid + "_" + appId + "_" + shortVersion;
        csZipFilePath = csFilePathPrefix + ".zip";

        csFilePaths = new String[userSets.length];
        fileNames = new String[userSets.length];
        for (int i = 0; i < userSets.length; i++) {
            // An extension is kept only when the last dot is after the last slash and not at index
            // 0: "dir/log.txt" gives "_0.txt", while "a.b/log" and ".log" give a bare "_0".
            int idx = userSets[i].lastIndexOf(".");
            if (idx > 0 && idx > userSets[i].lastIndexOf("/")) {
                String extension = userSets[i].substring(idx + 1);
                ELog.debug("[attach] attachment file extension:[%s]", extension);
                csFilePaths[i] = csFilePathPrefix + "_" + i + "." + extension;
            } else {
                csFilePaths[i] = csFilePathPrefix + "_" + i;
            }
            // The display name is the part after the last slash; a path whose only slash is at
            // index 0, like "/log", keeps the slash.
            idx = userSets[i].lastIndexOf("/");
            if (idx > 0) {
                fileNames[i] = userSets[i].substring(idx + 1);
            } else {
                fileNames[i] = userSets[i];
            }
        }
    }

    /**
     * Resumes a saved upload: broken records are removed together with their files, while a token
     * failure returns and leaves the record in place.
     */
    public CrashAttachBean(CrashAttachUpRecord upRecord) {

        id = initId++;
        type = CACHED;

        if (Utils.isEmpty(upRecord.csZipFilePath)) {
            isValid = false;
            ELog.warn("[attach] upRecord.csZipFilePath is empty");
            upRecord.remove();
            return;
        }

        File zipFile = new File(upRecord.csZipFilePath);
        // A missing or unreadable zip is tolerated only when the next step is TO_ZIP; for every
        // other step, TO_COPY included, the record and its files are removed.
        if (upRecord.nextOperation != CrashAttachUpRecord.TO_ZIP &&
                (!zipFile.exists() || !zipFile.canRead())) {
            isValid = false;
            ELog.warn("[attach] nextOperation[%d] !zipFile.exists() || !zipFile.canRead()",
                    upRecord.nextOperation);
            upRecord.remove();
            return;
        }

        // get cos token
        CrashAttachmentManager manager = CrashAttachmentManager.getInstance();
        CosTokenBean mTokenBean = manager.getTokenBean();

        if (mTokenBean == null) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        } else if (!mTokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        }

        ELog.debug("[attach] init attach bean with up record");
        upRecord.print();

        bucket = mTokenBean.bucket;
        region = mTokenBean.region;
        domain = mTokenBean.domain;

        tmpSecretId = mTokenBean.tmpSecretId;
        tmpSecretKey = mTokenBean.tmpSecretKey;
        sessionToken = mTokenBean.sessionToken;
        tokenStartTime = mTokenBean.startTime;
        tokenExpiredTime = mTokenBean.expiredTime;
        vendor = mTokenBean.vendor;

        serverClientTimeGap = mTokenBean.serverClientTimeGap;

        // The loaded record replaces the default upRecord, so later saves write back to the same
        // stored key.
        this.upRecord = upRecord;
        appId = upRecord.appId;
        shortVersion = upRecord.shortVersion;
        expUid = upRecord.expUid;

        this.csFilePaths = upRecord.csFilePaths;
        this.fileNames = upRecord.fileNames;
        this.csZipFilePath = upRecord.csZipFilePath;

        upTime.type = type;
        upTime.startTime = System.currentTimeMillis();
        upTime.attachSize = upRecord.attachSize;
        upTime.zipAttachSize = upRecord.zipAttachSize;
        upTime.expUid = upRecord.expUid;
        upTime.nextOperation = upRecord.nextOperation;

        // Same path formula as for new attachments, so a resumed upload targets the same object.
        uriPath = "/" + createShortExpUid(expUid) + "/" + appId + "/" + shortVersion + ".zip";
        upTime.appendLog("uriPath: " + uriPath);

        uploadUrl = "https://" + domain + uriPath;

        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
    }

    public void print() {
        // Returns early so the long format string is not built when logging is off.
        if (!ELog.isEnable) {
            return;
        }

        // secret key and session token are masked
        ELog.info("[attach] CosTokenBean\n" +
                "id:[%d]\n" +
                "type:[%d]\n" +
                "bucket:[%s]\n" +
                "region:[%s]\n" +
                "domain:[%s]\n" +
                "tmpSecretId:[%s]\n" +
                "tmpSecretKey:[%s]\n" +
                "sessionToken:[%s]\n" +
                "appId:[%s]\n" +
                "appVersion:[%s]\n" +
                "csCachedAttachmentPath:[%s]\n" +
                "expUid:[%s]\n" +
                "uriPath:[%s]\n" +
                "customerKey:[%s]\n" +
                "customerKeyMd5:[%s]\n" +
                "expUid:[%s]\n",
                id,
                type,
                bucket,
                region,
                domain,
                tmpSecretId,
                tmpSecretKey == null ? null : "***",
                sessionToken == null ? null : "***",
                appId,
                shortVersion,
                csZipFilePath,
                this.expUid,
                uriPath,
                customerKey,
                customerKeyMd5,
                this.expUid);
    }
}
