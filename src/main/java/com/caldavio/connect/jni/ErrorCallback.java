package com.caldavio.connect.jni;

import lombok.NonNull;

/**
 * How the native client reports a failed call: its code and message.
 */
public interface ErrorCallback {
    void onError(int code, @NonNull String message);
}
