package com.belmeno.tgpatask.transceivertool.constant;

public final class ConfigConsts {
    public static final String LOG_TAG = "TransceiverTool";
    /** The QoS records that outlive the process, under the app's external files dir. */
    public static final String QOSLOCALFILE = "ENQSDK/qos_record.json";

    private ConfigConsts() {
    }
}
