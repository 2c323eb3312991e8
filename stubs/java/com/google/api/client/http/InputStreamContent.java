package com.google.api.client.http;

import java.io.InputStream;

/** Stand-in for the Google HTTP client (google-http-client): content from a stream. */
public class InputStreamContent {
    private final String type;
    private final InputStream inputStream;
    private long length = -1;

    public InputStreamContent(String type, InputStream inputStream) {
        this.type = type;
        // This stub keeps a null stream, unlike the Google HTTP client, which throws
        // NullPointerException.
        this.inputStream = inputStream;
    }

    public InputStreamContent setLength(long length) {
        this.length = length;
        return this;
    }

    public String getType() {
        return type;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }
}
