/*
 * Full crash record that moves between processes or into storage as a Parcel. Type codes classify
 * the crash, with a block starting at TYPE_CUSTOM_ERROR_BASE reserved for custom error types whose
 * width comes from CcStrategy. The static helpers map exception type names and custom error
 * numbers to those codes. writeToParcel and the Parcel constructor must keep the same field order,
 * and getCrashBean derives the lighter CrashBean summary.
 */
package com.dravovik.crashsight.crashreport.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.info.PlugInBean;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CrashDetailBean implements Parcelable, Comparable<CrashDetailBean> {
    /**
     * Type codes stored in the type field and in the parcel; getExceptionType returns 4, 5 and 6
     * for the script engine names and 0 for names it cannot place.
     */
    public static final int TYPE_JAVA_CRASH = 0;
    public static final int TYPE_NATIVE_CRASH = 1;
    public static final int TYPE_JAVA_CAUGHT = 2;
    public static final int TYPE_ANR_CRASH = 3;
    public static final int TYPE_U3D_CRASH = 4;
    public static final int TYPE_COCOS2DX_JS_CRASH = 5;
    public static final int TYPE_COCOS2DX_LUA_CRASH = 6;
    public static final int TYPE_BLOCK_CRASH = 7;
    public static final int TYPE_H5_JS_CRASH = 8;
    public static final int TYPE_OOM_CRASH = 9;
    public static final int TYPE_LOG_STATICS = 10;
    public static final int TYPE_DUMP = 11;
    public static final int TYPE_FD_REPORT = 12;
    /**
     * Custom error n maps to type 21 + n - 1, so custom 1 is 21; the block ends before 21 plus
     * CcStrategy.MAX_CUSTOM_ERROR_TYPES.
     */
    public static final int TYPE_CUSTOM_ERROR_BASE = 21;

    /**
     * 内部发送类型 Map保存
     */
    public static final int TYPE_ENTER_SUB_MAP = 1000;

    /**
     * userDatas ANR 消息字段
     */
    public static final String USERDATA_NAME_ANR_MESSAGE = "CS_CR_01";

    /**
     * Rebuilds beans through the Parcel constructor, which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Creator<CrashDetailBean> CREATOR = new Creator<CrashDetailBean>() {
        @Override
        public CrashDetailBean createFromParcel(Parcel in) {
            return new CrashDetailBean(in);
        }

        @Override
        public CrashDetailBean[] newArray(int size) {
            return new CrashDetailBean[size];
        }
    };
    /**
     * _id is not parceled, so a bean read from a Parcel always has -1 here.
     */
    public long _id = -1;
    public int type = TYPE_JAVA_CRASH;
    /**
     * Each new bean gets a random UUID; the Parcel constructor replaces it with the written value.
     */
    public String recordUId = UUID.randomUUID().toString();
    public boolean isUploaded = false;
    public String deviceId = "";
    public String crashProductVersion = "";
    public String crashCountry = "";
    public Map<String, PlugInBean> pluginList = null;
    public Map<String, PlugInBean> soList = null;
    public boolean isMerged = false;
    public boolean isFromRecord = false;
    public boolean isRetry = false;
    public int uploadCount = 0;

    // info
    public String userId = "";

    // key message
    public String exceptionType = "";
    public String exceptionMsg = "";
    public String exceptionAddr = "";
    public String exceptionStack = "";
    public String exceptionMonoStack = "";
    public long exceptionTime = -1;
    /**
     * Unlike most strings here, mergedTimes, sysLog, jniLog, crashInfos and backupRecordPath start
     * as null; writeString and readString carry null through the parcel unchanged.
     */
    public String mergedTimes = null;
    public int mergedCount = 0;
    public String stackHash = "";
    public String nativeTombPath = "";
    public String nativeMinidumpPath = "";

    // detail message
    public String sysLog = null;
    public String jniLog = null;
    public byte[] userLog = null;
    public Map<String, String> allThreadStacks = null;
    public String processName = "";
    public String threadName = "";
    public long availRam = -1;
    public long availRom = -1;
    public long availSdcard = -1;
    public long totalRam = -1;
    public long totalRom = -1;
    public long totalSdcard = -1;
    public String romId = "";
    public String siCodeType = "";
    public String sendingProcessName = "";
    public String sendingType = "";
    public String nativeRqdVersion = "";
    public long launchTime = -1;
    public boolean isFrontProcess = false;
    public Map<String, String> userDatas = null;

    /**
     * anr 相关信息 key + value 存储
     */
    public Map<String, String> anrMessages = null;
    public int userSceneTag = -1;
    public int serverSceneTag = -1;
    public Map<String, String> userKeyValue = null;
    public Map<String, String> serverKeyValue = null;
    public byte[] userExtraByteDatas = null;
    public String crashInfos = null;
    public String backupRecordPath = null;
    public int errno = 0;
    public int stackUsed = 0;
    public int stackSize = 0;

    /**
     * errorAttachmentPath and anrMessages are left out of writeToParcel, so after unparceling they
     * keep their defaults, empty and null.
     */
    public String errorAttachmentPath = "";

    public String userSceneTagStr = "";


    public CrashDetailBean() {
    }

    /**
     * Example: number 3 gives 3 + 21 - 1 = 23, kept if it falls inside the custom block; number 0
     * gives 20 and so returns 0, the same code as TYPE_JAVA_CRASH.
     */
    public static int customErrorNum2Type(int number) {
        int type = number + TYPE_CUSTOM_ERROR_BASE - 1;
        return isCustomErrorType(type) ? type : 0;
    }

    /**
     * Inverse of customErrorNum2Type: type 23 gives 23 - 21 + 1 = 3, and any type outside the
     * custom block gives 0.
     */
    public static int customErrorType2Num(int type) {
        if(!isCustomErrorType(type)) {
            return 0;
        }

        return type  - TYPE_CUSTOM_ERROR_BASE + 1 ;
    }

    /**
     * Matching is case-insensitive because the input is lowercased with Locale.ROOT, so the
     * argument must not be null. Script engine names map to fixed codes; any other name of the
     * form custom, anything, then digits takes its trailing digits as the custom error number.
     */
    public static int getExceptionType(String exceptionType) {
        int exceptionTypeFromType;
        String lowerType = exceptionType.toLowerCase(Locale.ROOT);
        switch (lowerType) {
            case "unity":
            case "csharp":
            case "c#":
            case "u3d":
                exceptionTypeFromType = 4;
                break;
            case "js":
            case "javascript":
                exceptionTypeFromType = 5;
                break;
            case "lua":
                exceptionTypeFromType = 6;
                break;
            default:
                // matches needs the whole string to fit, so the name must begin with custom and
                // end in digits, and the lazy middle part lets the digit group take the whole
                // final run of digits. Example: "Custom_Error_12" lowercases to "custom_error_12",
                // replaceAll leaves "12", and the type becomes 12 + 20 = 32 if the custom block is
                // that wide.
                if (lowerType.matches("custom.*?(\\d+)$")) {
                    String error_num = lowerType.replaceAll("custom.*?(\\d+)$", "$1");
                    try {
                        exceptionTypeFromType = customErrorNum2Type(Integer.parseInt(error_num));
                    } catch (NumberFormatException e) {
                        ELog.error(e);
                        exceptionTypeFromType = 0;
                    }
                } else {
                    exceptionTypeFromType = 0;
                }
        }
        return exceptionTypeFromType;
    }

    public static boolean isCustomErrorType(int type) {
        // True only from 21 up to, but not including, 21 plus the configured maximum; with a
        // maximum of 10 that is 21 through 30.
        if (CrashDetailBean.TYPE_CUSTOM_ERROR_BASE <= type
                && type < CrashDetailBean.TYPE_CUSTOM_ERROR_BASE + CcStrategy.MAX_CUSTOM_ERROR_TYPES.getValue()) {

            return true;
        }

        return false;
    }

    public CrashBean getCrashBean() {
        // Copies only the id, time, hash, and upload and merge state; stack, mergedCount,
        // mergedTimes and the flush fields of the summary keep their defaults.
        CrashBean bean = new CrashBean();
        bean.id = _id;
        bean.exceptionTime = exceptionTime;
        bean.stackHash = stackHash;
        bean.isUploaded = isUploaded;
        bean.isMerged = isMerged;
        bean.uploadCount = uploadCount;
        return bean;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format, and the Parcel constructor reads the same sequence.
        // New fields go at the end so that records written before them still read, with the
        // missing tail handled by the constructor's trailing try blocks.
        dest.writeInt(type);
        dest.writeString(recordUId);// <=36
        dest.writeByte((byte) (isUploaded ? 1 : 0));// 1
        dest.writeString(deviceId);
        dest.writeString(crashProductVersion);
        dest.writeString(crashCountry);
        dest.writeByte((byte) (isMerged ? 1 : 0));// 1
        dest.writeByte((byte) (isFromRecord ? 1 : 0));// 1
        dest.writeInt(uploadCount);

        dest.writeString(userId);

        dest.writeString(exceptionType);
        dest.writeString(exceptionMsg);
        dest.writeString(exceptionAddr);
        dest.writeString(exceptionStack);
        dest.writeString(exceptionMonoStack);
        dest.writeLong(exceptionTime);
        dest.writeString(mergedTimes);
        dest.writeInt(mergedCount);

        dest.writeString(stackHash);
        dest.writeString(nativeTombPath);

        dest.writeString(sysLog);
        // Maps and plug-in maps go through Utils helpers whose read counterparts in the
        // constructor must match them one for one.
        Utils.writeStrMap2Parcel(dest, allThreadStacks);

        dest.writeString(processName);
        dest.writeString(threadName);

        dest.writeLong(availRam);
        dest.writeLong(availRom);
        dest.writeLong(availSdcard);
        dest.writeLong(totalRam);
        dest.writeLong(totalRom);
        dest.writeLong(totalSdcard);

        dest.writeString(romId);
        dest.writeString(siCodeType);
        dest.writeString(sendingProcessName);
        dest.writeString(sendingType);
        dest.writeString(nativeRqdVersion);
        dest.writeLong(launchTime);
        // Booleans travel as single bytes, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeByte((byte) (isFrontProcess ? 1 : 0));

        Utils.writeStrMap2Parcel(dest, userDatas);

        Utils.writePlugInMap2Parcel(dest, pluginList);
        Utils.writePlugInMap2Parcel(dest, soList);
        dest.writeInt(userSceneTag);
        dest.writeInt(serverSceneTag);
        Utils.writeStrMap2Parcel(dest, userKeyValue);

        Utils.writeStrMap2Parcel(dest, serverKeyValue);

        // writeByteArray accepts null and createByteArray on the read side gives null back, so
        // unset byte fields survive the round trip.
        dest.writeByteArray(userExtraByteDatas);
        dest.writeByteArray(userLog);
        dest.writeString(crashInfos);
        dest.writeString(backupRecordPath);
        dest.writeString(jniLog);
        dest.writeString(nativeMinidumpPath);
        dest.writeInt(errno);
        dest.writeInt(stackUsed);
        dest.writeInt(stackSize);
        dest.writeByte((byte) (isRetry ? 1 : 0));
        dest.writeString(userSceneTagStr);
    }

    @Override
    public int compareTo(CrashDetailBean o) {
        if (o != null) {
            long cost = this.exceptionTime - o.exceptionTime;
            if (cost > 0) {
                return 1;
            } else if (cost < 0) {
                return -1;
            }
        } else {
            return 1;
        }
        return 0;
    }

    public CrashDetailBean(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; any shift would assign later
        // values to the wrong fields.
        type = in.readInt();
        recordUId = in.readString();
        isUploaded = in.readByte() == 1;
        deviceId = in.readString();
        crashProductVersion = in.readString();
        crashCountry = in.readString();
        isMerged = in.readByte() == 1;
        isFromRecord = in.readByte() == 1;
        uploadCount = in.readInt();
        userId = in.readString();

        exceptionType = in.readString();
        exceptionMsg = in.readString();

        exceptionAddr = in.readString();
        exceptionStack = in.readString();
        exceptionMonoStack = in.readString();
        exceptionTime = in.readLong();
        mergedTimes = in.readString();
        mergedCount = in.readInt();
        stackHash = in.readString();
        nativeTombPath = in.readString();
        sysLog = in.readString();

        allThreadStacks = Utils.readStrMapFromParcel(in);

        processName = in.readString();
        threadName = in.readString();

        availRam = in.readLong();
        availRom = in.readLong();
        availSdcard = in.readLong();
        totalRam = in.readLong();
        totalRom = in.readLong();
        totalSdcard = in.readLong();
        romId = in.readString();
        siCodeType = in.readString();
        sendingProcessName = in.readString();
        sendingType = in.readString();
        nativeRqdVersion = in.readString();
        launchTime = in.readLong();
        isFrontProcess = in.readByte() == 1;

        userDatas = Utils.readStrMapFromParcel(in);

        pluginList = Utils.readPlugInMapFromParcel(in);
        soList = Utils.readPlugInMapFromParcel(in);
        userSceneTag = in.readInt();
        serverSceneTag = in.readInt();

        userKeyValue = Utils.readStrMapFromParcel(in);

        serverKeyValue = Utils.readStrMapFromParcel(in);

        userExtraByteDatas = in.createByteArray();
        userLog = in.createByteArray();
        crashInfos = in.readString();
        backupRecordPath = in.readString();

        jniLog = in.readString();
        // 以下字段在旧记录中可能不存在
        try {
            // Each trailing field is read in its own try block. A failure on one is logged at
            // debug level and leaves that field at its initializer default, and the later reads
            // are still tried.
            nativeMinidumpPath = in.readString();
        } catch (Throwable e) {
            ELog.debug("old record, with no minidump path");
        }
        try {
            errno = in.readInt();
        } catch (Throwable e) {
            ELog.debug("old record, with no errno");
        }
        try {
            stackUsed = in.readInt();
        } catch (Throwable e) {
            ELog.debug("old record, with no stackUsed");
        }
        try {
            stackSize = in.readInt();
        } catch (Throwable e) {
            ELog.debug("old record, with no stackSize");
        }
        try {
            isRetry = (in.readByte() == 1);
        } catch (Throwable e) {
            ELog.debug("old record, with no isRetry");
        }
        try {
            userSceneTagStr = in.readString();
        } catch (Throwable e) {
            ELog.debug("old record, with no userSceneTagStr");
        }
    }
}
