/*
 * Delegates to java.util.Base64; decode always uses the MIME decoder, so text with line breaks
 * from either encode mode decodes the same.
 */
package com.rennetix.lib;

import java.util.Base64;

/**
 * Base64 text of bytes; with lineBreaks the text is wrapped as MIME does.
 */
public class Base64Codec {

    public static String encode(byte[] data, boolean lineBreaks) {
        return lineBreaks ? Base64.getMimeEncoder().encodeToString(data)
                : Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
