package com.caldavio.connect;

/**
 * Names shared by the Discord Connect parts: the log tag and the intent actions between the game
 * and the Discord app.
 */
public final class Constants {
    public static final String LOG_TAG = "DiscordConnect";

    /** The action of the deep links that the Discord app sends to the game (e.g. a join). */
    public static final String ACTION_SDK = "com.caldavio.connect.action.SDK";

    /** The action that asks the Discord app to share the game's current activity. */
    public static final String ACTION_SHARE = "com.caldavio.connect.action.SHARE";

    private Constants() {
    }
}
