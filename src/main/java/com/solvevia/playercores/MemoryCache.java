/*
 * Keeps decoded bitmaps in a map keyed by URL, with no size limit or eviction, so entries stay
 * until clear.
 */
package com.solvevia.playercores;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoded bitmaps by URL. Synchronized because worker threads write it while the UI thread reads
 * it. A null bitmap (a failed load) is stored as a miss.
 */
public class MemoryCache {

    /**
     * synchronizedMap locks each single call, so one get or put is atomic, but a get followed by a
     * put is not.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
