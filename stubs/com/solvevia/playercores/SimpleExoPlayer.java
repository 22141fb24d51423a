/*
 * Stand-in for the media player, a renderer that is not part of this project. It plays nothing and
 * reports position 0; it keeps what LoadUrlTask hands it in public fields, so a caller can read
 * what would have been played.
 */
package com.solvevia.playercores;

import com.solvevia.playerexts.callbacks.OnPreparePlayer;
import com.solvevia.playerexts.entities.HeartBeatInfo;

public class SimpleExoPlayer {
    public volatile String url;
    public volatile String extension;
    public volatile String streamKey;
    public volatile OnPreparePlayer listener;
    public volatile HeartBeatInfo heartBeatInfo;
    public volatile boolean heartBeatFromHeader;

    public long getCurrentPosition() {
        return 0;
    }

    /** Takes the media to play. */
    public void a(String url, String extension, String streamKey, OnPreparePlayer listener) {
        this.url = url;
        this.extension = extension;
        this.streamKey = streamKey;
        this.listener = listener;
    }

    /** Takes a heartbeat, and whether it came from a response header. */
    public void a(HeartBeatInfo heartBeatInfo, boolean fromHeader) {
        this.heartBeatInfo = heartBeatInfo;
        this.heartBeatFromHeader = fromHeader;
    }

    /** Drops the media it kept. */
    public void e() {
        url = null;
        extension = null;
        streamKey = null;
        listener = null;
    }

    /** Drops the heartbeat it kept. */
    public void b() {
        heartBeatInfo = null;
        heartBeatFromHeader = false;
    }
}
