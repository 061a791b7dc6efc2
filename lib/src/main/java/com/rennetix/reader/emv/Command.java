/*
 * Subclasses set the header and data as hex text and name their type. getApdu joins these parts,
 * and getCommand frames the bytes for the reader, which Response reads back.
 */
package com.rennetix.reader.emv;

import com.rennetix.lib.PinBlockCipher;
import com.rennetix.reader.emv.commands.SolicitedType;

import java.nio.charset.StandardCharsets;

/**
 * A command to the Rennetix reader: an APDU (CLA INS P1 P2, then Lc and the data when there is
 * data) framed as NAD PCB LEN APDU LRC, where LRC is the XOR of every byte before it.
 */
public abstract class Command {

    public static final int NAD = 0x01;

    /**
     * Hex text with two characters per byte, so data needs an even number of characters for Lc to
     * be right.
     */
    protected String cla = "00";
    protected String ins = "00";
    protected String p1 = "00";
    protected String p2 = "00";
    protected String data = "";

    public abstract SolicitedType getType();

    /**
     * Pads the text on the left with zeros to the given length.
     */
    protected String padLeft(String text, int length) {
        // Text already at or over the length comes back unchanged, not cut, and padLeft("7", 3)
        // gives "007".
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }

    /**
     * BER-TLV length of a hex value: one byte below 128 bytes, else 81 or 82 and the length.
     */
    protected String encodeLength(String hexValue) {
        return encodeLength(hexValue.length() / 2);
    }

    /**
     * For example, 5 gives 05, 200 gives 81C8 and 300 gives 82012C.
     */
    public static String encodeLength(int length) {
        if (length < 0x80) {
            return String.format("%02X", length);
        } else if (length <= 0xFF) {
            return String.format("81%02X", length);
        }
        return String.format("82%04X", length);
    }

    /**
     * TLV of a tag and a hex value.
     */
    protected String tlv(String tag, String hexValue) {
        return tag + encodeLength(hexValue) + hexValue;
    }

    protected static String toHex(String text) {
        // ISO-8859-1 gives one byte per character, and characters above U+00FF become '?'.
        return PinBlockCipher.bytesToHex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public String getApdu() {
        String apdu = cla + ins + p1 + p2;
        if (data != null && !data.isEmpty()) {
            // Lc is the data's byte count, so data A0000000031010 gets 07 before it.
            apdu += String.format("%02X", data.length() / 2) + data;
        }
        return apdu;
    }

    /**
     * The framed bytes: NAD, PCB 00, LEN, the APDU, LRC.
     */
    public byte[] getCommand() {
        byte[] apdu = PinBlockCipher.hexToBytes(getApdu());
        byte[] frame = new byte[apdu.length + 4];
        frame[0] = (byte) NAD;
        frame[1] = 0x00;
        frame[2] = (byte) apdu.length;
        System.arraycopy(apdu, 0, frame, 3, apdu.length);
        // For APDU 00A40400 the bytes 01 00 04 00 A4 04 00 XOR to A5, which becomes the last byte.
        frame[frame.length - 1] = lrc(frame, frame.length - 1);
        return frame;
    }

    /**
     * XORs the first length bytes, and Response uses this to check a received frame's last byte.
     */
    public static byte lrc(byte[] bytes, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }
}
