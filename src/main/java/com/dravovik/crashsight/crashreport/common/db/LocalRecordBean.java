package com.dravovik.crashsight.crashreport.common.db;

/**
 * A record that a process kept for its next launch (e.g. type 4: its last ANR), as DbManager
 * stores it.
 */
public class LocalRecordBean {
    public long _id = -1;
    public String recordProcess;
    public byte[] datas;
}
