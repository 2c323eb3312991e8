package com.google.api.client.http.apache;

import com.google.api.client.http.HttpTransport;

/** Stand-in for the Google HTTP client's Apache transport (google-http-client). */
public class ApacheHttpTransport extends HttpTransport {
}
