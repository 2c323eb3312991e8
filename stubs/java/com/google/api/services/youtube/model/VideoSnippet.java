package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a video's snippet. */
public class VideoSnippet extends GenericJson {
    public VideoSnippet setDescription(String description) {
        set("description", description);
        return this;
    }

    public VideoSnippet setTitle(String title) {
        set("title", title);
        return this;
    }
}
