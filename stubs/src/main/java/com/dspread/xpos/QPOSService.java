/*
 * Every listener call goes through post. It queues the call on the Handler given to initListener,
 * or runs it at once inside the calling method when there is no Handler, so initListener must come
 * first. connect only sets a flag and reports the connection, and disconnect reports only when
 * connected. doTrade reads the property when it is called, not when the callback runs. A chip read
 * is followed by onRequestOnlineProcess, which gets an empty string when the card has no emv item.
 */
package com.dspread.xpos;

import android.content.Context;
import android.os.Handler;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the QPOS card reader SDK (a device that cannot be had here). It keeps the members
 * the library calls and hands its listener one card read, as a reader would: connected, the
 * trade result (swipe data, or the chip's EMV data for online processing), then the
 * transaction result once the host's reply is sent back.
 * <p>
 * The card comes from the setting {@code qpos.card} (a system property), items separated by
 * ';': {@code mode=chip|swipe;pan=...;expiry=YYMM;name=...;track2=...;serviceCode=...;
 * emv=<TLV hex>}. Without it no card is presented and the trade times out.
 */
public class QPOSService {

    public enum CommunicationMode {USB, BLUETOOTH_2Mode}

    public enum DoTradeResult {MCR, ICC, NONE}

    public enum TransactionResult {APPROVED, DECLINED, TERMINATED}

    /**
     * What a reader tells the app.
     */
    public interface QPOSServiceListener {
        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onRequestNoQposDetected();

        /**
         * A card was read: swipe data for MCR, for ICC onRequestOnlineProcess follows.
         */
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

        /**
         * The chip asks for online authorisation; tlv is its EMV data.
         */
        void onRequestOnlineProcess(String tlv);

        void onRequestTransactionResult(TransactionResult result);
    }

    public static final String CARD_SETTING = "qpos.card";

    private final CommunicationMode mode;
    private Handler handler;
    private QPOSServiceListener listener;
    private boolean connected;
    private int sleepTime;

    private QPOSService(CommunicationMode mode) {
        this.mode = mode;
    }

    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService(mode);
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void openUsb() {
        connect();
    }

    public boolean getBluetoothState() {
        return connected;
    }

    public void connectBluetoothDevice(boolean autoConnect, int timeoutSeconds, String address) {
        connect();
    }

    private void connect() {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestQposConnected();
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestQposDisconnected();
                }
            });
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void resetQPOS() {
    }

    public void resetPosStatus() {
    }

    public void setSleepModeTime(int seconds) {
        sleepTime = seconds;
    }

    public int getSleepModeTime() {
        return sleepTime;
    }

    public String getSerialNumber() {
        return "00000000QPOS" + (mode == CommunicationMode.USB ? "U" : "B");
    }

    /**
     * Waits for a card: presents the one from the setting.
     */
    public void doTrade(int timeoutSeconds) {
        final Map<String, String> card = readCard();
        post(new Runnable() {
            @Override
            public void run() {
                if (card == null) {
                    listener.onDoTradeResult(DoTradeResult.NONE, new Hashtable<String, String>());
                    return;
                }
                Hashtable<String, String> data = new Hashtable<>(card);
                boolean chip = "chip".equals(card.get("mode"));
                listener.onDoTradeResult(chip ? DoTradeResult.ICC : DoTradeResult.MCR, data);
                if (chip) {
                    listener.onRequestOnlineProcess(card.containsKey("emv") ? card.get("emv") : "");
                }
            }
        });
    }

    /**
     * The host's reply to the chip: approved when tag 8A is "00" (hex 3030).
     */
    public void sendOnlineProcessResult(String tlv) {
        final boolean approved = tlv != null && tlv.toUpperCase().contains("8A023030");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
            }
        });
    }

    public void cancelTrade() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTransactionResult(TransactionResult.TERMINATED);
            }
        });
    }

    private static Map<String, String> readCard() {
        String setting = System.getProperty(CARD_SETTING);
        if (setting == null || setting.isEmpty()) {
            return null;
        }
        Map<String, String> card = new LinkedHashMap<>();
        for (String item : setting.split(";")) {
            int at = item.indexOf('=');
            if (at > 0) {
                card.put(item.substring(0, at).trim(), item.substring(at + 1).trim());
            }
        }
        return card;
    }

    private void post(Runnable action) {
        if (handler != null) {
            handler.post(action);
        } else {
            action.run();
        }
    }
}
