package com.google.api.client.util;

/** Stand-in for the Google HTTP client's back-off policy (google-http-client); the stand-ins retry nothing. */
public class ExponentialBackOff {
}
