package com.google.api.client.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Stand-in for the Google HTTP client's JSON model base (google-http-client): a model over a JSON object; toString is its JSON. */
public class GenericJson {
    protected JSONObject json = new JSONObject();

    public static <T extends GenericJson> T parse(JSONObject json, Class<T> type) throws IOException {
        try {
            T model = type.getConstructor().newInstance();
            model.json = json;
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    public static <T extends GenericJson> T parse(String text, Class<T> type) throws IOException {
        try {
            return parse(new JSONObject(text), type);
        } catch (JSONException e) {
            throw new IOException("bad JSON: " + text, e);
        }
    }

    protected void set(String key, Object value) {
        try {
            json.put(key, value instanceof GenericJson ? ((GenericJson) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The member object as a model, else null. */
    protected <T extends GenericJson> T get(String key, Class<T> type) {
        JSONObject member = json.optJSONObject(key);
        try {
            return member == null ? null : parse(member, type);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Always gives the JSON text here, while the library's GenericJson gives JSON only when a
        // JsonFactory is set.
        return json.toString();
    }
}
