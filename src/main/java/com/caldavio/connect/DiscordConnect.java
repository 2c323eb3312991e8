package com.caldavio.connect;

import android.text.TextUtils;
import android.util.Log;

import com.caldavio.connect.auth.Authorization;
import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.jni.Core;
import com.caldavio.connect.jni.RelationshipsManager;
import com.caldavio.connect.managers.ActivitiesManager;
import com.caldavio.connect.schema.Action;

import lombok.NonNull;

/**
 * A connection of the native Discord client, made with the token that the storage keeps.
 */
public final class DiscordConnect {
    public static final String LIBRARY = "DiscordConnect";

    private static boolean sTried;

    private final ActivitiesManager activitiesManager;
    private final RelationshipsManager relationshipsManager;

    private DiscordConnect(Core core, EventHandler eventHandler) {
        this.activitiesManager = new ActivitiesManager(new com.caldavio.connect.jni.ActivitiesManager(core), eventHandler);
        this.relationshipsManager = new RelationshipsManager(core);
    }

    /** Loads the native client; later calls do nothing. */
    public static synchronized void initialize() {
        if (sTried) {
            return;
        }
        sTried = true;
        try {
            System.loadLibrary(LIBRARY);
        } catch (UnsatisfiedLinkError e) {
            Log.e(Constants.LOG_TAG, "load lib" + LIBRARY + ".so failed", e);
        }
    }

    /**
     * Connects with the stored token and tells the handler. Throws NativeError, after
     * onConnectFailed, when no token is stored or the client refuses it.
     */
    @NonNull
    public static DiscordConnect connectSync(@NonNull StorageManager storageManager, @NonNull EventHandler eventHandler) {
        Authorization authorization = storageManager.loadAuthorization();
        try {
            if (authorization == null || TextUtils.isEmpty(authorization.accessToken)) {
                throw new NativeError("no authorization stored");
            }
            Core core = new Core(authorization.accessToken);
            eventHandler.onConnected();
            return new DiscordConnect(core, eventHandler);
        } catch (NativeError e) {
            eventHandler.onConnectFailed(e.getMessage());
            throw e;
        }
    }

    public ActivitiesManager getActivitiesManager() {
        return activitiesManager;
    }

    public RelationshipsManager getRelationshipsManager() {
        return relationshipsManager;
    }

    /** What the game hears of the connection; every method does nothing unless overridden. */
    public abstract static class EventHandler {
        /** A deep link routed by DiscordRouter; a join goes on to onActionJoin. */
        public void onAction(@NonNull Action action) {
            if (action instanceof Action.Join) {
                onActionJoin(((Action.Join) action).secret);
            }
        }

        public void onActionJoin(String secret) {
        }

        public void onConnected() {
        }

        public void onConnectFailed(String error) {
        }

        public void onActivitySet() {
        }

        public void onActivitySetFailed(String error) {
        }

        public void onActivityCleared() {
        }
    }
}
