/*
 * Wraps a key given as hex text: the constructor turns it into bytes and DesEngine key schedules,
 * and every operation runs data through DesEngine.process with task "E" or "D". Text operations
 * take and return uppercase hex, while processBlocks works on raw bytes zero-padded to 8-byte
 * blocks. On top of this it builds and opens PIN blocks (length, PIN and F padding XORed with
 * twelve PAN digits) and produces key check values by encrypting zeros.
 */
package com.rennetix.lib;

public class PinBlockCipher {

    /**
     * Kept so that encryptKey and decryptKey can run another instance's key text through this
     * instance.
     */
    String keyText;

    byte[] keyBytes;

    byte[][] keySchedules;

    /**
     * Length must be even: "0AFF" gives {0x0A, (byte) 0xFF}, while an odd last digit makes
     * substring throw. Null or one-character input gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        } else {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length(); i += 2) {
                b[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            }
            return b;
        }
    }

    /**
     * Each pair becomes one character with that code, so "4142" gives "AB".
     */
    public static String hexToString(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        } else {
            String retStr = "";
            for (int i = 0; i < hex.length(); i += 2) {

                retStr += String.format("%c",
                        Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            return retStr;
        }
    }

    // each byte of a byte array to a (double)hex digit and combine them
    public static String bytesToHex(byte[] b) {
        // Example: {0x0A, (byte) 0xFF} gives "0AFF". Masking with 0xFF keeps negative bytes in the
        // range 0 to 255.
        String result = "";
        if (b == null) {
            return null;
        }
        int cnt = b.length;
        for (int i = 0; i < cnt; i++) {
            if ((b[i] & 0xFF) < 16) {
                result = result + "0" + Integer.toHexString(b[i] & 0xFF);
            } else {
                result = result + Integer.toHexString(b[i] & 0xFF);
            }
        }
        return result.toUpperCase();
    }

    /**
     * Returns null on any exception, including bad hex or an unusable key.
     */
    public String processText(String msg, String task) {
        String retStr = null;
        try {

            byte[] msgBytes = hexToBytes(msg);
            byte[] msgBytesProcessed = DesEngine.process(msgBytes,
                    this.keySchedules, task);
            retStr = bytesToHex(msgBytesProcessed);

        } catch (Exception e) {
            return null;
        }
        return retStr;
    }

    /**
     * Pads up to a multiple of 8: 13 bytes give rem 5 and size 16, and the last block holds 5 data
     * bytes and three zeros. Null input returns null and an empty array returns an empty array.
     * Other errors are printed, and the partly filled array is returned.
     */
    public byte[] processBlocks(byte[] pinByte, String task)
            throws NullPointerException {
        int i = 0;
        byte[] retbyte = new byte[0];
        try {
            int size = pinByte.length;
            int rem = pinByte.length;
            if (size % 8 != 0) {
                rem = size % 8;
                size = size + (8 - rem);
            }
            retbyte = new byte[size];

            int bufferIndex = 0;
            for (i = 0; i < pinByte.length; i += 8) {
                byte[] buffer = new byte[8];
                if (i + 8 > pinByte.length) {

                    System.arraycopy(pinByte, i, buffer, 0, pinByte.length - i);

                } else {
                    System.arraycopy(pinByte, i, buffer, 0, 8);
                }
                byte[] block = DesEngine.process(buffer, this.keySchedules, task);
                for (int k = 0; k < 8; k++) {
                    retbyte[bufferIndex++] = block[k];
                }
                buffer = null;
            }

        } catch (NullPointerException ne) {
            return null;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return retbyte;
    }

    public byte[] processMessage(String msg, String task) {

        // getBytes uses the platform default charset, so non-ASCII text can give different bytes
        // on different devices.
        byte[] pinByte = msg.getBytes();

        return processBlocks(pinByte, task);
    }

    // ********************************************************************************************
    // encrypt, decrypt, or process using key a message
    // ********************************************************************************************

    public String encryptMessage(String msg) {
        return processText(msg, "E");
    }

    public String encryptKey(PinBlockCipher k)
    {
        return processText(k.keyText, "E");
    }

    public String decryptMessage(String msg) {
        return processText(msg, "D");
    }

    public String decryptKey(PinBlockCipher k)
    {
        return processText(k.keyText, "D");
    }

    /**
     * Any failure while parsing the key or building schedules is swallowed, leaving the fields
     * unset; processText then returns null.
     */
    public PinBlockCipher(String key) {
        try {
            this.keyText = key;
            this.keyBytes = hexToBytes(key);
            this.keySchedules = DesEngine.createKeySchedules(keyBytes);
        } catch (Exception e) {

        }
    }

    /**
     * Stops at the shorter input and expects uppercase hex; for example, "1F" and "03" give "1C".
     */
    public String xorHex(String in1, String in2) {
        String out = "";
        String Digit = "0123456789ABCDEF";
        int index1, index2;
        for (int i = 0; i < in1.length() && i < in2.length(); i++) {
            index1 = Digit.indexOf(in1.charAt(i));
            index2 = Digit.indexOf(in2.charAt(i));
            out += String.format("%01X", index1 ^ index2);
        }
        return out;
    }

    // ********************************************************************************************
    // Pin Block Handling
    // ********************************************************************************************

    public String buildPinBlock(String PAN, String PIN) {
        String PB = "";

        // PIN "1234" gives "04" + "1234" + F padding, cut to "041234FFFFFFFFFF"; a PIN longer than
        // 14 digits is truncated.
        PB = PB + String.format("%02X", PIN.length());
        PB = PB + PIN;
        PB = PB + "FFFFFFFFFFFFFFFF";
        PB = PB.substring(0, 16);

        // Takes the twelve PAN digits before the last one: "1234567890123456" gives
        // "456789012345", so the mask is "0000456789012345". A PAN shorter than 13 digits throws.
        String PANMask = "0000" + PAN.substring(PAN.length() - 13,
                PAN.length() - 1);

        String XPB = xorHex(PB, PANMask);

        String EPB = encryptMessage(XPB);

        return EPB;

    };

    public String extractPin(String PAN, String EPB) {
        String DPB = decryptMessage(EPB);

        String PANMask = "0000" + PAN.substring(PAN.length() - 13,
                PAN.length() - 1);

        String XPB = xorHex(DPB, PANMask);

        // The first two hex digits hold the length that buildPinBlock wrote, so "04..." reads 4
        // digits starting at index 2.
        int pinLen = Integer.parseInt(XPB.substring(0, 2), 16);
        String PIN = XPB.substring(2, 2 + pinLen);

        return PIN;
    }

    // ********************************************************************************************
    // Key Check Value
    // ********************************************************************************************

    public String keyCheckValue6() {
        // Encrypts eight zero bytes and shows the first six hex digits as "XX XX XX".
        String Ret = encryptMessage("0000000000000000").substring(0, 6);
        return Ret.substring(0, 2) + " " + Ret.substring(2, 4) + " "
                + Ret.substring(4, 6);
    }

    /**
     * Same as keyCheckValue6, but over sixteen zero bytes.
     */
    public String keyCheckValue32() {
        String Ret = encryptMessage("00000000000000000000000000000000")
                .substring(0, 6);
        return Ret.substring(0, 2) + " " + Ret.substring(2, 4) + " "
                + Ret.substring(4, 6);
    }

    // digit-wise (Cust - Nat) mod 10 over the first four characters
    public String subtractDigits(String Cust, String Nat) {
        String out = "";
        char tmp;
        int alen = 4;

        for (int i = 0; i < alen; i++) {
            // Both strings need at least four characters. "5123" minus "7111" gives "8012", since
            // (5 + 10 - 7) % 10 = 8, then 0, 1 and 2.
            tmp = (char) ((Cust.charAt(i) + 10 - Nat.charAt(i)) % 10 + 48);

            out += tmp;
        }
        return out;
    }

};
