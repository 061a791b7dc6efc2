/*
 * Checks the PIN block cipher: an ISO format 0 PIN block built and encrypted under a 32-hex-digit
 * key and read back, single and triple DES against published vectors, and the key check value. A
 * 16-digit key is used for the single DES vector and a 48-digit key for the triple DES one.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinBlockCipherTest {

    @Test
    public void isoFormat0PinBlockRoundTrips() {
        PinBlockCipher cipher = new PinBlockCipher("0123456789ABCDEFFEDCBA9876543210");
        String block = cipher.buildPinBlock("4111111111111111", "1234");
        // 041234FFFFFFFFFF xor 0000111111111111 (the PAN's 12 digits before the check digit)
        assertEquals("041225EEEEEEEEEE", cipher.decryptMessage(block));
        assertEquals("1234", cipher.extractPin("4111111111111111", block));
        // A ten-digit PIN round trips too.
        assertEquals("1234567890", cipher.extractPin("4111111111111111", cipher.buildPinBlock("4111111111111111", "1234567890")));
    }

    @Test
    public void desAndTripleDesTestVectors() {
        assertEquals("3FA40E8A984D4815",
                new PinBlockCipher("0123456789ABCDEF").encryptMessage("4E6F772069732074"));
        // NIST SP 800-67 triple DES example, three keys
        PinBlockCipher tdes = new PinBlockCipher("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        assertEquals("A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900",
                tdes.encryptMessage("5468652071756663" + "6B2062726F776E20" + "666F78206A756D70"));
        // Decrypting only the first eight bytes of the ciphertext gives back the first plaintext
        // block.
        assertEquals("5468652071756663",
                tdes.decryptMessage("A826FD8CE53B855F"));
    }

    @Test
    public void keyCheckValueIsTheZeroBlockEncrypted() {
        // The check value is the first three bytes of a zero block encrypted under the key,
        // written as spaced hex pairs.
        assertEquals("D5 D4 4F", new PinBlockCipher("0123456789ABCDEF").keyCheckValue6());
    }
}
