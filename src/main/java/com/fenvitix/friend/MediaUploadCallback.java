/*
 * Converts the GraphResponse of a Facebook Graph request into an INTLResult that carries the
 * method id and seqId given at construction, and passes it to IT.onPluginRetCallback under
 * observer 201.
 */
package com.fenvitix.friend;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fenvitix.api.INTLResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

class MediaUploadCallback implements GraphRequest.Callback {

    private boolean isVideo = false;
    protected int methodId;
    protected String seqId;

    public MediaUploadCallback(boolean isVideo, int methodid, String seqId) {
        super();
        this.isVideo = isVideo;
        this.methodId = methodid;
        this.seqId = seqId;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        // A null response gives ret code -1 and second code -1, with a fixed message.
        if (response == null) {
            INTLLog.w("[" + seqId + "]upload media failed with null response");
            INTLResult errorResult = new INTLResult(methodId, -1, -1, "upload media failed with null response");
            IT.onPluginRetCallback(201, errorResult, seqId);
            return;
        }

        // A non-null response.getError() is reported as ret code 9999, passing its getErrorCode() as the
        // second code.
        if (response.getError() != null) {
            INTLLog.w("[" + seqId + "]upload media failed : " + response.getError());
            INTLResult errorResult = new INTLResult(methodId, 9999, response.getError().getErrorCode(), "upload media failed : " + response.getError());
            IT.onPluginRetCallback(201, errorResult, seqId);
            return;
        }

        // Any non-null response without an error counts as success with codes 0 and 0; the
        // response body itself is never read.
        INTLLog.i("[" + seqId + "]upload media complete");
        INTLResult successResult = new INTLResult(methodId, 0, 0, "");
        IT.onPluginRetCallback(201, successResult, seqId);
    }
}
