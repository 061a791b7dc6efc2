/*
 * Encrypts and decrypts UTF-8 text under a key given in hex. Every failure is wrapped in an
 * IllegalStateException that keeps the cause.
 */
package com.rennetix.lib;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, PKCS5 padding) of text under a hex key of 48 characters; the cipher text is
 * Base64. A longer hex key uses its first 48 characters, a 32-character one is K1 K2 K1.
 */
public class StringCipher {

    public static String encrypt(String hexKey, String plainText) {
        try {
            // PKCS5 padding always adds one to eight bytes, so "abc" gives one 8-byte block and an
            // eight-byte text gives two.
            byte[] out = cipher(Cipher.ENCRYPT_MODE, hexKey).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64Codec.encode(out, false);
        } catch (Exception e) {
            throw new IllegalStateException("3DES encryption failed", e);
        }
    }

    public static String decrypt(String hexKey, String cipherText) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, hexKey).doFinal(Base64Codec.decode(cipherText));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("3DES decryption failed", e);
        }
    }

    private static Cipher cipher(int mode, String hexKey) throws Exception {
        // The key is the first element of what DesEngine.createKeySchedules returns. A new Cipher
        // is made on every call, so calls share no state.
        byte[] key = DesEngine.createKeySchedules(
                PinBlockCipher.hexToBytes(hexKey.length() > 48 ? hexKey.substring(0, 48) : hexKey))[0];
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher;
    }
}
