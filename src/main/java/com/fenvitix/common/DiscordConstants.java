package com.fenvitix.common;

/**
 * Fixed Discord channel identifiers; id 26 must stay paired with the name "Discord".
 */
public class DiscordConstants {
    public static final String DISCORD_PLUGIN = "INTLDiscord";
    public static final int DISCORD_CHANNEL_ID = 26;
    public static final String DISCORD_CHANNEL = "Discord";
    public static final String COMMON_WEB_URL_ACTION_PATH = "jssdk/webview-thirdlogin.html";
    public static final String LABEL_DISCORD_CONFIG_WEB_URL = "DISCORD_CONFIG_WEB_URL";

    public static final String DISCORD_VERSION = "1.5.10839";

    /** Where the Discord login page answers the game (the app's own scheme, see the manifest). */
    public static String getCallbackUriClient() {
        return "discord-" + DiscordUtil.getDiscordAPPID() + "://authorize/callback";
    }
}
