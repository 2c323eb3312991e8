/*
 * Thin Java front for the native activity calls. It copies the native handle from a Core once, at
 * construction, and passes it to each native clear, get and update method.
 */
package com.caldavio.connect.jni;

import com.caldavio.connect.schema.Activity;

import lombok.NonNull;

public final class ActivitiesManager {
    private long discordConnectNativePointer;

    public ActivitiesManager(@NonNull Core core) {
        this.discordConnectNativePointer = core.nativeRef;
    }

    /** Clear the activity */
    public void clear() {
        clear(this.discordConnectNativePointer);
    }

    public Activity get() {
        return get(this.discordConnectNativePointer);
    }

    /** Update the activity */
    public void update(String json){
        update(this.discordConnectNativePointer,json);
    }

    private native void clear(long discordConnectNativePointer);
    private native Activity get(long discordConnectNativePointer);
    private native void update(long discordConnectNativePointer,String json);
}
