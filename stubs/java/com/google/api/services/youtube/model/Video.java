package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a video (r: setSnippet, s: setStatus, o: getStatus). */
public class Video extends GenericJson {
    public Video r(VideoSnippet snippet) {
        set("snippet", snippet);
        return this;
    }

    public Video s(VideoStatus status) {
        set("status", status);
        return this;
    }

    public VideoStatus o() {
        return get("status", VideoStatus.class);
    }
}
