/*
 * Holds one playback or ad log record as string fields and turns it into a flat JSONObject for
 * sending or printing. Callers fill the fields through setters and may attach a map of extra
 * key/value pairs with putExtraData. toJSOnObject then starts from that map and writes each
 * non-empty field on top of it under a fixed key. Every field starts as an empty string, so
 * anything left unset is simply absent from the output, and toString returns the same JSON as
 * text.
 */
package com.solvevia.playerexts;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogEvent {

    /**
     * The three pairs of code values reuse "1", "2" and "3", so the same string appears in several
     * groups; a value only has meaning together with the field it is written to.
     */
    public static final String PLAY_TYPE = "1";
    public static final String REPLAY_TYPE = "2";

    public static final String VIDEO_DEMAND = "1";
    public static final String LIVESTREAM = "2";

    public static final String TYPE_VIDEO = "2";
    public static final String TYPE_ADS = "3";

    //common
    private String event;
    private String videoID;
    private String videoTarget;
    private String itemId;
    private String pageId;
    private String tagId;
    private String videoTimeStamp;
    private String pType;
    private String extra;
    private String logType;
    private String ctime;
    private String vdu;
    private String pdu;
    //Ads
    private String bannerID;
    private String aType;
    private String dur;
    private String adVolume;
    private String aview;


    private String bw;
    private String error;
    private String tts;
    private String apb;

    private String size;
    private String dropFrame;
    /**
     * Additional pairs merged into the JSON output; replaced as a whole by putExtraData.
     */
    private Map<String,String > extraLog = new HashMap<>();

    /**
     * Starting every field at "" rather than null lets putDataJson drop unset fields uniformly.
     */
    public LogEvent() {
        event = "";
        videoID = "";
        videoTarget = "";
        itemId = "";
        pageId = "";
        tagId = "";
        videoTimeStamp = "";
        pType = "";
        extra = "";
        logType = "";
        ctime = "";
        vdu = "";
        pdu = "";
        bannerID = "";
        aType = "";
        dur = "";
        bw = "";
        error = "";
        tts = "";
        apb = "";
        size = "";
        dropFrame = "";
        adVolume = "";
        aview = "";
    }

    public String getVideoTimeStamp() {
        return videoTimeStamp;
    }

    public void setVideoTimeStamp(String videoTimeStamp) {
        this.videoTimeStamp = videoTimeStamp;
    }

    public String getpType() {
        return pType;
    }

    public void setpType(String pType) {
        this.pType = pType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getVdu() {
        return vdu;
    }

    public void setVdu(String vdu) {
        this.vdu = vdu;
    }

    public String getPdu() {
        return pdu;
    }

    public void setPdu(String pdu) {
        this.pdu = pdu;
    }

    public String getBannerID() {
        return bannerID;
    }

    public void setBannerID(String bannerID) {
        this.bannerID = bannerID;
    }

    public String getaType() {
        return aType;
    }

    public void setaType(String aType) {
        this.aType = aType;
    }

    public String getDur() {
        return dur;
    }

    public void setDur(String dur) {
        this.dur = dur;
    }

    public String getAdVolume() {
        return adVolume;
    }

    public void setAdVolume(String adVolume) {
        this.adVolume = adVolume;
    }

    public String getAview() {
        return aview;
    }

    public void setAview(String aview) {
        this.aview = aview;
    }

    public String getBw() {
        return bw;
    }
    public void setBw(String bw) {
        this.bw = bw;
    }
    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public String getVideoTarget() {
        return videoTarget;
    }

    public void setVideoTarget(String videoTarget) {
        this.videoTarget = videoTarget;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Keeps the caller's map itself instead of merging it into the existing one. Earlier extras
     * are discarded, and later changes the caller makes to the map appear in the next toJSOnObject
     * call.
     */
    public void putExtraData(Map<String,String> dataExtra){
        extraLog = dataExtra;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getTts() {
        return tts;
    }

    public void setTts(String tts) {
        this.tts = tts;
    }

    public String getApb() {
        return apb;
    }

    public void setApb(String apb) {
        this.apb = apb;
    }

    public String getSize() {
        return size;
    }

    /**
     * Sets the value serialized under the "size" key; getSize reads the same field.
     */
    public void setSizeBuffer(String size) {
        this.size = size;
    }

    public String getDropFrame() {
        return dropFrame;
    }

    public void setDropFrame(String dropFrame) {
        this.dropFrame = dropFrame;
    }

    @Override
    public String toString() {
        // Builds the JSON again on each call, so the text reflects the current field values and
        // extras.
        return toJSOnObject().toString();
    }

    /**
     * The extras are copied in first and each field is put afterwards, so a non-empty field wins
     * over an extra with the same key, while an empty field leaves that extra untouched. For
     * example, extras {"event": "x"} with event set to "start" yield "event": "start", but with
     * event left at "" the output keeps "x".
     */
    public JSONObject toJSOnObject() {
        //common logic
        JSONObject data = new JSONObject(extraLog);
        putDataJson(data, "event", event);
        putDataJson(data, "videoID", videoID);
        putDataJson(data, "videoTarget", videoTarget);
        putDataJson(data, "itemId", itemId);
        putDataJson(data, "pageId", pageId);
        putDataJson(data, "tagId", tagId);
        putDataJson(data, "videoTimeStamp", videoTimeStamp);
        putDataJson(data, "pType", pType);
        putDataJson(data, "extra", extra);
        putDataJson(data, "logType", logType);
        putDataJson(data, "ctime", ctime);
        putDataJson(data, "vdu", vdu);
        putDataJson(data, "pdu", pdu);
        putDataJson(data, "bannerID", bannerID);
        putDataJson(data, "aType", aType);
        putDataJson(data, "dur", dur);
        putDataJson(data, "bw", bw);
        putDataJson(data, "error", error);
        putDataJson(data, "tts", tts);
        putDataJson(data, "apb", apb);
        putDataJson(data, "size", size);
        putDataJson(data, "dropFrame", dropFrame);
        putDataJson(data, "adVolume", adVolume);
        putDataJson(data, "aview", aview);



        return data;
    }

    // Empty values are left out of the JSON
    public void putDataJson(JSONObject json, String key, String value) {
        // TextUtils.isEmpty is true for both null and zero-length strings, so neither produces a
        // key.
        if (!TextUtils.isEmpty(value)) {
            try {
                // Any exception thrown by put is discarded, so that key is just missing from the
                // result.
                json.put(key, value);
            } catch (Exception e) {

            }
        }

    }
}
