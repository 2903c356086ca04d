/*
 * Converts text to and from UTF-8 bytes, with null passing through as null, and reads an input
 * stream to its end into one byte array; all methods are static.
 */
package com.alvilin.client.persistence.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between the stored bytes of persistent objects and text.
 */
public class DAOHelper {

    private DAOHelper() {
    }

    public static String byteArrayToString(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] stringToByteArray(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] streamToBytes(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        // Writes only the n bytes each read returned, so 10 bytes read through a 4-byte buffer
        // arrive as 4, 4, 2; the stream is left open for the caller.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
