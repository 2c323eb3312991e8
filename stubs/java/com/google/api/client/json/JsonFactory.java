package com.google.api.client.json;

/** Stand-in for the Google HTTP client (google-http-client): a JSON factory; the stand-in models use org.json. */
public abstract class JsonFactory {
}
