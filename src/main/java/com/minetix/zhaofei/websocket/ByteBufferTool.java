/*
 * Converts between Java strings and NIO byte buffers for the WebSocket code, encoding with the
 * platform default charset and decoding as UTF-8.
 */
package com.minetix.zhaofei.websocket;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ByteBufferTool {
    public static ByteBuffer getByteBuffer(String content) {
        return ByteBuffer.wrap(content.getBytes());
    }

    public static String getString(ByteBuffer buffer) {
        Charset charset = null;
        CharsetDecoder decoder = null;
        CharBuffer charBuffer = null;
        try {
            charset = Charset.forName("UTF-8");
            decoder = charset.newDecoder();
            // The read-only view has its own position, so the caller's buffer is not advanced by
            // decoding.
            charBuffer = decoder.decode(buffer.asReadOnlyBuffer());
            return charBuffer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // Reached when decoding fails, such as on malformed UTF-8 or a null buffer, so callers get
        // an empty string instead of an exception.
        return "";
    }
}
