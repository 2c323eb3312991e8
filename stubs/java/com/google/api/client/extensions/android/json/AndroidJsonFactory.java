package com.google.api.client.extensions.android.json;

import com.google.api.client.json.JsonFactory;

/** Stand-in for the Google HTTP client's Android JSON factory (google-http-client-android). */
public class AndroidJsonFactory extends JsonFactory {
}
