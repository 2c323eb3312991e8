package com.dravovik.crashsight;

/**
 * The app's settings for init2. Unset values leave what the SDK found itself (manifest, package,
 * device). Each text is cut to 100 characters by init2.
 */
public class CrashSightStrategy {

    private int uploadThreadNum = 0;
    private String logPath = null;
    private String appVersion = null;
    private boolean replaceOldChannel = true;
    private String appChannel = null;
    private String appPackageName = null;
    private String deviceID = null;
    private String deviceModel = null;
    private boolean uploadProcess = true;
    private boolean crashSightLogUpload = false;

    /**
     * Positive values set the upload threads; 0 keeps the SDK's own count.
     */
    public int getUploadThreadNum() {
        return uploadThreadNum;
    }

    public void setUploadThreadNum(int uploadThreadNum) {
        this.uploadThreadNum = uploadThreadNum;
    }

    /**
     * The app's log file that is attached to crash reports.
     */
    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * True: a non-empty channel given here replaces the one kept from earlier launches. False:
     * the kept channel is restored.
     */
    public boolean isReplaceOldChannel() {
        return replaceOldChannel;
    }

    public void setReplaceOldChannel(boolean replaceOldChannel) {
        this.replaceOldChannel = replaceOldChannel;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public boolean isUploadProcess() {
        return uploadProcess;
    }

    public void setUploadProcess(boolean uploadProcess) {
        this.uploadProcess = uploadProcess;
    }

    public boolean isCrashSightLogUpload() {
        return crashSightLogUpload;
    }

    public void setCrashSightLogUpload(boolean crashSightLogUpload) {
        this.crashSightLogUpload = crashSightLogUpload;
    }
}
