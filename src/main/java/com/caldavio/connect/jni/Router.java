package com.caldavio.connect.jni;

import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.schema.Action;

import lombok.NonNull;

public final class Router {
    /**
     * Parses a deep link of the Discord app into its Action.
     *
     * @throws NativeError.InvalidActionUrl when the URL is no action URL or lacks its arguments
     * @throws NativeError.UnsupportedAction when the action is unknown
     */
    @NonNull
    public static native Action route(@NonNull String url);

    private Router() {
    }
}
