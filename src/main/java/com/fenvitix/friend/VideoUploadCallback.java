package com.fenvitix.friend;

import com.facebook.GraphRequest;
import com.fenvitix.foundation.INTLLog;

/**
 * A gaming video upload: its outcome is reported as MediaUploadCallback does; its progress is
 * logged.
 */
class VideoUploadCallback extends MediaUploadCallback implements GraphRequest.OnProgressCallback {

    public VideoUploadCallback(int methodid, String seqId) {
        super(true, methodid, seqId);
    }

    @Override
    public void onProgress(long current, long max) {
        INTLLog.i("[" + seqId + "]upload video progress : " + current + " / " + max);
    }
}
