/*
 * Wraps JSONObject.opt in typed readers that never throw on a missing key or a wrong type and
 * return a fixed default instead.
 */
package com.solvevia.playerexts;

import org.json.JSONObject;

public class PlayerConfig {

    /**
     * Reads one value from a JSON object. A missing or wrong-typed value gives the default: false,
     * "", 0, -1 for an int (the "unset" marker HeartBeatInfo.Data expects) and null for an object.
     */
    public static class JsonReader {

        public boolean getBoolean(String key, JSONObject object) {
            Object value = object.opt(key);
            // The string "true" is not a Boolean, so it reads as false, as "yes" does in
            // HeartBeatInfoAndLogEventTest.
            return value instanceof Boolean && (Boolean) value;
        }

        public String getString(String key, JSONObject object) {
            Object value = object.opt(key);
            return value instanceof String ? (String) value : "";
        }

        public long getLong(String key, JSONObject object) {
            Object value = object.opt(key);
            // Any Number converts, with 2.9 truncated to 2 by longValue. A numeric string such as
            // "30" is not a Number and gives 0.
            return value instanceof Number ? ((Number) value).longValue() : 0;
        }

        public int getInt(String key, JSONObject object) {
            Object value = object.opt(key);
            // intValue wraps values outside int range. A stored -1 can't be told apart from a
            // missing key.
            return value instanceof Number ? ((Number) value).intValue() : -1;
        }

        public JSONObject getJsonObject(String key, JSONObject object) {
            // optJSONObject gives null when the key is absent or the value is not an object.
            return object.optJSONObject(key);
        }
    }
}
