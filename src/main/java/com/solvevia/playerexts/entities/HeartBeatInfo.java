/*
 * Parses a heartbeat response JSON into a success flag plus a nested Data record describing a live
 * event and its request interval. HeartBeatInfo.fromJson reads the top level and hands the "data"
 * object to Data.fromJson. Both read values through PlayerConfig.JsonReader and fall back to
 * default-constructed objects when given null. Data.getTimeRequest replaces an unset interval with
 * TIME_REQUEST_DEFAULT.
 */
package com.solvevia.playerexts.entities;

import android.support.annotation.NonNull;

import com.solvevia.playerexts.PlayerConfig;

import org.json.JSONObject;

public class HeartBeatInfo {

    private boolean success;
    private Data data;

    public HeartBeatInfo() {
        success = false;
        data = null;
    }

    /**
     * A null object gives success false and data null; a non-null one always gets a Data instance,
     * because Data.fromJson never returns null.
     */
    public static HeartBeatInfo fromJson(JSONObject object) {
        if (object != null) {
            PlayerConfig.JsonReader jsonReader = new PlayerConfig.JsonReader();
            HeartBeatInfo heartBeatInfo = new HeartBeatInfo();
            heartBeatInfo.setSuccess(jsonReader.getBoolean("success", object));
            heartBeatInfo.setData(Data.fromJson(jsonReader.getJsonObject("data", object)));
            return heartBeatInfo;
        }
        return new HeartBeatInfo();
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Data is printed through its own toString, or as "null" when absent.
     */
    @Override
    @NonNull
    public String toString() {
        return "\n" +
                "Success: " + success + "\n" +
                "Data: " + data;
    }

    public static class Data {
        /**
         * Returned by getTimeRequest in place of the -1 sentinel.
         */
        public final static int TIME_REQUEST_DEFAULT = 60000;
        private String backgroundLive;
        private String titleLive;
        private long timeEventLive;
        private String urlHeartbeat;
        private int timeRequest;
        private String status;
        private String source;
        public Data() {
            backgroundLive = "";
            titleLive = "";
            urlHeartbeat = "";
            // -1 marks "not set" and is what getTimeRequest replaces with the default; the other
            // fields start empty or zero.
            timeRequest = -1;
            timeEventLive = 0;
            status = "";
            source = "";
        }

        /**
         * Null input yields a Data holding the constructor's defaults instead of null, which keeps
         * getData non-null after any top-level parse of a non-null object.
         */
        static Data fromJson(JSONObject object) {
            if (object != null) {
                PlayerConfig.JsonReader jsonReader = new PlayerConfig.JsonReader();
                Data data = new Data();
                data.setBackgroundLive(jsonReader.getString("background_live", object));
                data.setTitleLive(jsonReader.getString("title_live", object));
                // Keys are matched exactly as written, including the mixed-case "timeEvent_live";
                // a different spelling in the response leaves the field at whatever JsonReader
                // returns for a key it cannot find.
                data.setTimeEventLive(jsonReader.getLong("timeEvent_live", object));
                data.setUrlHeartbeat(jsonReader.getString("url_heartbeat", object));
                data.setTimeRequest(jsonReader.getInt("time_request", object));
                data.setStatus(jsonReader.getString("status", object));
                data.setSource(jsonReader.getString("source", object));
                return data;
            }
            return new Data();
        }

        public String getBackgroundLive() {
            return backgroundLive;
        }

        public void setBackgroundLive(String backgroundLive) {
            this.backgroundLive = backgroundLive;
        }

        public String getTitleLive() {
            return titleLive;
        }

        public void setTitleLive(String titleLive) {
            this.titleLive = titleLive;
        }

        public long getTimeEventLive() {
            return timeEventLive;
        }

        public void setTimeEventLive(long timeEventLive) {
            this.timeEventLive = timeEventLive;
        }

        public String getUrlHeartbeat() {
            return urlHeartbeat;
        }

        public void setUrlHeartbeat(String urlHeartbeat) {
            this.urlHeartbeat = urlHeartbeat;
        }

        // -1 means no interval was set
        public int getTimeRequest() {
            // Only the exact value -1 is swapped: a stored -1 returns 60000, 30000 returns 30000,
            // and 0 or other negatives are returned unchanged.
            return timeRequest == -1 ? TIME_REQUEST_DEFAULT : timeRequest;
        }

        public void setTimeRequest(int timeRequest) {
            this.timeRequest = timeRequest;
        }

        @Override
        @NonNull
        public String toString() {
            // Prints the raw timeRequest, so an unset interval shows as -1 rather than the
            // default, and status and source are not included.
            return "\n" +
                    "BackgroundLive: " + backgroundLive + "\n" +
                    "TitleLive: " + titleLive + "\n" +
                    "TimeEventLive: " + timeEventLive + "\n" +
                    "UrlHeartbeat: " + urlHeartbeat + "\n" +
                    "TimeRequest: " + timeRequest;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
