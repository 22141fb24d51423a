/*
 * Checks HeartBeatInfo.fromJson on a full payload, on partial and wrong-typed payloads and on
 * null. It also checks that LogEvent.toString gives JSON holding only the fields that were set.
 */
package com.solvevia.playerexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvevia.playerexts.entities.HeartBeatInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatInfoAndLogEventTest {

    @Test
    public void heartBeatReadsEveryField() throws Exception {
        // timeEvent_live must be read as a long, because 1700000000000 is beyond int range.
        HeartBeatInfo info = HeartBeatInfo.fromJson(new JSONObject("{\"success\":true,\"data\":{"
                + "\"background_live\":\"bg.mp4\",\"title_live\":\"Title\",\"timeEvent_live\":1700000000000,"
                + "\"url_heartbeat\":\"hb\",\"time_request\":30000,\"status\":\"online\",\"source\":\"src.m3u8\"}}"));
        HeartBeatInfo.Data data = info.getData();
        assertTrue(info.getSuccess());
        assertEquals("bg.mp4", data.getBackgroundLive());
        assertEquals("Title", data.getTitleLive());
        assertEquals(1700000000000L, data.getTimeEventLive());
        assertEquals("hb", data.getUrlHeartbeat());
        // time_request is read as given, 30000, when it is present as a number.
        assertEquals(30000, data.getTimeRequest());
        assertEquals("online", data.getStatus());
        assertEquals("src.m3u8", data.getSource());
    }

    @Test
    public void heartBeatFallsBackToDefaults() throws Exception {
        // Without a data object, getData is still non-null, with status "" and time_request
        // defaulting to 60000.
        HeartBeatInfo noData = HeartBeatInfo.fromJson(new JSONObject("{\"success\":true}"));
        assertTrue(noData.getSuccess());
        assertEquals("", noData.getData().getStatus());
        assertEquals(60000, noData.getData().getTimeRequest());

        HeartBeatInfo wrongTypes = HeartBeatInfo.fromJson(
                new JSONObject("{\"success\":\"yes\",\"data\":{\"time_request\":\"soon\",\"source\":5}}"));
        assertFalse(wrongTypes.getSuccess());
        assertEquals(60000, wrongTypes.getData().getTimeRequest());
        assertEquals("", wrongTypes.getData().getSource());

        // Null input gives success false and a null Data, unlike the missing-data case above, so
        // getData must be null-checked.
        HeartBeatInfo none = HeartBeatInfo.fromJson(null);
        assertFalse(none.getSuccess());
        assertNull(none.getData());
    }

    @Test
    public void logEventLeavesOutEmptyFields() throws Exception {
        LogEvent event = new LogEvent();
        event.setEvent("play");
        event.setVideoID("v1");
        // Emitted under the JSON key "size", not sizeBuffer.
        event.setSizeBuffer("2048");
        // A null pageId is left out of the output entirely.
        event.setPageId(null);
        Map<String, String> extra = new HashMap<>();
        extra.put("player", "p1");
        // Extra entries join the top level of the JSON, here as "player".
        event.putExtraData(extra);

        JSONObject json = new JSONObject(event.toString());
        // Exactly four keys: event, videoID, size and player. Fields never set do not appear.
        assertEquals(4, json.length());
        assertEquals("play", json.getString("event"));
        assertEquals("v1", json.getString("videoID"));
        assertEquals("2048", json.getString("size"));
        assertEquals("p1", json.getString("player"));
        assertFalse(json.has("pageId"));
    }
}
