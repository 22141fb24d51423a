/*
 * Static fields shared across the process; both start as null.
 */
package com.solvevia.playercores.database;

/**
 * The device and URL of the last load whose history was recorded.
 */
public class DefineHistory {
    public static String deviceId;
    public static String linkRoot;
}
