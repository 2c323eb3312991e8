package com.google.api.client.http;

/** Stand-in for the Google HTTP client (google-http-client): a transport; the requests of the stand-in clients go through HttpURLConnection. */
public abstract class HttpTransport {
}
