/*
 * Groups static native methods whose results come entirely from a native library, since none of
 * them has a Java body.
 */
package com.solvevia.playercores.source.hls;

/**
 * Calls throw UnsatisfiedLinkError until the matching native library is loaded into the JVM.
 */
public class Prebuild {
    public static native byte[] isMyDrm( String key, byte [] hwDid, byte [] meta, int flag, String unionkey);
    public static native boolean isMySoha(String url);
    public static native String verifySdk(String playerVersion, String playerWebsite, String playerToken);
    public static native byte[] getRealKey( String key, String time);
    public static native byte[] checkMyKey(String key, byte[] hwdid, String unionKey);





}
