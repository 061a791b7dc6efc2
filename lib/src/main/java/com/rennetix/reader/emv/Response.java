/*
 * registerResponseListener starts a daemon thread that reads frame after frame and parses each one
 * into this object's fields. It passes the decoded tags to the listener: solicited frames go with
 * their template, unsolicited ones with their type. Every frame overwrites the fields, so the
 * getters show the latest frame, and templateTag carries over between frames. The loop ends on
 * stopTimer, end of stream or an IOException.
 */
package com.rennetix.reader.emv;

import com.rennetix.lib.PinBlockCipher;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the reader's frames (NAD PCB LEN INF LRC) from its stream on a thread of its own. INF is
 * the data field then SW1 SW2; a PCB with bit 0x40 marks an unsolicited frame. The data field's
 * TLV is decoded to a map of tag to hex value and handed to the registered listener. A frame
 * without a data field keeps the template of the frame before it.
 */
public class Response {

    private final InputStream inputStream;
    private OnResponseListener listener;
    /**
     * Volatile so that stopTimer on another thread is seen. The loop checks it only between reads,
     * so a blocked read is not interrupted.
     */
    private volatile boolean running = true;

    private String nad = "";
    private String pcb = "";
    private int length;
    private String dataField = "";
    private String sw1 = "";
    private String sw2 = "";
    private String lrc = "";
    private boolean checkedLrc;
    private String templateTag = "";
    private boolean unsolicited;
    private UnSolicitedType unSolicitedType;

    public Response(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void registerResponseListener(OnResponseListener listener) {
        this.listener = listener;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, "reader-response");
        reader.setDaemon(true);
        reader.start();
    }

    public void stopTimer() {
        running = false;
    }

    /**
     * Reads NAD, PCB and LEN one at a time, then LEN + 1 more bytes for INF and the LRC, so LEN 06
     * gives a 10-byte frame.
     */
    private void readFrames() {
        try {
            while (running) {
                int first = inputStream.read();
                if (first < 0) {
                    return;
                }
                int second = inputStream.read();
                int len = inputStream.read();
                if (second < 0 || len < 0) {
                    return;
                }
                byte[] frame = new byte[len + 4];
                frame[0] = (byte) first;
                frame[1] = (byte) second;
                frame[2] = (byte) len;
                int at = 3;
                // read may return fewer bytes than asked for, so this loops until the frame is
                // full.
                while (at < frame.length) {
                    int read = inputStream.read(frame, at, frame.length - at);
                    // End of stream in mid-frame drops the partial frame and ends the thread.
                    if (read < 0) {
                        return;
                    }
                    at += read;
                }
                Map<String, String> dataMap = parse(frame);
                // The frame is parsed even when stopped or without a listener, so the getters
                // still update and only the dispatch is skipped.
                if (!running || listener == null) {
                    continue;
                }
                if (unsolicited) {
                    listener.onUnsolicitedResponse(unSolicitedType, dataMap);
                } else {
                    listener.onSolicitedResponse(ResponseTemplate.fromTag(templateTag), dataMap);
                }
            }
        } catch (IOException e) {
            // The listener is not told, and the thread simply ends.
            running = false;
        }
    }

    /**
     * Parses one whole frame and keeps its parts; returns the data field's tags.
     */
    public Map<String, String> parse(byte[] frame) {
        String hex = PinBlockCipher.bytesToHex(frame);
        nad = hex.substring(0, 2);
        pcb = hex.substring(2, 4);
        length = frame[2] & 0xFF;
        lrc = hex.substring(hex.length() - 2);
        // A bad LRC is only recorded, and the frame is still parsed and dispatched.
        checkedLrc = Command.lrc(frame, frame.length - 1) == frame[frame.length - 1];
        String inf = hex.substring(6, 6 + 2 * length);
        // Frame 01 00 02 90 00 LRC gives SW 90 00 and an empty data field. When INF is under two
        // bytes, all of it is data and no status word is set.
        if (inf.length() >= 4) {
            sw1 = inf.substring(inf.length() - 4, inf.length() - 2);
            sw2 = inf.substring(inf.length() - 2);
            dataField = inf.substring(0, inf.length() - 4);
        } else {
            sw1 = "";
            sw2 = "";
            dataField = inf;
        }
        unsolicited = (Integer.parseInt(pcb, 16) & 0x40) != 0;
        Map<String, String> dataMap = new LinkedHashMap<>();
        // A bare acknowledgement (no data field) keeps the template last received.
        if (!dataField.isEmpty()) {
            // Only the first, outermost tag is read here, for example 6F for data starting 6F.
            templateTag = readTag(dataField, 0);
        }
        decodeTlv(dataField, dataMap);
        unSolicitedType = unsolicited ? UnSolicitedType.fromData(dataMap) : null;
        return dataMap;
    }

    /**
     * Decodes BER-TLV into the map; constructed tags are opened and their children put in.
     */
    public static void decodeTlv(String hex, Map<String, String> dataMap) {
        // An entry needs four hex characters, a tag and a length, to start. A declared length that
        // runs past the text is clipped to what remains.
        int at = 0;
        while (at + 4 <= hex.length()) {
            String tag = readTag(hex, at);
            at += tag.length();
            int length = Integer.parseInt(hex.substring(at, at + 2), 16);
            at += 2;
            if (length == 0x81) {
                length = Integer.parseInt(hex.substring(at, at + 2), 16);
                at += 2;
            } else if (length == 0x82) {
                length = Integer.parseInt(hex.substring(at, at + 4), 16);
                at += 4;
            }
            int end = Math.min(hex.length(), at + 2 * length);
            String value = hex.substring(at, end);
            // Bit 0x20 of the first tag byte marks a constructed tag. For example, 6F048402A000
            // opens 6F and stores 84 as A000, and 6F itself stays out of the map.
            if ((Integer.parseInt(tag.substring(0, 2), 16) & 0x20) != 0) {
                decodeTlv(value, dataMap);
            } else {
                // A repeated tag overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                dataMap.put(tag, value);
            }
            at = end;
        }
    }

    private static String readTag(String hex, int at) {
        int end = at + 2;
        // When the low five bits are all set, more tag bytes follow for as long as each has bit
        // 0x80. So 9F02 and DF8101 are read whole, while 84 is one byte.
        if ((Integer.parseInt(hex.substring(at, at + 2), 16) & 0x1F) == 0x1F) {
            while (end + 2 <= hex.length() && (Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
                end += 2;
            }
            end += 2;
        }
        // Upper-cased so that map keys and templateTag compare the same whatever the input case.
        return hex.substring(at, Math.min(end, hex.length())).toUpperCase();
    }

    public String getNAD() {
        return nad;
    }

    public String getPCB() {
        return pcb;
    }

    public int getReponseAPDULength() {
        return length;
    }

    public String getDataField() {
        return dataField;
    }

    public String getSW1() {
        return sw1;
    }

    public String getSW2() {
        return sw2;
    }

    public String getLRC() {
        return lrc;
    }

    public boolean isCheckedLRC() {
        return checkedLrc;
    }

    public String getTemplateTag() {
        return templateTag;
    }

    /**
     * The status word 90 00 is all digits, so the case of the hex does not matter here.
     */
    public boolean isSuccessfulResponse() {
        return "90".equals(sw1) && "00".equals(sw2);
    }

    public boolean isUnSolicitedResponse() {
        return unsolicited;
    }

    public UnSolicitedType getUnSolicitedType() {
        return unSolicitedType;
    }
}
