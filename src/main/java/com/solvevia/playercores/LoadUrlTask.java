/*
 * Resolves a stream URL in the background and starts playback with the result. onPreExecute calls
 * player.e and player.b. doInBackground opens a connection, lets recordHistory add tracking
 * headers and save a history row in the database, then reads the response headers. A heartbeat
 * header or a JSON body can turn into a heartbeat callback and a different URL. Otherwise a single
 * redirect is followed by hand, and errors are reported to the listener with the sentinel "400".
 * onPostExecute then does nothing for "400", sends an empty result straight to player.a, and
 * passes any other URL to playStream.
 */
package com.solvevia.playercores;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.solvevia.playercores.database.DatabaseHandler;
import com.solvevia.playercores.database.DefineHistory;
import com.solvevia.playercores.database.HistoryLiveStream;
import com.solvevia.playercores.util.Log;
import com.solvevia.playercores.util.Util;
import com.solvevia.playerexts.callbacks.OnPreparePlayer;
import com.solvevia.playerexts.entities.HeartBeatInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadUrlTask extends AsyncTask<String, Void, String> {
    private static final String TAG = LoadUrlTask.class.getSimpleName();
    private String url;
    private OnPreparePlayer listener;
    private Context context;
    /**
     * Used as the session id until recordHistory replaces it with the device's ANDROID_ID.
     */
    private String deviceId = "Android";
    private DatabaseHandler dbHandler;
    private HistoryLiveStream history;
    private SimpleExoPlayer player;
    private String streamKey;
    /**
     * Counts retries made while there is no network; doInBackground stops retrying once it reaches
     * 5.
     */
    private int retryCount = 0;
    private String userAgent;

    public LoadUrlTask(Context context, String url, String streamKey, OnPreparePlayer listener, SimpleExoPlayer player) {
        this.context = context;
        this.listener = listener;
        this.url = url;
        this.streamKey = streamKey;
        this.player = player;

        userAgent = Util.getUserAgent();
        retryCount = 0;
    }

    @SuppressLint("HardwareIds")
    private void recordHistory(URLConnection conn, URL requestUrl) {
        try {
            dbHandler = new DatabaseHandler(context);
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String timestamp = String.valueOf(System.currentTimeMillis());
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("x-session-id", deviceId);
            if (player != null) {
                conn.setRequestProperty("x-watch-duration", player.getCurrentPosition() + "");
            }

            // An empty stored link means no earlier row for this URL: the current time and host
            // are sent as the last time and endpoint, and the row gets an empty previous link.
            if (TextUtils.isEmpty(dbHandler.getLinkFirstRowOfTable(requestUrl.toString()))) {
                history = new HistoryLiveStream(deviceId, timestamp, (player != null ? player.getCurrentPosition() : 0) + "", requestUrl.toString(), "");
                conn.setRequestProperty("x-last-time", timestamp);
                conn.setRequestProperty("x-last-endpoint", getHost(requestUrl));
            } else {
                // Otherwise the earlier row's link and timestamp are reused, so x-last-time and
                // x-last-endpoint describe the previous visit.
                String linkLast = dbHandler.getLinkFirstRowOfTable(requestUrl.toString());
                String ts = dbHandler.getTimeStampFirstRowOfTable(requestUrl.toString());
                history = new HistoryLiveStream(deviceId, ts, (player != null ? player.getCurrentPosition() : 0) + "", requestUrl.toString(), linkLast);

                conn.setRequestProperty("x-last-time", ts);
                // A stored link that is not a valid URL simply leaves x-last-endpoint unset.
                try {
                    URL lastUrl = new URL(linkLast);
                    conn.setRequestProperty("x-last-endpoint", getHost(lastUrl));
                } catch (Exception e) {
                }
            }
            try {
                // Old rows are pruned before the new one is added, and the device id and root link
                // are published through DefineHistory's static fields.
                dbHandler.removeHistory2Days();
                dbHandler.addHistory(history);
                dbHandler.close();
                DefineHistory.deviceId = deviceId;
                DefineHistory.linkRoot = requestUrl.toString();
            } catch (Exception ex) {

            }
        } catch (Exception e) {
        } finally {
            // Closes the handler even when an exception skipped the close above.
            if (dbHandler != null) dbHandler.close();
        }

    }

    private String getHost(URL url) {
        String host = url.getHost();
        Log.d(TAG, "mUrl: " + host);

        return host;
    }

    /**
     * An empty URL shows a toast and reports error 404 instead of reaching the player; the Toast
     * is safe here because this runs from onPostExecute on the UI thread.
     */
    private void playStream(String url) {
        if (url.equals("")) {
            Toast.makeText(context, "Cannot play this video!", Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onPrepareContentError(404, "Url video is empty!");
            }
            return;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        Log.d(TAG, "Url response: " + url);

        if (player != null)
            player.a(url, extension, streamKey, listener);
    }

    /**
     * Reads the stream to its end in 8 KB chunks and returns the whole body as one array.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 8;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    private SSLSocketFactory createSocketFactory() {
        try {
            // Default trust managers: server certificates are validated
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure becomes unchecked and is caught by doInBackground's catch block,
            // which leads to the error path.
            throw new RuntimeException(e);
        }
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
        if (player != null) {
            player.e();
            player.b();
        }
    }

    /**
     * Returns the URL to play, an empty string, or "400" when an error has already been reported
     * to the listener. A malformed input URL is returned unchanged.
     */
    @Override
    protected String doInBackground(String... params) {
        String result = url;
        URL requestUrl;
        try {
            requestUrl = new URL(result);
        } catch (MalformedURLException e) {
            return result;
        }
        Log.d(TAG, "Checking URL redirect:" + result);
        int responseCode = -1;
        URLConnection con = null;
        String newUrl = requestUrl.toString();
        Set<String> visited = new HashSet<String>();
        visited.add(newUrl);

        try {

            con = requestUrl.openConnection();
            try {
                // Closes any handler left from an earlier recordHistory call before it creates a
                // new one.
                if (dbHandler != null) {
                    dbHandler.close();
                }
            } catch (Exception e) {
            }
            // Headers are set here, before the redirect settings and the first header read,
            // because both must happen before the connection is made.
            recordHistory(con, requestUrl);
            // Automatic redirects are turned off so the Location header can be read below; URLs
            // with other schemes skip both casts.
            if (newUrl.startsWith("http://")) {
                ((HttpURLConnection) con).setInstanceFollowRedirects(false);
            }

            if (newUrl.startsWith("https://")) {
                ((HttpsURLConnection) con).setInstanceFollowRedirects(false);
                ((HttpsURLConnection) con).setSSLSocketFactory(createSocketFactory());
            }

            // This first header read makes the connection and sends the request.
            String contentType = con.getHeaderField("Content-Type");
            String urlHeartBeat = con.getHeaderField("X-OVP-Heartbeat");
            if (!TextUtils.isEmpty(urlHeartBeat)) {
                Log.d(TAG, "Devuser : OVP-Heartbeat: " + urlHeartBeat);

                if (player != null) {

                    // The header value is quoted into a JSON document with status "online", so
                    // HeartBeatInfo.fromJson can build the object passed to player.a with true.
                    String data = "{\"success\": true, \"data\": { \"url_heartbeat\": " + JSONObject.quote(urlHeartBeat) + " ,\"status\": \"online\"} }";

                    HeartBeatInfo heartBeatInfo = HeartBeatInfo.fromJson(new JSONObject(data));
                    player.a(heartBeatInfo, true);


                }
            }

            // Matches types such as "application/json; charset=utf-8". If the body cannot be read
            // or is empty, control falls through to the redirect handling.
            if (!TextUtils.isEmpty(contentType) && contentType.contains("json")) {

                String responseJson = null;
                try {
                    InputStream inputStream = con.getInputStream();
                    byte[] allData = readBytes(inputStream);
                    responseJson = new String(allData, "UTF-8");
                    Log.d(TAG, "Status Code:" + responseCode + "   ||||  Response data: " + responseJson);
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "Devuser: IOException " + e.getLocalizedMessage());
                }

                try {
                    if (!TextUtils.isEmpty(responseJson)) {
                        HeartBeatInfo heartBeatInfo = HeartBeatInfo.fromJson(new JSONObject(responseJson));
                        HeartBeatInfo.Data data = heartBeatInfo.getData();

                        if (data != null) {
                            // Online with a source: the listener gets the heartbeat, and the
                            // source URL is what gets played.
                            if (data.getStatus().equals("online") && !TextUtils.isEmpty(data.getSource())) {

                                if (listener != null) {
                                    listener.onHeartBeat(data.getStatus(), data.getBackgroundLive(), data.getTitleLive(), data.getTimeEventLive(), data.getSource());
                                }
                                return data.getSource();
                            } else if (heartBeatInfo.getSuccess() && !TextUtils.isEmpty(data.getUrlHeartbeat())) {

                                if (listener != null) {
                                    listener.onHeartBeat(data.getStatus(), data.getBackgroundLive(), data.getTitleLive(), data.getTimeEventLive(), data.getSource());
                                }


                                if (player != null) {
                                    player.a(heartBeatInfo,false);
                                }

                                return data.getBackgroundLive();
                            } else {
                                if (listener != null) {
                                    listener.onPrepareContentError(503, responseJson);
                                }
                                return "400";
                            }

                        } else {
                            if (listener != null) {
                                listener.onPrepareContentError(503, responseJson);
                            }
                            return "400";
                        }
                    }
                } catch (JSONException e) {
                    // An unparsable body is reported the same way as an unusable one.
                    Log.d(TAG, "Devuser: " + e.getLocalizedMessage());
                    if (listener != null) {
                        listener.onPrepareContentError(503, responseJson);
                    }
                    return "400";
                }
            }

            // Follow a single redirect manually; a repeated location ends with an empty result
            if (con instanceof HttpURLConnection) {
                responseCode = ((HttpURLConnection) con).getResponseCode();
                // A 200 means no redirect, so the original URL is played.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((HttpURLConnection) con).disconnect();
                    return newUrl;
                }
                // Any other status uses the Location header, which is null when the header is
                // absent; that null reaches onPostExecute as an empty result.
                newUrl = con.getHeaderField("location");
                ((HttpURLConnection) con).disconnect();
                if (!visited.add(newUrl)) {
                    return "";
                }
            }
            return newUrl;
        } catch (Exception e) {
            Log.d(TAG, "Devuser Exception: " + e.getLocalizedMessage());
            // A responseCode of -1 means the failure happened before a status was read, for
            // example while connecting or reading the JSON body.
            if (responseCode == -1 && !TextUtils.isEmpty(newUrl) && (newUrl.startsWith("http://") || newUrl.startsWith("https://"))) {
                // With no network, the whole method runs again after 1.5 s, at most 5 times, so up
                // to six attempts and 7.5 s of waiting.
                if (!Util.isInternetAvailable(context) && retryCount < 5) {
                    try {
                        Thread.sleep(1500);
                    } catch (Exception ex) {

                    }
                    retryCount++;
                    Log.d(TAG, "Retry request error" + retryCount);

                    if (con != null) {
                        try {
                            ((HttpURLConnection) con).disconnect();
                        } catch (Exception ex) {

                        }
                    }

                    return doInBackground(params);
                }

                if (con != null) {
                    try {
                        ((HttpURLConnection) con).disconnect();
                    } catch (Exception ex) {

                    }
                }

                // When the network is up or the retries are used up, the listener gets 303 with a
                // JSON body whose code field is "404".
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", "404");
                    body.put("message", "Failed: " + e.getLocalizedMessage());
                    if (listener != null) {
                        listener.onPrepareContentError(303, body.toString());
                    }
                    return "400";
                } catch (Exception ex) {
                    Log.d(TAG, "Failed: " + ex.getLocalizedMessage());
                }

            }
            if (con != null) {
                try {
                    ((HttpURLConnection) con).disconnect();
                } catch (Exception ex) {

                }
            }
            // A failure after the status was read can leave a null Location, which is turned into
            // an empty result.
            if (newUrl == null) {
                newUrl = "";
            }
            return newUrl;
        } finally {
            // The cast and disconnect are attempted on every exit; any error, such as with a
            // non-HTTP connection, is ignored.
            if (con != null) {
                try {
                    ((HttpURLConnection) con).disconnect();
                } catch (Exception e) {

                }
            }
        }

    }

    @Override
    protected void onPostExecute(String response) {
        Log.d(TAG, "Url response: " + response);
        retryCount = 0;
        // An empty or null result still reaches the player, if there is one, with an empty extension.
        if (TextUtils.isEmpty(response)) {
            if (player != null)
                player.a(response, "", streamKey, listener);
            return;
        } else if (response.equals("400")) {
            return;
        }

        playStream(response);

    }
}
