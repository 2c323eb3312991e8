/*
 * A named event whose properties keep their insertion order; build copies them, so later
 * addProperty calls leave events already built unchanged.
 */
package com.google.android.gms.games.playergameevent;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Play Games v2 (play-services-games-v2, not served): a named event with typed properties. */
public class PlayerGameEvent {
    private final String name;
    private final Map<String, Object> properties;

    private PlayerGameEvent(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return name + properties;
    }

    public static class Builder {
        private final String name;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder addProperty(String key, long value) {
            return put(key, value);
        }

        public Builder addProperty(String key, double value) {
            return put(key, value);
        }

        public Builder addProperty(String key, String value) {
            return put(key, value);
        }

        public Builder addProperty(String key, boolean value) {
            return put(key, value);
        }

        private Builder put(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(name, new LinkedHashMap<>(properties));
        }
    }
}
