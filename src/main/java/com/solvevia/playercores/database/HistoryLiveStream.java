/*
 * Holds one history row as five Strings, the timestamp included, set only by the constructor and
 * read by DatabaseHandler.addHistory. The table stores that timestamp as INTEGER.
 */
package com.solvevia.playercores.database;

/**
 * One watch-history row.
 */
public class HistoryLiveStream {
    private String deviceId;
    private String timestamp;
    private String watchDuration;
    private String link;
    private String linkLast;

    /**
     * All five arguments are Strings, so swapping two of them still compiles. Keep them in the
     * order deviceId, timestamp, watchDuration, link, linkLast.
     */
    public HistoryLiveStream(String deviceId, String timestamp, String watchDuration, String link, String linkLast) {
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.watchDuration = watchDuration;
        this.link = link;
        this.linkLast = linkLast;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getWatchDuration() {
        return watchDuration;
    }

    public String getLink() {
        return link;
    }

    public String getLinkLast() {
        return linkLast;
    }
}
