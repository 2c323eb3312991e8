/*
 * Holds the persisted progress of one attachment upload and stores Utils.marshall(this) in
 * DbManager under type 1004 and key KEY_PREFIX + expUid, so there is one entry per expUid and each
 * save overwrites the last. nextOperation names the step still to run, from TO_COPY through
 * TO_COMPLETE_MULTIPART_UPLOAD. saveNextUploadOperation picks single or multipart upload from the
 * zip size, and the four-argument save stores multipart progress. Both remove methods drop the
 * stored entry and delete the copied files and the zip; the second also records deletion timing in
 * the bean's CrashAttachUpTime. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.dravovik.crashsight.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.io.File;
import java.util.Arrays;

public class CrashAttachUpRecord implements Parcelable {
    /**
     * Step codes stored in nextOperation, each naming the step still to run.
     */
    public static final int TO_COPY = 0;
    public static final int TO_ZIP = 1;
    public static final int TO_UPLOAD = 2;
    public static final int TO_UPLOAD_ID = 3;
    public static final int TO_MULTIPART_UPLOAD = 4;
    public static final int TO_COMPLETE_MULTIPART_UPLOAD = 5;

    public static final String KEY_PREFIX = "attach_up_record_";

    public static int initId = 1;
    public int id;
    public int nextOperation = CrashAttachUpRecord.TO_COPY;
    public long timestamp = System.currentTimeMillis();

    /**
     * uploadId, partNumber, pos and completeMultipartBody hold multipart progress and are written
     * together by save(String, int, long, String).
     */
    public String uploadId = "";
    public int partNumber = 1;// from 1
    public long pos = 0;

    public String csZipFilePath = "";
    public String[] csFilePaths;
    public String[] fileNames;
    public long attachSize;
    public long zipAttachSize;
    /**
     * Starts with the opening element only; the four-argument save replaces it with the caller's
     * body.
     */
    public String completeMultipartBody = "<CompleteMultipartUpload>\n";

    public String expUid;
    public String appId;
    public String shortVersion;

    public int retryTimes;

    /**
     * Fields are updated even when DbManager is unavailable, so the in-memory record keeps the
     * progress although nothing is stored.
     */
    public void save(String uploadId, int partNumber, long pos, String completeMultipartBody) {

        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.pos = pos;
        this.completeMultipartBody = completeMultipartBody;

        DbManager manager = DbManager.getInstance();
        if (manager == null) {
            return;
        }

        String key = KEY_PREFIX + this.expUid;
        if (manager.savePref(
                1004, key, Utils.marshall(this), null, true)) {

            ELog.debug("[attach] save attach up record success, key=[%s]", key);
        } else {

            ELog.warn("[attach] save attach up record  failed, key=[%s]", key);
        }

        print();
    }

    public void saveNextUploadOperation(CrashAttachUpTime upTime) {

        // An equal size still uploads once: with a block size of 1048576, a zip of exactly 1048576
        // bytes goes to TO_UPLOAD, and one byte more goes to TO_UPLOAD_ID.
        if (this.zipAttachSize <= CrashAttachmentManager.getInstance().getCloudControlBlockSize()) {
            this.nextOperation = CrashAttachUpRecord.TO_UPLOAD;
            upTime.nextOperation = CrashAttachUpRecord.TO_UPLOAD;
            upTime.appendLog("Upload once");
        } else {
            this.nextOperation = CrashAttachUpRecord.TO_UPLOAD_ID;
            upTime.nextOperation = CrashAttachUpRecord.TO_UPLOAD_ID;
            upTime.appendLog("Upload multipart");
        }

        // Persisted so that a record loaded later sees the chosen step.
        save();
    }

    public void save() {

        // With no DbManager nothing is stored and no message is logged.
        DbManager manager = DbManager.getInstance();
        if (manager == null) {
            return;
        }

        String key = KEY_PREFIX + this.expUid;

        // The key depends only on expUid, so this overwrites any earlier record for the same
        // attachment.
        if (manager.savePref(
                1004, key, Utils.marshall(this), null, true)) {

            ELog.debug("[attach] save attach up record success, key=[%s]", key);
        } else {

            ELog.warn("[attach] save attach up record  failed, key=[%s]", key);
        }

        print();
    }

    /**
     * The stored entry is removed before the files, and a missing file counts as deleted.
     * Returning on a null DbManager also skips the file deletion.
     */
    public void remove() {

        DbManager manager = DbManager.getInstance();
        if (manager == null) {
            return;
        }

        String key = KEY_PREFIX + this.expUid;
        if (manager.removePrefs(
                1004, key, null, true)) {
            ELog.debug("[attach] success remove attach up record, key=[%s]", key);
        } else {
            ELog.warn("[attach] failed remove attach up record, key=[%s]", key);
        }

        File cpFile;
        // csFilePaths must be non-null here, since the loop reads it without a check.
        for (String csFile : csFilePaths) {

            cpFile = new File(csFile);
            if (!cpFile.exists() || cpFile.delete()) {
                ELog.debug("[attach][remove] success delete file: " + csFile);
            } else {
                ELog.debug("[attach][remove] failed delete file: " + csFile);
            }
        }

        File zipFile = new File(csZipFilePath);
        if (!zipFile.exists() || zipFile.delete()) {
            ELog.debug("[attach][remove] success delete file: " + csZipFilePath);
        } else {
            ELog.debug("[attach][remove] failed delete file: " + csZipFilePath);
        }
    }

    /**
     * Same deletion as remove(), but it timestamps the deletion in attachBean.upTime and records
     * code 6 with the path for each existing file that cannot be deleted. A later failure
     * overwrites the earlier message, and upTime is saved at the end.
     */
    public void remove(CrashAttachBean attachBean) {

        DbManager manager = DbManager.getInstance();
        if (manager == null) {
            return;
        }

        String key = KEY_PREFIX + this.expUid;
        if (manager.removePrefs(
                1004, key, null, true)) {
            ELog.debug("[attach] success remove attach up record, key=[%s]", key);
        } else {
            ELog.warn("[attach] failed remove attach up record, key=[%s]", key);
        }

        attachBean.upTime.deleteStartTime = System.currentTimeMillis();

        File cpFile;
        for (String csFile : csFilePaths) {

            cpFile = new File(csFile);
            if (!cpFile.exists() || cpFile.delete()) {
                ELog.debug("[attach][remove] success delete file: " + csFile);
            } else {
                attachBean.upTime.saveCodeMsg(6,
                        "[attach][remove] failed delete file: " + csFile);
                ELog.debug(attachBean.upTime.retMsg);
            }
        }

        File zipFile = new File(csZipFilePath);
        if (!zipFile.exists() || zipFile.delete()) {
            ELog.debug("[attach][remove] success delete file: " + csZipFilePath);
        } else {
            attachBean.upTime.saveCodeMsg(6,
                    "[attach][remove] failed delete file: " + csZipFilePath);
            ELog.debug(attachBean.upTime.retMsg);
        }

        attachBean.upTime.deleteEndTime = System.currentTimeMillis();
        attachBean.upTime.save();
    }

    /**
     * Used for fresh records; the fields keep their declared defaults.
     */
    public CrashAttachUpRecord() {
    }

    public void print() {
        if (!ELog.isEnable) {
            return;
        }

        ELog.debug("[attach] CrashAttachPartUpRecord\n" +
                "id=[%s]\n" +
                "nextOperation=[%d]\n" +
                "timestamp=[%d]\n" +
                "uploadId=[%s]\n" +
                "partNumber=[%d]\n" +
                "pos=[%d]\n" +
                "csFilePath=[%s]\n" +
                "csZipFilePath=[%s]\n" +
                "attachSize=[%d]\n" +
                "zipAttachSize=[%d]\n" +
                "completeMultipartBody=[%s]\n" +
                "expUid=[%s]\n" +
                "appId=[%s]\n" +
                "shortVersion=[%s]\n" +
                "retryTimes=[%d]\n",
                id,
                nextOperation,
                timestamp,
                uploadId,
                partNumber,
                pos,
                Arrays.toString(csFilePaths),
                csZipFilePath,
                attachSize,
                zipAttachSize,
                completeMultipartBody,
                this.expUid,
                appId,
                shortVersion,
                retryTimes
        );
    }

    /**
     * The array length is read first so both arrays can be allocated at that size, because
     * readStringArray fills a given array and expects the written length to match.
     */
    protected CrashAttachUpRecord(Parcel in) {
        id = in.readInt();
        nextOperation = in.readInt();
        timestamp = in.readLong();

        uploadId = in.readString();
        partNumber = in.readInt();
        pos = in.readLong();

        int length = in.readInt();
        csFilePaths = new String[length];
        fileNames = new String[length];
        in.readStringArray(csFilePaths);
        in.readStringArray(fileNames);

        csZipFilePath = in.readString();
        attachSize = in.readLong();
        zipAttachSize = in.readLong();
        completeMultipartBody = in.readString();

        expUid = in.readString();
        appId = in.readString();
        shortVersion = in.readString();
        retryTimes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(nextOperation);
        dest.writeLong(timestamp);

        dest.writeString(uploadId);
        dest.writeInt(partNumber);
        dest.writeLong(pos);

        // One length is written for both arrays, so fileNames must have as many entries as
        // csFilePaths.
        dest.writeInt(csFilePaths.length);
        dest.writeStringArray(csFilePaths);
        dest.writeStringArray(fileNames);

        dest.writeString(csZipFilePath);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
        dest.writeString(completeMultipartBody);

        dest.writeString(expUid);
        dest.writeString(appId);
        dest.writeString(shortVersion);
        dest.writeInt(retryTimes);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    /**
     * Required by Parcelable so the record can be rebuilt from a Parcel.
     */
    public static final Creator<CrashAttachUpRecord> CREATOR =
            new Creator<CrashAttachUpRecord>() {
                @Override
                public CrashAttachUpRecord createFromParcel(Parcel in) {
                    return new CrashAttachUpRecord(in);
                }

                @Override
                public CrashAttachUpRecord[] newArray(int size) {
                    return new CrashAttachUpRecord[size];
                }
            };
}
