package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the YouTube Data API model (google-api-services-youtube): a channel list. */
public class ChannelListResponse extends GenericJson {
    /**
     * Parses a new list each call; the library returns its stored items list.
     */
    public List<Channel> getItems() {
        JSONArray items = json.optJSONArray("items");
        if (items == null) {
            return null;
        }
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                channels.add(parse(items.optJSONObject(i), Channel.class));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return channels;
    }
}
