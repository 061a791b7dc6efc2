/*
 * Turns a raw key into the one-element array that process expects, then builds a new javax.crypto
 * Cipher on every call, so no cipher state is kept between calls.
 */
package com.rennetix.lib;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES in ECB mode without padding, for PinBlockCipher. The cipher work is done by
 * javax.crypto: an 8-byte key gives single DES, a 16 or 24-byte key gives DESede.
 */
public class DesEngine {

    /**
     * Keeps the key for {@link #process}; a 16-byte key is extended to K1 K2 K1.
     */
    public static byte[][] createKeySchedules(byte[] key) {
        if (key.length == 16) {
            byte[] full = new byte[24];
            System.arraycopy(key, 0, full, 0, 16);
            System.arraycopy(key, 0, full, 16, 8);
            key = full;
        } else if (key.length != 8 && key.length != 24) {
            // Lengths other than 8, 16 or 24 are refused here, before any Cipher is made.
            throw new IllegalArgumentException("DES key of " + key.length + " bytes");
        }
        return new byte[][]{key};
    }

    /**
     * Encrypts ("E") or decrypts ("D") whole 8-byte blocks.
     */
    public static byte[] process(byte[] data, byte[][] keySchedules, String task) throws Exception {
        byte[] key = keySchedules[0];
        // After createKeySchedules the key is 8 or 24 bytes, so its length alone picks the
        // algorithm.
        String algorithm = key.length == 8 ? "DES" : "DESede";
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        // Any task text other than E decrypts.
        cipher.init("E".equals(task) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }
}
