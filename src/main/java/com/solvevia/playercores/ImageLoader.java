/*
 * Shows remote images in ImageViews through three tiers: an in-memory cache, a per-URL file on
 * disk, and an HTTP download. DisplayImage records which URL each view last asked for, then either
 * shows a cached bitmap at once or queues an ImageLoadTask on the thread pool. The task reads the
 * disk file or downloads into it, decodes a downscaled bitmap and stores it in memory. It then
 * posts a BitmapDisplayTask to the Handler. Both tasks check viewUrls before acting, so a view
 * that has since been given another URL is left alone.
 */
package com.solvevia.playercores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews.
 * - Keeps loaded bitmaps in a MemoryCache
 * - Stores downloaded images on disk via FileCache
 * - Decodes bitmaps sampled to avoid OOM
 * - Uses a fixed thread pool to limit concurrent work
 */
public class ImageLoader {

    /**
     * Checked first by DisplayImage; each ImageLoadTask stores its result here after loading.
     */
    private MemoryCache memoryCache = new MemoryCache();
    private FileCache fileCache;
    /**
     * Holds the URL each view most recently requested, and is read from worker threads while the
     * UI thread writes it, hence the synchronized wrapper. Weak keys let an entry disappear once
     * its ImageView is garbage-collected.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executor;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the loader, so
     * BitmapDisplayTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * -1 means no placeholder; both DisplayImage and BitmapDisplayTask skip setImageResource in
     * that case.
     */
    int placeholderResId = -1;

    public ImageLoader(Context context) {
        this(context, -1);
    }

    public ImageLoader(Context context, int placeholderResId) {
        this.placeholderResId = placeholderResId;
        fileCache = new FileCache(context);
        // limit concurrent image downloads to a reasonable number
        this.executor = Executors.newFixedThreadPool(5);
    }

    private class LoadRequest {
        public String url;
        ImageView view;

        LoadRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }

    /**
     * The request keeps the URL alongside the view so the tasks can later compare it with the
     * view's current entry in viewUrls.
     */
    private void submitLoad(String url, ImageView imageView) {
        LoadRequest request = new LoadRequest(url, imageView);
        executor.submit(new ImageLoadTask(request));
    }

    /**
     * Returns a bitmap from the disk file for this URL, or downloads into that file and decodes
     * it; null on any failure.
     */
    private Bitmap loadBitmap(String url) {
        // First check file cache
        File f = fileCache.getFile(url);

        // A file that does not exist yet makes decodeSampled return null quietly, which sends
        // control to the download below.
        Bitmap b = decodeSampled(f);
        if (b != null) return b;

        // Download if not in cache
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // The body overwrites the cache file; both streams are closed before the finally block
            // disconnects.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
                StreamUtils.copy(is, os);
            } finally {
                conn.disconnect();
            }

            // Decode sampled bitmap
            return decodeSampled(f);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Dropping the memory cache frees bitmaps after an OutOfMemoryError; the null result
            // leads to the placeholder being shown.
            if (ex instanceof OutOfMemoryError) memoryCache.clear();
            return null;
        }
    }

    /**
     * Reads only the image bounds first, then decodes again with a power-of-two sample size so the
     * bitmap stays near REQUIRED_SIZE instead of full resolution.
     */
    private Bitmap decodeSampled(File f) {
        try {
            // Decode image size first
            BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
            boundsOpts.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, boundsOpts);
            boundsStream.close();

            // Find the correct scale value. It should be the power of 2.
            int REQUIRED_SIZE = 85;
            int width = boundsOpts.outWidth, height = boundsOpts.outHeight;
            // Example: 400x300 halves to 200x150 (scale 2); the next halving gives 75 for the
            // height, which is below 85, so the loop stops with scale 2.
            int scale = 1;
            while (true) {
                if (width / 2 < REQUIRED_SIZE || height / 2 < REQUIRED_SIZE) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
            // With inSampleSize 2 the decoder returns about half the width and height, a quarter
            // of the pixels.
            sampleOpts.inSampleSize = scale;
            FileInputStream sampleStream = new FileInputStream(f);
            Bitmap bmp = BitmapFactory.decodeStream(sampleStream, null, sampleOpts);
            sampleStream.close();
            return bmp;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for a missing file, silently, or after a logged I/O error.
        return null;
    }

    /**
     * True when the view has no recorded URL or now wants a different one, meaning this request's
     * result is stale.
     */
    private boolean isViewReused(LoadRequest request) {
        String tag = viewUrls.get(request.view);
        return tag == null || !tag.equals(request.url);
    }

    class ImageLoadTask implements Runnable {
        LoadRequest request;

        ImageLoadTask(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // Skips the download entirely if the view was rebound while the task waited in the
                // queue.
                if (isViewReused(request)) return;
                Bitmap bmp = loadBitmap(request.url);
                memoryCache.put(request.url, bmp);
                // Checked again because the download can take long enough for the view to be
                // reassigned.
                if (isViewReused(request)) return;
                // post runnable to the UI thread to display bitmap
                handler.post(new BitmapDisplayTask(bmp, request));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // Used to display bitmap in the UI thread
    class BitmapDisplayTask implements Runnable {
        Bitmap bitmap;
        LoadRequest request;

        BitmapDisplayTask(Bitmap bitmap, LoadRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            // A third check on the UI thread covers rebinding that happened while this runnable
            // sat in the Handler queue.
            if (isViewReused(request)) return;
            if (bitmap != null) {
                request.view.setImageBitmap(bitmap);
            } else {
                // A failed load leaves the placeholder, if one is configured.
                if (placeholderResId != -1) request.view.setImageResource(placeholderResId);
            }
        }
    }

    /**
     * Must run on the UI thread, since it sets the view's image directly.
     */
    public void DisplayImage(String url, ImageView imageView) {
        // Recorded before submitting so the task's first isViewReused check already sees this URL.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            submitLoad(url, imageView);
            if (placeholderResId != -1) imageView.setImageResource(placeholderResId);
        }
    }

    /**
     * Empties both tiers, so later requests download again.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

}
