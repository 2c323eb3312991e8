/*
 * Java front for the native relationship lookup. It copies the native handle from a Core and
 * forwards get, with its refresh flag and callback, to native code.
 */
package com.caldavio.connect.jni;

import com.caldavio.connect.schema.Relationship;

import lombok.NonNull;

public final class RelationshipsManager {
    private long discordConnectNativePointer;

    public RelationshipsManager(@NonNull Core core) {
        this.discordConnectNativePointer = core.nativeRef;
    }

    /** Get the viewer's relationships
     * @param callback callback to tell when it's done
     * */
    public void get(boolean refresh, GetCallback callback){
        get(discordConnectNativePointer, refresh, callback);
    }
    private native void get(long discordConnectNativePointer, boolean refresh, GetCallback callback);

    /**
     * Results arrive through onRelationshipGet, and failures through the inherited ErrorCallback
     * methods.
     */
    public interface GetCallback extends ErrorCallback {
        void onRelationshipGet(Relationship[] friends);
    }
}
