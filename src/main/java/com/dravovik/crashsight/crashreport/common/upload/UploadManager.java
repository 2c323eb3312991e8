package com.dravovik.crashsight.crashreport.common.upload;

import android.content.Context;

import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.Utils;

/**
 * The sender of reports. Only its start is in this tree: the sending itself is not.
 */
public class UploadManager {

    private static UploadManager sInstance;

    private final Context context;

    private UploadManager(Context context) {
        this.context = context;
    }

    public static synchronized UploadManager init(Context context) {
        sInstance = new UploadManager(Utils.getApplicationContext(context));
        ELog.info("[upload] ready, %d upload threads", AsyncTaskHandler.uploadThreadNum);
        return sInstance;
    }
}
