package com.caldavio.connect.schema;

import com.caldavio.connect.gson.PartySizeTypeAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.util.List;

import lombok.Value;

/**
 * The game's rich presence: what the player does, shown to friends, with a party that they can
 * join by its secret.
 */
@Value
public class Activity {
    /** The activity can be joined (by its join secret). */
    public static final int FLAG_JOIN = 1 << 1;

    public Type type;
    public long applicationId;
    public String name;
    public Platform platform;
    public List<Platform> supportedPlatforms;
    public String url;
    public String state;
    public String details;
    public Timestamp timestamps;
    public Assets assets;
    public Party party;
    public Secrets secrets;
    public int flags;

    public enum Type {
        Playing
    }

    public enum Platform {
        ANDROID, IOS, DESKTOP
    }

    @Value
    public static class Assets {
        public String largeImage;
        public String largeText;
        public String smallImage;
        public String smallText;
    }

    /** Start and end in epoch milliseconds; no end when null. */
    @Value
    public static class Timestamp {
        public long start;
        public Long end;
    }

    @Value
    public static class Secrets {
        public String join;
        public String spectate;
    }

    @Value
    public static class Party {
        public String id;
        public Size size;

        @Value
        @JsonAdapter(PartySizeTypeAdapter.class)
        public static class Size {
            public int current;
            public int max;
        }
    }
}
