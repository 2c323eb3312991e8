package com.caldavio.connect.errors;

/**
 * An error raised by the native Discord client.
 */
public class NativeError extends RuntimeException {
    public NativeError(String message) {
        super(message);
    }

    /** The deep link is no action URL, or lacks what its action needs. */
    public static class InvalidActionUrl extends NativeError {
        public InvalidActionUrl(String message) {
            super(message);
        }
    }

    /** The deep link names an action that this client does not handle. */
    public static class UnsupportedAction extends NativeError {
        public UnsupportedAction(String message) {
            super(message);
        }
    }
}
