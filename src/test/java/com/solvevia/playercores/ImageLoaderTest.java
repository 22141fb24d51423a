/*
 * Tests ImageLoader against a local HTTP server that answers /image.png with one 400x300 PNG and
 * anything else with 404, counting every request. DisplayImage shows the placeholder at once.
 * runDisplayTask then waits for the background work to post to the main looper and runs what it
 * posted. The request count shows whether a bitmap came from the network or from a cache.
 */
package com.solvevia.playercores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /**
     * A framework drawable, so Robolectric can report the resource id a drawable was made from.
     * This tells the placeholder apart from a loaded bitmap.
     */
    private static final int PLACEHOLDER = android.R.drawable.ic_delete;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String imageUrl;
    private String missingUrl;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 400x300 size is what the later assertions expect halved.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 sends the 404 with no body. For 200 the exact length is declared
            // before the bytes are written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        imageUrl = base + "/image.png";
        missingUrl = base + "/missing.png";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the worker to post its display task, then runs it on the main looper. */
    private void runDisplayTask() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Polls up to 500 times at 20 ms, about 10 s, while nothing is queued, and then idle()
        // runs what was posted. If nothing arrives, nothing runs and the assertions that follow
        // fail.
        for (int i = 0; i < 500 && mainLooper.isIdle(); i++) Thread.sleep(20);
        mainLooper.idle();
    }

    private static boolean showsPlaceholder(ImageView view) {
        // A drawable built from a downloaded bitmap does not report PLACEHOLDER as its resource
        // id.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == PLACEHOLDER;
    }

    private static Bitmap shownBitmap(ImageView view) {
        // Assumes the view now holds a BitmapDrawable; anything else would throw
        // ClassCastException here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsSampledImageThenServesItFromMemory() throws Exception {
        ImageLoader loader = new ImageLoader(context, PLACEHOLDER);
        ImageView view = new ImageView(context);
        loader.DisplayImage(imageUrl, view);
        // Checked before runDisplayTask, so the placeholder must be set on the calling thread
        // before any download finishes.
        assertTrue(showsPlaceholder(view));

        runDisplayTask();
        // 400x300 arrives as 200x150, so the loader sampled the image down by 2.
        assertEquals(200, shownBitmap(view).getWidth());
        assertEquals(150, shownBitmap(view).getHeight());

        ImageView second = new ImageView(context);
        // There is no runDisplayTask here: a memory hit shows at once, and the count stays at 1
        // because nothing was downloaded again.
        loader.DisplayImage(imageUrl, second);
        assertEquals(200, shownBitmap(second).getWidth());
        assertEquals(1, requests.get());
    }

    @Test
    public void failedLoadLeavesPlaceholder() throws Exception {
        ImageView view = new ImageView(context);
        new ImageLoader(context, PLACEHOLDER).DisplayImage(missingUrl, view);
        runDisplayTask();
        // Exactly one request, so a 404 is not retried and the placeholder stays.
        assertEquals(1, requests.get());
        assertTrue(showsPlaceholder(view));
    }

    @Test
    public void fileCacheServesANewLoaderUntilCleared() throws Exception {
        // This loader downloads the image once and caches it.
        new ImageLoader(context).DisplayImage(imageUrl, new ImageView(context));
        runDisplayTask();

        // The new loader still needs the display task, but the count stays at 1, so it got the
        // image without the network.
        ImageLoader loader = new ImageLoader(context);
        ImageView fromDisk = new ImageView(context);
        loader.DisplayImage(imageUrl, fromDisk);
        runDisplayTask();
        assertEquals(200, shownBitmap(fromDisk).getWidth());
        assertEquals(1, requests.get());

        // After clearCache the next display downloads again. The count rises to 2, and the fresh
        // image is again sampled to 150 pixels high.
        loader.clearCache();
        ImageView afterClear = new ImageView(context);
        loader.DisplayImage(imageUrl, afterClear);
        runDisplayTask();
        assertEquals(150, shownBitmap(afterClear).getHeight());
        assertEquals(2, requests.get());
    }
}
