/*
 * Digests the UTF-8 bytes of the text with SHA-1 and turns the 20-byte result into text through
 * PinBlockCipher.bytesToHex.
 */
package com.rennetix.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a PIN or password, as upper-case hex.
 */
public class PinHasher {

    public static String hash(String secret) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(secret.getBytes(StandardCharsets.UTF_8));
        return PinBlockCipher.bytesToHex(digest);
    }
}
