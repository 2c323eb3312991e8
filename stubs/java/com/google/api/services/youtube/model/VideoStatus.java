package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/**
 * Stand-in for the YouTube Data API model (google-api-services-youtube): a video's status
 * (s: setPrivacyStatus, p: getUploadStatus, o: getFailureReason).
 */
public class VideoStatus extends GenericJson {
    public VideoStatus s(String privacyStatus) {
        set("privacyStatus", privacyStatus);
        return this;
    }

    public String p() {
        return json.optString("uploadStatus", null);
    }

    public String o() {
        return json.optString("failureReason", null);
    }
}
