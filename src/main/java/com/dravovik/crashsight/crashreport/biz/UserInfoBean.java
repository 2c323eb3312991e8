/*
 * A Parcelable record of one user or session event: a type code, timestamps, process and activity
 * details, scene tags and two string maps, which Android can flatten into a Parcel and rebuild.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order,
 * because the parcel stores only the values and not their names. CREATOR lets the platform call
 * that constructor. The last four fields are read inside try blocks; if one of those reads throws,
 * the failure is logged and the field keeps its initial value.
 */
package com.dravovik.crashsight.crashreport.biz;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

import java.util.Map;

public class UserInfoBean implements Parcelable {

    /**
     * Allowed values of type. The code is stored as a bare int, so both the writing side and the
     * reading side must use these same constants.
     */
    public static final int TYPE_LAUNCHED = 1;
    public static final int TYPE_NEXTDAY = 2;
    public static final int TYPE_LAUNCHED_HOT = 3;
    public static final int TYPE_USER_SETTED = 4;
    public static final int TYPE_SCENEID_SETTED = 6;
    public static final int TYPE_APPID_SETTED = 8;

    public static final int RECORD_ERROR_DB_ACCESS = 10;
    public static final int RECORD_ERROR_DROPPED = 11;
    public static final int RECORD_ERROR_REQUEST_FAIL = 12;
    public static final int RECORD_BCRECV_CALL_START = 13;
    public static final int RECORD_BCRECV_CALL_END = 14;

    public int type;
    public String processName;
    public String userName;
    public long recordTime;
    public long uploadTime;
    public long resumeTime;
    public long pauseTime;
    public long lastSessionTime;
    public String lastSessionId;

    public long intervalOfColdLaunch = 0L;
    public boolean isFrontProcess = false;
    public String currentActivityName = "unknown";

    public int userSceneTag = -1;

    public int serverSceneTag = -1;
    public Map<String, String> userKeyValue = null;
    public Map<String, String> serverKeyValue = null;
    public String verName;
    public int coldStart;

    /**
     * This initial value only remains if the guarded read in the Parcel constructor throws.
     */
    public boolean shouldUploadLite = false;

    public String userSceneTagStr = "";

    public long launchTime;
    public String serverEnv;


    /**
     * The platform calls createFromParcel to rebuild one record and newArray to make a typed array
     * of i empty slots.
     */
    public static final Creator<UserInfoBean> CREATOR = new Creator() {
        public UserInfoBean createFromParcel(Parcel parcel) {
            return new UserInfoBean(parcel);
        }

        public UserInfoBean[] newArray(int i) {
            return new UserInfoBean[i];
        }
    };

    /**
     * Not written to the parcel, so after a round trip it is left at 0.
     */
    public long _id;

    public UserInfoBean() {
    }

    /**
     * Returns 0 because no field holds a file descriptor or another special object.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes is the parcel layout, so any change here needs the same change in
     * the constructor below.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.type);
        parcel.writeString(this.processName);
        parcel.writeString(this.userName);
        parcel.writeLong(this.recordTime);
        parcel.writeLong(this.uploadTime);
        parcel.writeLong(this.resumeTime);
        parcel.writeLong(this.pauseTime);
        parcel.writeLong(this.lastSessionTime);
        parcel.writeString(this.lastSessionId);

        parcel.writeLong(this.intervalOfColdLaunch);
        // Booleans are stored as one byte; the constructor treats only 1 as true.
        parcel.writeByte((byte) (this.isFrontProcess ? 1 : 0));
        parcel.writeString(this.currentActivityName);
        parcel.writeInt(this.userSceneTag);
        parcel.writeInt(this.serverSceneTag);

        // The two maps go through the Utils helper, and readStrMapFromParcel reads them back in
        // the same order: userKeyValue first, then serverKeyValue.
        Utils.writeStrMap2Parcel(parcel, this.userKeyValue);
        Utils.writeStrMap2Parcel(parcel, this.serverKeyValue);

        parcel.writeString(this.verName);
        parcel.writeInt(this.coldStart);

        parcel.writeByte((byte) (this.shouldUploadLite ? 1 : 0));
        parcel.writeString(this.userSceneTagStr);
        parcel.writeLong(this.launchTime);

        parcel.writeString(this.serverEnv);
    }

    /**
     * Reads fields in the same order that writeToParcel wrote them.
     */
    public UserInfoBean(Parcel parcel) {
        this.type = parcel.readInt();
        this.processName = parcel.readString();
        this.userName = parcel.readString();
        this.recordTime = parcel.readLong();
        this.uploadTime = parcel.readLong();
        this.resumeTime = parcel.readLong();
        this.pauseTime = parcel.readLong();
        this.lastSessionTime = parcel.readLong();
        this.lastSessionId = parcel.readString();

        this.intervalOfColdLaunch = parcel.readLong();
        this.isFrontProcess = parcel.readByte() == 1;
        this.currentActivityName = parcel.readString();
        this.userSceneTag = parcel.readInt();
        this.serverSceneTag = parcel.readInt();

        this.userKeyValue = Utils.readStrMapFromParcel(parcel);
        this.serverKeyValue = Utils.readStrMapFromParcel(parcel);
        this.verName = parcel.readString();

        coldStart = parcel.readInt();
        // The remaining fields may be missing in records written by older versions
        try {
            shouldUploadLite = parcel.readByte() == 1;
        } catch (Throwable e) {
            ELog.debug("old record, with no shouldUploadLite");
        }

        try {
            this.userSceneTagStr = parcel.readString();
            // A null read becomes an empty string, so later code always sees a non-null value
            // here.
            if (this.userSceneTagStr == null) {
                this.userSceneTagStr = "";
            }
        } catch (Throwable e) {
            ELog.debug("old record, with no userSceneTagStr");
        }

        try {
            // If this read throws, launchTime stays 0.
            this.launchTime = parcel.readLong();
        } catch (Throwable e) {
            ELog.debug("old record, with no launchTime");
        }

        try {
            // If this read throws, serverEnv stays null.
            this.serverEnv = parcel.readString();
        } catch (Throwable e) {
            ELog.debug("old record, with no serverEnv");
        }
    }

}
