package com.fenvitix.common;

import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.DiscordLoginSession;
import com.fenvitix.discord.DiscordJni;

/**
 * The Discord login sessions and the connection in use; a new one replaces (and closes) the old.
 */
public class DiscordAccountManager {
    /** Asked for when the login names no scopes: the user, and the friends list. */
    public static final String DEFAULT_SCOPES = "identify relationships.read";

    public static DiscordLoginSession discordLoginSession;
    public static DiscordLoginSession.ClientExchange discordLoginSessionClientExchange;
    private static DiscordConnect discordConnect;

    public static void discordLoginSessionStart(DiscordLoginSession session, DiscordLoginSession.ClientExchange clientExchange) {
        discordLoginSessionInvalidate();
        discordLoginSession = session;
        discordLoginSessionClientExchange = clientExchange;
    }

    public static void discordLoginSessionInvalidate() {
        if (discordLoginSession != null) {
            discordLoginSession.close();
            discordLoginSession = null;
        }
        if (discordLoginSessionClientExchange != null) {
            discordLoginSessionClientExchange.close();
            discordLoginSessionClientExchange = null;
        }
    }

    /** The game's app, its callback URI, and the scopes (separated by spaces or commas). */
    public static DiscordLoginSession.ClientExchange.Request createOAuth2ClientExchangeRequest(String scopes) {
        String asked = scopes == null || scopes.trim().isEmpty() ? DEFAULT_SCOPES : scopes.trim();
        return new DiscordLoginSession.ClientExchange.Request(DiscordUtil.getDiscordAPPID(),
                DiscordConstants.getCallbackUriClient(), asked.split("[\\s,]+"));
    }

    public static void discordConnectStart(DiscordConnect connect) {
        discordConnect = connect;
    }

    /** Disconnects the client of the connection in use. */
    public static void discordConnectInvalidate() {
        if (discordConnect != null) {
            DiscordJni.DisconnectClient();
            discordConnect = null;
        }
    }
}
