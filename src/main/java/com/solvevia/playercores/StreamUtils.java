/*
 * Copies a stream to its end through an 8 KB buffer, leaving both streams open.
 */
package com.solvevia.playercores;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies every byte of the input to the output; closes neither.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024 * 8];
        int len;
        while ((len = is.read(buffer)) != -1) {
            // Writes only len bytes, because a read may fill just part of the buffer.
            os.write(buffer, 0, len);
        }
    }
}
