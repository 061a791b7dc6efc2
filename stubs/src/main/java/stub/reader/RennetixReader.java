package stub.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for a Rennetix Bluetooth card reader (a device that cannot be had here). It reads the
 * library's command frames (NAD PCB LEN APDU LRC) from the stream the app writes to and answers
 * on the stream the app reads, as a reader would: reset, battery, P2PE status, an unsolicited
 * card-inserted status once card events are asked for, the chip's data for online
 * authorisation when a transaction starts, and the chip's decision when the host's reply is
 * continued with. Display text and abort are acknowledged.
 * <p>
 * The card comes from the setting {@code rennetix.reader.card} (a system property), items
 * separated by ';': {@code pan=...;name=...;expiry=YYMM;serviceCode=...} and, to act out other
 * endings, {@code abort=pin} (the cardholder aborts PIN entry) or {@code card=decline} (the chip
 * declines after the host approved).
 */
public class RennetixReader {

    public static final String CARD_SETTING = "rennetix.reader.card";

    private final InputStream commands;
    private final OutputStream replies;
    private final Map<String, String> card = new LinkedHashMap<>();

    public RennetixReader(InputStream commands, OutputStream replies) {
        this.commands = commands;
        this.replies = replies;
        String setting = System.getProperty(CARD_SETTING, "");
        for (String item : setting.split(";")) {
            int at = item.indexOf('=');
            if (at > 0) {
                card.put(item.substring(0, at).trim(), item.substring(at + 1).trim());
            }
        }
    }

    /**
     * Answers commands on a thread of its own until the app closes its side.
     */
    public RennetixReader start() {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    String apdu = readFrame();
                    if (apdu == null) {
                        return;
                    }
                    answer(apdu);
                }
            } catch (IOException e) {
                // the app closed the socket
            }
        }, "rennetix-reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void answer(String apdu) throws IOException {
        String command = apdu.substring(0, 4);
        String data = apdu.length() > 10 ? apdu.substring(10) : "";
        switch (command) {
            case "D000":
                reply(false, tlv("E1", tlv("DFA201", "01")), "9000");
                break;
            case "D062":
                reply(false, tlv("E1", tlv("DFA20A", "64")), "9000");
                break;
            case "EEE0":
                reply(false, tlv("E1", tlv("DFAE01", "01")), "9000");
                break;
            case "D060":
                // card events are reported unsolicited: the card is inserted
                reply(true, tlv("E6", tlv("48", "0300")), "9000");
                break;
            case "DED1":
                if ("pin".equals(card.get("abort"))) {
                    reply(false, "", "9F41");
                } else {
                    reply(false, tlv("E4", chipData(data)), "9000");
                }
                break;
            case "DED2":
                boolean hostApproved = data.contains("8A023030");
                boolean approved = hostApproved && !"decline".equals(card.get("card"));
                reply(false, tlv(approved ? "E3" : "E5", tlv("9F34", "1F0302") + tlv("9B", "E800")
                        + tlv("95", "0000008000") + tlv("9F26", "1122334455667788")), "9000");
                break;
            default:
                reply(false, "", "9000");
                break;
        }
    }

    private String chipData(String startData) {
        String pan = value("pan");
        String track2 = pan + "=" + value("expiry") + value("serviceCode") + "1234";
        String amount = "";
        int at = startData.indexOf("9F0206");
        if (at >= 0) {
            amount = startData.substring(at + 6, at + 18);
        }
        return tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F") + tlv("57", track2.replace('=', 'D') + (track2.length() % 2 == 0 ? "" : "F"))
                + tlv("5F20", hex(value("name"))) + tlv("5F24", value("expiry") + "31")
                + tlv("DFAE02", hex(";" + track2 + "?")) + tlv("DFAE03", "FFFF9876543210E00001")
                + tlv("DFAE22", hex(";" + track2 + "?")) + tlv("9F12", hex("RENNETIX CARD"))
                + tlv("9F26", "A1B2C3D4E5F60708") + tlv("95", "0000000000") + tlv("9F02", amount)
                + tlv("9F34", "420300");
    }

    private String value(String key) {
        return card.containsKey(key) ? card.get(key) : "";
    }

    private String readFrame() throws IOException {
        int nad = readByte();
        int pcb = readByte();
        int length = readByte();
        if (nad < 0 || pcb < 0 || length < 0) {
            return null;
        }
        byte[] rest = new byte[length + 1];
        for (int at = 0; at < rest.length; at++) {
            int read = readByte();
            if (read < 0) {
                return null;
            }
            rest[at] = (byte) read;
        }
        byte lrc = (byte) (nad ^ pcb ^ length);
        for (int i = 0; i < length; i++) {
            lrc ^= rest[i];
        }
        if (lrc != rest[length]) {
            return answerBadFrame();
        }
        StringBuilder apdu = new StringBuilder();
        for (int i = 0; i < length; i++) {
            apdu.append(String.format("%02X", rest[i]));
        }
        return apdu.toString();
    }

    /**
     * A byte from the app; a pipe whose last writing thread has ended is waited on, as a socket
     * would be, until the app writes again or closes it.
     */
    private int readByte() throws IOException {
        while (true) {
            try {
                return commands.read();
            } catch (IOException e) {
                if (e.getMessage() == null || !(e.getMessage().contains("Write end dead") || e.getMessage().contains("Pipe broken"))) {
                    throw e;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interrupted) {
                    return -1;
                }
            }
        }
    }

    private String answerBadFrame() throws IOException {
        reply(false, "", "6700");
        return "";
    }

    private synchronized void reply(boolean unsolicited, String dataHex, String statusWord) throws IOException {
        try {
            // a reader over Bluetooth takes a moment to answer
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String inf = dataHex + statusWord;
        byte[] frame = new byte[inf.length() / 2 + 4];
        frame[0] = 0x01;
        frame[1] = (byte) (unsolicited ? 0x40 : 0x00);
        frame[2] = (byte) (inf.length() / 2);
        for (int i = 0; i < inf.length() / 2; i++) {
            frame[3 + i] = (byte) Integer.parseInt(inf.substring(2 * i, 2 * i + 2), 16);
        }
        byte lrc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        frame[frame.length - 1] = lrc;
        replies.write(frame);
        replies.flush();
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String encoded = length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length);
        return tag + encoded + value;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
