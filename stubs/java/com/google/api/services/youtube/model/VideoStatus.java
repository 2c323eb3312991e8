package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a video's status. */
public class VideoStatus extends GenericJson {
    public VideoStatus setPrivacyStatus(String privacyStatus) {
        set("privacyStatus", privacyStatus);
        return this;
    }

    public String getUploadStatus() {
        return json.optString("uploadStatus", null);
    }

    public String getFailureReason() {
        return json.optString("failureReason", null);
    }
}
