/*
 * Copies in 8 KB chunks until read returns -1, then closes both streams even if the copy throws,
 * so neither stream can be used afterwards.
 */
package com.rennetix.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream into another and closes both.
 */
public class StreamUtil {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
