package com.google.android.gms.games;

import android.app.Activity;

/** Stand-in for Play Games v2 (play-services-games-v2, not served): the clients. */
public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.context();
        return new GamesSignInClient();
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        PlayGamesSdk.context();
        return GameStatsClient.sInstance;
    }

    private PlayGames() {
    }
}
