/*
 * Static helpers that build an HTTP user agent and check whether the device is connected.
 */
package com.solvevia.playercores.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Util {

    /**
     * A user agent naming this device's Android release, model and build.
     */
    public static String getUserAgent() {
        // Built only from Build values, with nothing after the closing parenthesis.
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which is why null counts as
        // offline; LoadUrlTaskTest sets it to null for that case.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
