/*
 * Tests the card reader's framing. Each frame is a leading 01 byte, a PCB byte, the length of the
 * information field, the field itself, and an LRC that XORs every byte before it. Commands are
 * checked as built. Responses are fed as bytes, either straight to parse or through an input
 * stream that Response reads itself and passes to a registered listener, sorted into solicited
 * templates and unsolicited events. The frame helper builds responses the same way, with an option
 * to spoil the LRC.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.Response;
import com.rennetix.reader.emv.ResponseTemplate;
import com.rennetix.reader.emv.commands.CardStatus;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReaderProtocolTest {

    @Test
    public void commandFrameCarriesLengthAndLrc() {
        // 01 00 04 | D0 60 1F 00 | LRC = 01^00^04^D0^60^1F^00
        assertArrayEquals(PinBlockCipher.hexToBytes("01" + "00" + "04" + "D0601F00" + "AA"), new CardStatus("1F").getCommand());
        // The length byte leaves out the three header bytes and the LRC, so it equals the frame
        // length minus 4.
        StartTransactionCommand start = new StartTransactionCommand("150.00", "00", "01");
        byte[] frame = start.getCommand();
        assertEquals(frame.length - 4, frame[2] & 0xFF);
        assertEquals(Command.lrc(frame, frame.length - 1), frame[frame.length - 1]);
        // 150.00 goes as EMV tag 9F02 with six bytes of digits in minor units: 15000 becomes
        // 000000015000.
        assertTrue(start.getApdu().contains("9F0206000000015000"));
    }

    @Test
    public void berLengths() {
        // Up to 127 fits in one byte; 128 needs 81 then one byte; 256 needs 82 then two bytes.
        assertEquals("7F", Command.encodeLength(127));
        assertEquals("8180", Command.encodeLength(128));
        assertEquals("820100", Command.encodeLength(256));
    }

    @Test
    public void responseDecodesTemplateStatusWordsAndLrc() {
        // The stream is empty, so nothing is read by itself; parse is given frames directly.
        Response response = new Response(new ByteArrayInputStream(new byte[0]));
        // E4 { 5A 02 4761, DF AE 02 01 AB } 90 00
        Map<String, String> data = response.parse(frame("00", "E409" + "5A024761" + "DFAE0201AB" + "9000", false));
        assertEquals("E4", response.getTemplateTag());
        assertEquals("4761", data.get("5A"));
        assertEquals("AB", data.get("DFAE02"));
        assertTrue(response.isSuccessfulResponse());
        assertTrue(response.isCheckedLRC());
        assertFalse(response.isUnSolicitedResponse());
        // Only status words and a spoiled LRC: the status is still split into SW1 and SW2, but the
        // LRC check fails.
        response.parse(frame("00", "9F41", true));
        assertFalse(response.isCheckedLRC());
        assertEquals("9F", response.getSW1());
        assertEquals("41", response.getSW2());
        assertNull(response.getUnSolicitedType());
    }

    @Test
    public void unsolicitedFramesReachTheListener() throws Exception {
        // Capacity two, one entry per frame.
        final BlockingQueue<Object> received = new ArrayBlockingQueue<>(2);
        // The PCB 40 frame carries tag 48 inside E6 and arrives as a card status event. The PCB 00
        // frame with template E1 arrives after it as solicited response data.
        byte[] stream = concat(frame("40", "E604" + "48020300" + "9000", false), frame("00", "E1039F0100" + "9000", false));
        Response response = new Response(new ByteArrayInputStream(stream));
        response.registerResponseListener(new OnResponseListener() {
            @Override
            public void onSolicitedResponse(ResponseTemplate template, Map<String, String> dataMap) {
                received.add(template);
            }

            @Override
            public void onUnsolicitedResponse(UnSolicitedType type, Map<String, String> dataMap) {
                received.add(type + ":" + dataMap.get("48"));
            }
        });
        // The stream is read away from the test thread, so each arrival is awaited for up to five
        // seconds.
        assertEquals("CARD_STATUS:0300", received.poll(5, TimeUnit.SECONDS));
        assertEquals(ResponseTemplate.RESPONSE_DATA, received.poll(5, TimeUnit.SECONDS));
    }

    private static byte[] frame(String pcb, String inf, boolean badLrc) {
        byte[] body = PinBlockCipher.hexToBytes("01" + pcb + String.format("%02X", inf.length() / 2) + inf + "00");
        // The last byte starts as 00 and is replaced with the LRC of every byte before it. XOR
        // with 1 flips its low bit to make a bad frame.
        body[body.length - 1] = (byte) (Command.lrc(body, body.length - 1) ^ (badLrc ? 1 : 0));
        return body;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
