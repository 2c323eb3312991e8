package com.fenvitix.discord;

import com.caldavio.connect.DiscordConnect;

/**
 * Both methods are implemented natively, in the Discord client's library, which the first use
 * loads.
 */
public class DiscordJni {
    static {
        DiscordConnect.initialize();
    }

    public static native void Register();
    public static native void DisconnectClient();
}
