package com.fenvitix.discord;

/**
 * Both methods are implemented natively; calling before the library loads throws
 * UnsatisfiedLinkError.
 */
public class DiscordJni {
    public static native void Register();
    public static native void DisconnectClient();
}
