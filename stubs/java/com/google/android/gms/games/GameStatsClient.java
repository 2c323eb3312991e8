/*
 * Stand-in for Play Games v2 (play-services-games-v2, not served): recorded events wait in a
 * buffer until an upload is asked for; the upload logs them (tag PlayGames) and empties the buffer.
 */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class GameStatsClient {
    static final GameStatsClient sInstance = new GameStatsClient();

    private final List<PlayerGameEvent> buffer = new ArrayList<>();

    public synchronized Task<Void> recordEvent(PlayerGameEvent event) {
        buffer.add(event);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> recordEvents(List<PlayerGameEvent> events) {
        buffer.addAll(events);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> requestEventsUpload() {
        Log.i(PlayGamesSdk.TAG, "uploaded " + buffer.size() + " event(s): " + buffer);
        buffer.clear();
        return Tasks.forResult(null);
    }
}
