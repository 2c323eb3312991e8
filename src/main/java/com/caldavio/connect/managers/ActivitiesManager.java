package com.caldavio.connect.managers;

import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.gson.Serializers;
import com.caldavio.connect.schema.Activity;

/**
 * The player's rich presence: the native client keeps it as JSON; the connection's handler hears
 * of each change.
 */
public class ActivitiesManager {
    /** What a share of the activity invites to. */
    public enum ActionType {
        JOIN
    }

    private final com.caldavio.connect.jni.ActivitiesManager nativeManager;
    private final DiscordConnect.EventHandler eventHandler;

    public ActivitiesManager(com.caldavio.connect.jni.ActivitiesManager nativeManager, DiscordConnect.EventHandler eventHandler) {
        this.nativeManager = nativeManager;
        this.eventHandler = eventHandler;
    }

    public void update(Activity activity) {
        try {
            nativeManager.update(Serializers.gson.toJson(activity));
        } catch (NativeError e) {
            eventHandler.onActivitySetFailed(e.getMessage());
            return;
        }
        eventHandler.onActivitySet();
    }

    /** The activity that is set, or null. */
    public Activity get() {
        return nativeManager.get();
    }

    public void clear() {
        nativeManager.clear();
        eventHandler.onActivityCleared();
    }
}
