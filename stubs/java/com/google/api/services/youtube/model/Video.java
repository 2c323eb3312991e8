package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a video. */
public class Video extends GenericJson {
    public Video setSnippet(VideoSnippet snippet) {
        set("snippet", snippet);
        return this;
    }

    public Video setStatus(VideoStatus status) {
        set("status", status);
        return this;
    }

    public VideoStatus getStatus() {
        return get("status", VideoStatus.class);
    }
}
