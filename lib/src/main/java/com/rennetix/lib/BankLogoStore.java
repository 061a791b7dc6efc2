/*
 * Loads the PNG resource that sits beside this class on the class path, copies it into memory with
 * StreamUtil and returns it as single-line Base64.
 */
package com.rennetix.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The logo printed at the top of a receipt, as Base64 text of a PNG. Every acquirer has the same
 * plain placeholder logo (bank_logo.png beside this class).
 */
public class BankLogoStore {

    public static String getBankLogo(String acquirer) {
        InputStream in = BankLogoStore.class.getResourceAsStream("bank_logo.png");
        if (in == null) {
            // A missing resource yields an empty string, never null.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtil.copy(in, out);
        } catch (IOException e) {
            TraceLogger.logException(e);
        }
        return Base64Codec.encode(out.toByteArray(), false);
    }
}
