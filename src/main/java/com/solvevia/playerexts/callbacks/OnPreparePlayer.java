/*
 * Two callbacks: an error code with its message, or a heartbeat's status, background, title, event
 * time and source.
 */
package com.solvevia.playerexts.callbacks;

/**
 * Handed in by the app to hear how preparing a stream went.
 */
public interface OnPreparePlayer {

    void onPrepareContentError(int code, String message);

    void onHeartBeat(String status, String backgroundLive, String titleLive, long timeEventLive, String source);
}
