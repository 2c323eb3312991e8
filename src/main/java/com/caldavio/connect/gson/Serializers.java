/*
 * Shared Gson instance that maps camelCase field names to snake_case JSON names, so expiresInSecs
 * becomes expires_in_secs.
 */
package com.caldavio.connect.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Serializers {
    public static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
}
