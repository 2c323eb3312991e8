/*
 * Push event kinds, each with a fixed int code; getValue gives the number stored in
 * INTLPushResult.type_.
 */
package com.fenvitix.api.push;

public enum INTLPushType {
    REMOTE_NOTIFICATION_FOREGROUND(1),
    REMOTE_NOTIFICATION_ClICK(2);

    private final int value;

    INTLPushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
