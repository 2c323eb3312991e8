/*
 * Gson adapter for a party size that reads either an object with current and max fields or a
 * two-element array. It always writes the array form. Any other token makes read throw an
 * IOException, which SneakyThrows lets escape without a throws clause.
 */
package com.caldavio.connect.gson;

import com.caldavio.connect.schema.Activity;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import lombok.SneakyThrows;

public class PartySizeTypeAdapter extends TypeAdapter<Activity.Party.Size> {

    @Override
    @SneakyThrows
    public Activity.Party.Size read(JsonReader in) {
        int current;
        int max;

        // there's two ways of serializing this
        switch (in.peek()) {
            case BEGIN_OBJECT:
                // Fields missing from the object stay -1: {"max":4} yields current -1, max 4.
                // Unknown names are skipped.
                current = -1; max = -1;
                in.beginObject();
                while (in.hasNext()) {
                    switch (in.nextName()) {
                        case "current":
                            current = in.nextInt();
                            break;
                        case "max":
                            max = in.nextInt();
                            break;
                        default:
                            in.skipValue();
                    }
                }
                in.endObject();
                return new Activity.Party.Size(current, max);
            case BEGIN_ARRAY:
                in.beginArray();
                // The array form is positional: [2,4] means current 2, max 4.
                current = in.nextInt();
                max = in.nextInt();
                Activity.Party.Size size = new Activity.Party.Size(current, max);
                in.endArray();
                return size;
        }

        throw new IOException("invalid party size gson");
    }

    @Override
    public void write(JsonWriter out, Activity.Party.Size value) throws IOException {
        // use the array version
        out.beginArray();
        // Writes [current, max], which read accepts again through its array branch.
        out.value(value.current);
        out.value(value.max);
        out.endArray();
    }
}
