/*
 * Maps each URL to a file in the app's cache folder and deletes that folder's files. It holds only
 * the folder, so callers do all reading and writing.
 */
package com.solvevia.playercores;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images on disk, one file per URL in the app's cache folder.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * The file for this URL, named by the URL's hash; it need not exist yet.
     */
    public File getFile(String url) {
        // The name is url.hashCode() in decimal, which can be negative. Two URLs with equal hashes
        // share one file.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the folder can't be listed. Otherwise every top-level file in
        // the app cache goes, not only images, and a failed delete is not reported.
        if (files == null) return;
        for (File f : files) {
            f.delete();
        }
    }
}
