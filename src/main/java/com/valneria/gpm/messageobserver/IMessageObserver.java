package com.valneria.gpm.messageobserver;

/**
 * Receives one text message from the SDK, e.g. a log line or an fps notice for the game.
 */
public interface IMessageObserver {
    void onMessage(String message);
}
