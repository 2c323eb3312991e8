/*
 * Tracks the timing and outcome of one crash attachment upload and persists it after each step.
 * Each save... method stamps one or more fields and then calls save(), which stores the whole
 * object through Utils.marshall in DbManager prefs of module CrashAttachmentManager.MODULE_ID,
 * under a key built from expUid. appendLog adds timestamped lines to a running log and saves as
 * well. CrashAttachmentManager later reads the entry back with Utils.unmarshall and CREATOR and
 * calls toPb, which sends durations rather than raw timestamps. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 上传情况.
 * 
 */
public class CrashAttachUpTime implements Parcelable {

    /**
     * 类型.
     */
    public int type;

    /**
     * 上传的返回结果.
     */
    public int retCode;

    /**
     * 返回结果的附加信息.
     */
    public String retMsg = "";

    /**
     * 上报文件总大小 byte.
     */
    public long attachSize;

    /**
     * 上报压缩后的文件大小 byte.
     */
    public long zipAttachSize;

    /**
     * 上报网络类型.
     */
    public String networkType = "";

    /**
     * 开始时间 ms.
     */
    public long startTime = 0l;

    /**
     * 结束时间 ms.
     */
    public long endTime = 0l;

    /**
     * 拷贝开始时间 ms.
     */
    public long copyStartTime = 0l;

    /**
     * 拷贝结束时间 ms.
     */
    public long copyEndTime = 0l;

    /**
     * 压缩开始时间 ms.
     */
    public long zipStartTime = 0l;

    /**
     * 压缩结束时间 ms.
     */
    public long zipEndTime = 0l;

    /**
     * 上报开始时间 ms.
     */
    public long uploadStartTime = 0l;

    /**
     * 上报结束时间 ms.
     */
    public long uploadEndTime = 0l;

    /**
     * 删除开始时间 ms.
     */
    public long deleteStartTime = 0l;

    /**
     * 删除结束时间 ms.
     */
    public long deleteEndTime = 0l;

    /**
     * 崩溃uid.
     */
    public String expUid = "";

    /**
     * 下次处理逻辑.
     */
    public int nextOperation = 0;

    /**
     * 日志.
     */
    public StringBuilder log = new StringBuilder();

    /**
     * key前缀.
     */
    public final static String KEY_PREFIX = "attach_up_time_";

    /**
     * 详细日志时间.
     */
    public boolean detailTime = true;

    /**
     * Returns before anything is formatted when ELog is disabled, so the long format string and
     * its durations are built only when they can be logged.
     */
    public void print() {
        if (!ELog.isEnable) {
            return;
        }
        // Each phase is printed as end minus start. For example, copyStartTime 0 and copyEndTime
        // 1500 print copyTime=[1500].
        ELog.debug("[attach] CrashAttachUpTime\ntype=[%d]\nretCode=[%d]\nretMsg=[%s]\nattachSize=[%d]\nzipAttachSize=[%d]\nnetworkType=[%s]\nstartTime=[%d]ms\nendTime=[%d]ms\ntime=[%d]ms\ncopyTime=[%d]ms\nzipTime=[%d]ms\nuploadStartTime=[%d]ms\nuploadEndTime=[%d]ms\nuploadTime=[%d]ms\ndeleteTime=[%d]ms\nexpUid=[%s]\nnextOperation=[%d]\nlog=[%s]\n",
                type, retCode, retMsg, attachSize, zipAttachSize, networkType, startTime, endTime,
                (endTime - startTime), (copyEndTime - copyStartTime), (zipEndTime - zipStartTime),
                uploadStartTime, uploadEndTime, (uploadEndTime - uploadStartTime),
                (deleteEndTime - deleteStartTime), expUid, nextOperation, log.toString());
    }

    /**
     * endTime is reset on every save, even when DbManager is missing and nothing is written, so
     * endTime - startTime measures up to the most recent save.
     */
    public void save() {
        endTime = System.currentTimeMillis();
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        // There is one entry per crash uid, and each save overwrites the previous bytes under this
        // key. CrashAttachmentManager.loadAttachUpTimes finds these entries by this prefix.
        String key = KEY_PREFIX + expUid;

        // A failed write is only logged; the in-memory fields keep the values just set.
        if (dbManager.savePref(CrashAttachmentManager.MODULE_ID, key, Utils.marshall(this), null,
                true)) {
            ELog.debug("[attach] save attach up time success, key=[%s]", key);
        } else {
            ELog.warn("[attach] save attach up time failed, key=[%s]", key);
        }
        print();
    }

    public void remove() {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        // This is the same key save builds, so the entry is removed only if expUid is unchanged
        // since it was saved.
        String key = KEY_PREFIX + expUid;

        if (dbManager.removePrefs(CrashAttachmentManager.MODULE_ID, key, null, true)) {
            ELog.debug("[attach] remove attach up time success, key=[%s]", key);
        } else {
            ELog.warn("[attach] remove attach up time failed, key=[%s]", key);
        }
    }

    /**
     * Every call saves the whole object, so a long run of log lines means one database write per
     * line.
     */
    public void appendLog(String message) {
        ELog.debug("[attach] appendLog: " + message);
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // The first line appended by this object gets a full date; later lines get only seconds
        // and milliseconds. detailTime is not parceled, so an object rebuilt from storage starts
        // at true again and its next line gets the full date once more.
        if (detailTime) {
            SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss:SSS]",
                    Locale.getDefault());
            String time = format.format(date);
            log.append(time).append(message).append("\n");
            detailTime = false;
        } else {
            SimpleDateFormat format = new SimpleDateFormat("[ss:SSS]", Locale.getDefault());
            String time = format.format(date);
            log.append(time).append(message).append("\n");
        }
        save();
    }

    /**
     * The end methods for copy and zip reset retCode to 0. This clears a code set earlier by a
     * start-error method.
     */
    public void saveCopyEnd() {
        ELog.debug("[attach] saveCopyEnd ...");
        retCode = 0;
        copyEndTime = System.currentTimeMillis();
        save();
    }

    /**
     * The start-error methods stamp the start time of their phase and set a phase code: 1 here for
     * copy, 2 in saveZipStartError.
     */
    public void saveCopyStartError() {
        ELog.debug("[attach] saveCopyStartError ...");
        retCode = 1;
        copyStartTime = System.currentTimeMillis();
        save();
    }

    /**
     * Sets the copy code 1 with a message but leaves the copy timestamps untouched.
     */
    public void saveCopyError(String msg) {
        ELog.debug("[attach] saveCopyError ...");
        retCode = 1;
        retMsg = msg;
        save();
    }

    public void saveZipEnd() {
        ELog.debug("[attach] saveZipEnd ...");
        retCode = 0;
        zipEndTime = System.currentTimeMillis();
        save();
    }

    public void saveZipStartError() {
        ELog.debug("[attach] saveZipStartError ...");
        retCode = 2;
        zipStartTime = System.currentTimeMillis();
        save();
    }

    /**
     * The upload methods only stamp times and leave retCode alone. An upload result is recorded
     * through saveRetCode or saveCodeMsg.
     */
    public void saveUploadEnd() {
        ELog.debug("[attach] saveUploadEnd ...");
        uploadEndTime = System.currentTimeMillis();
        save();
    }

    public void saveUploadStart() {
        ELog.debug("[attach] saveUploadStart ...");
        uploadStartTime = System.currentTimeMillis();
        save();
    }

    public void saveRetCode(int code) {
        ELog.debug("[attach] saveRetCode ...");
        retCode = code;
        save();
    }

    public void saveCodeMsg(int code, String msg) {
        ELog.debug("[attach] saveCodeMsg ...");
        retCode = code;
        retMsg = msg;
        save();
    }

    /**
     * Stores the measured size together with retCode 16 and the message in one save.
     */
    public void saveAttachSizeError(long size, String msg) {
        ELog.debug("[attach] saveAttachSizeError ...");
        attachSize = size;
        retCode = 16;
        retMsg = msg;
        save();
    }

    public void saveAttachSize(long size) {
        ELog.debug("[attach] saveAttachSize ...");
        attachSize = size;
        save();
    }

    /**
     * Precondition: expUid must have at least 20 characters, or substring below throws.
     */
    public SightPkg.AttachUpTime toPb() {
        SightPkg.AttachUpTime.Builder builder = SightPkg.AttachUpTime.newBuilder();

        builder.setType(type);
        builder.setRetCode(retCode);
        StringBuilder outgoingMsg = new StringBuilder();
        // When retMsg is empty, the log builder itself is sent. Otherwise retMsg goes on its own
        // line ahead of the log text.
        if (Utils.isEmpty(retMsg)) {
            outgoingMsg = log;
        } else {
            outgoingMsg.append(retMsg);
            outgoingMsg.append("\n");
            outgoingMsg.append(log.toString());
        }
        builder.setRetMsg(outgoingMsg.toString());
        builder.setAttachSize(attachSize);
        builder.setZipAttachSize(zipAttachSize);
        builder.setNetworkType(Utils.isEmpty(networkType) ? "" : networkType);
        // Durations, not timestamps, are sent. For example, startTime 10000 and endTime 12500 give
        // a totalTime of 2500.
        builder.setTotalTime(endTime - startTime);
        builder.setCopyTime(copyEndTime - copyStartTime);
        builder.setZipTime(zipEndTime - zipStartTime);
        builder.setUploadTime(uploadEndTime - uploadStartTime);
        builder.setDeleteTime(deleteEndTime - deleteStartTime);
        // The uid is split into groups of 8, 4, 4 and 4 characters plus the rest, joined by
        // dashes. A 32-character uid becomes 8-4-4-4-12.
        builder.setExpUid(expUid.substring(0, 8)
                + "-" + expUid.substring(8, 12)
                + "-" + expUid.substring(12, 16)
                + "-" + expUid.substring(16, 20)
                + "-" + expUid.substring(20));
        // nextOperation is sent as a decimal string under the key "step" in the value map.
        builder.putValueMap("step", "" + nextOperation);

        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field by field. A new field has to be
     * added at the same position in both. detailTime is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(retCode);
        dest.writeString(retMsg);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
        dest.writeString(networkType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(copyStartTime);
        dest.writeLong(copyEndTime);
        dest.writeLong(zipStartTime);
        dest.writeLong(zipEndTime);
        dest.writeLong(uploadStartTime);
        dest.writeLong(uploadEndTime);
        dest.writeLong(deleteStartTime);
        dest.writeLong(deleteEndTime);
        dest.writeString(expUid);
        dest.writeInt(nextOperation);
        dest.writeString(log.toString());
    }

    public CrashAttachUpTime() {

    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them. A mismatch shifts every
     * later field.
     */
    public CrashAttachUpTime(Parcel parcel) {
        type = parcel.readInt();
        retCode = parcel.readInt();
        retMsg = parcel.readString();
        attachSize = parcel.readLong();
        zipAttachSize = parcel.readLong();
        networkType = parcel.readString();
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        copyStartTime = parcel.readLong();
        copyEndTime = parcel.readLong();
        zipStartTime = parcel.readLong();
        zipEndTime = parcel.readLong();
        uploadStartTime = parcel.readLong();
        uploadEndTime = parcel.readLong();
        deleteStartTime = parcel.readLong();
        deleteEndTime = parcel.readLong();
        expUid = parcel.readString();
        nextOperation = parcel.readInt();
        String logd = parcel.readString();
        // log starts as an empty builder, so appending makes it hold exactly the stored text.
        log.append(logd);
    }

    /**
     * CrashAttachmentManager.loadAttachUpTimes passes this to Utils.unmarshall to rebuild stored
     * entries.
     */
    public final static Parcelable.Creator<CrashAttachUpTime> CREATOR = new Parcelable.Creator() {
        public final CrashAttachUpTime createFromParcel(Parcel parcel) {
            return new CrashAttachUpTime(parcel);
        }

        public final CrashAttachUpTime[] newArray(int size) {
            return new CrashAttachUpTime[size];
        }
    };

}
