/*
 * Forwards debug messages unchanged to android.util.Log.d.
 */
package com.solvevia.playercores.util;

/**
 * The library's logging, handed on to android.util.Log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
