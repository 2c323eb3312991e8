package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a channel. */
public class Channel extends GenericJson {
}
