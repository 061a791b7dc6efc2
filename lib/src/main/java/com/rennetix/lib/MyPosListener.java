/*
 * Four flags tie the reader's callbacks to the caller: started says a sale was asked for,
 * connected mirrors the link, busy covers a trade still running on the reader, and chip records a
 * contact chip read. A trade begins once both start and the connection have happened, in either
 * order. Swiped cards post straight from onDoTradeResult; chip cards wait for
 * onRequestOnlineProcess, then for the reader's verdict in onRequestTransactionResult. The later
 * public methods mostly read or reset these flags.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;

import com.dspread.xpos.QPOSService;
import com.rennetix.reader.emv.Response;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one card read on a QPOS or MPOS reader: once the reader is connected it asks for a card,
 * puts what is read into ApiClient's transaction data and posts the card request; the host's
 * emvData goes back to the chip, whose result is posted as UPDATE_TC.
 */
public class MyPosListener implements QPOSService.QPOSServiceListener {

    /**
     * selectItem indexes this array, so callers must pass 0, 1 or 2; getAccountTypes hands out
     * this same array.
     */
    private static final String[] ACCOUNT_TYPES = {"Saving", "Current", "Checking"};

    private final Context context;
    private final ApiClient apiClient;
    private final QPOSService pos;
    private final Activity activity;
    private boolean started;
    private boolean connected;
    private boolean busy;
    private boolean chip;
    /**
     * The decodeData of the latest onDoTradeResult, kept so the chip path can rebuild the card
     * fields in onRequestOnlineProcess.
     */
    private Map<String, String> lastRead = new HashMap<>();

    public MyPosListener(Context context, ApiClient apiClient, QPOSService pos, Activity activity) {
        this.context = context;
        this.apiClient = apiClient;
        this.pos = pos;
        this.activity = activity;
    }

    /**
     * A card is asked for as soon as the reader is connected.
     */
    public void start() {
        started = true;
        busy = true;
        // The reader's sleep time is only set when one above zero is configured.
        if (pos != null && apiClient.getSleepTime() > 0) {
            pos.setSleepModeTime(apiClient.getSleepTime());
        }
        // If the link is not up yet, onRequestQposConnected starts the trade later, because
        // started is now true.
        if (connected) {
            executeTransaction();
        } else {
            apiClient.setCommand("Connecting to the reader...");
        }
    }

    public void executeTransaction() {
        busy = true;
        apiClient.setCommand("Please insert or swipe card");
        pos.doTrade(60);
    }

    @Override
    public void onRequestQposConnected() {
        connected = true;
        if (started) {
            executeTransaction();
        }
    }

    @Override
    public void onRequestQposDisconnected() {
        connected = false;
        // Reports MD19 once, and only while a trade is running; after disconnectDevice or
        // finishTransaction busy is already false, so nothing is sent.
        if (busy) {
            busy = false;
            apiClient.sendResult("QPOS", false, "MD19", apiClient.getHashmap("MD19"), "", "", null);
        }
    }

    @Override
    public void onRequestNoQposDetected() {
        busy = false;
        apiClient.sendResult("QPOS", false, "MD19", apiClient.getHashmap("MD19"), "", "", null);
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if (result == QPOSService.DoTradeResult.NONE) {
            busy = false;
            apiClient.sendResult("QPOS", false, "MD23", "No card was read.", "", "", null);
            return;
        }
        // For chip cards nothing is posted here; the reader follows with onRequestOnlineProcess.
        chip = result == QPOSService.DoTradeResult.ICC;
        lastRead = decodeData;
        if (apiClient.getCardCheck() && decodeData.containsKey("pan")) {
            apiClient.setCommand("Card " + maskPan(decodeData.get("pan")));
        }
        if (!chip) {
            Map<String, String> card = cardData(decodeData);
            card.put("transactionMode", "2");
            continueCard(card);
        }
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        Map<String, String> card = cardData(lastRead);
        // The reader's TLV is upper-cased before Response.decodeTlv adds its tags to the card map.
        Response.decodeTlv(tlv.toUpperCase(), card);
        card.put("transactionMode", "1");
        if (card.containsKey("5A")) {
            // Every F is dropped from 5A, e.g. 4111111111111111F becomes 4111111111111111.
            card.put("cardNumber", card.get("5A").replace("F", ""));
        }
        continueCard(card);
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        busy = false;
        if (result == QPOSService.TransactionResult.TERMINATED) {
            apiClient.sendResult("QPOS", false, "MD23", "Transaction cancelled on the reader.", "", "", null);
            return;
        }
        // tcResult is 1 only for APPROVED; RequestBuilder's UPDATE_TC case then sends it with the
        // rest of the transaction map.
        Map<String, String> map = apiClient.getTranscationMap();
        map.put("tcResult", result == QPOSService.TransactionResult.APPROVED ? "1" : "0");
        apiClient.setTranscationMap(map);
        apiClient.post(AppContainer.TransactionType.UPDATE_TC, "Processing...");
    }

    /**
     * The host's emvData goes back to the chip as TLV.
     */
    public void scriptUpdate(JSONObject emvData) {
        StringBuilder tlv = new StringBuilder();
        Iterator<String> keys = emvData.keys();
        while (keys.hasNext()) {
            String tag = keys.next();
            String value = emvData.optString(tag);
            // Each entry becomes tag, length as two hex digits, value; the length is the value's
            // hex characters divided by two, e.g. tag 91 with 0A0B0C0D gives 91040A0B0C0D.
            tlv.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
        }
        pos.sendOnlineProcessResult(tlv.toString());
    }

    /**
     * Asks for the account type when the card's range wants it; otherwise posts the card request.
     */
    private void continueCard(Map<String, String> card) {
        // A chip card stays busy until the reader reports its result; a swiped card is done with
        // the reader here.
        busy = chip;
        apiClient.setTranscationMap(card);
        String pan = card.get("cardNumber");
        if (pan != null && pan.length() >= 6
                && Boolean.TRUE.equals(apiClient.checkTipBisStatus(pan.substring(0, 6)).get("AccSelection"))) {
            Rennetix.instance.showDeviceList(null);
        } else {
            apiClient.processTransaction();
        }
    }

    /**
     * Missing reads become empty strings rather than absent keys, except cardNumber and 5F20,
     * which are left out; RequestBuilder.appendCardData later takes the DFAE keys back out under
     * names such as trackData.
     */
    private Map<String, String> cardData(Map<String, String> read) {
        Map<String, String> card = new HashMap<>();
        String pan = read.get("pan");
        if (pan != null) {
            card.put("cardNumber", pan);
        }
        put(card, "DFAE02", read.get("track2"));
        put(card, "DFAE03", read.get("ksn"));
        put(card, "DFAE04", read.get("pinBlock"));
        put(card, "DFAE05", read.get("pinKsn"));
        put(card, "serviceCode", read.get("serviceCode"));
        put(card, "5F24", read.get("expiry"));
        if (read.get("name") != null) {
            // The name goes as hex of its text from getHexForString; RequestBuilder decodes 5F20
            // back with decodeTagValue.
            card.put("5F20", apiClient.getHexForString(read.get("name")));
        }
        card.put("terminalTxnResult", "1");
        return card;
    }

    private static void put(Map<String, String> map, String key, String value) {
        map.put(key, value == null ? "" : value);
    }

    private static String maskPan(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "XXXXXX" + pan.substring(pan.length() - 4);
    }

    public void continueWithData(Map<String, String> map) {
        apiClient.setTranscationMap(map);
        apiClient.processTransaction();
    }

    public void selectItem(int position) {
        Map<String, String> map = apiClient.getTranscationMap();
        // An index outside 0 to 2 throws; e.g. 1 stores current.
        map.put("accountType", ACCOUNT_TYPES[position].toLowerCase());
        continueWithData(map);
    }

    public String[] getAccountTypes() {
        return ACCOUNT_TYPES;
    }

    public void prepareDevice() {
        pos.resetPosStatus();
    }

    public boolean isPosReady() {
        return connected && !busy;
    }

    public void finishTransaction() {
        busy = false;
        started = false;
    }

    public void cancelTransaction() {
        if (busy) {
            pos.cancelTrade();
        }
    }

    public void closeDevice() {
        // Clearing started first means a later reconnect will not start a new trade on its own.
        finishTransaction();
        pos.disconnect();
    }

    public void disconnectDevice() {
        // Unlike closeDevice, started stays set, so if the reader connects again
        // onRequestQposConnected begins a new trade.
        busy = false;
        pos.disconnect();
    }

    public void posReset() {
        pos.resetQPOS();
    }

    public void setSleepTime(int seconds) {
        pos.setSleepModeTime(seconds);
    }

    public boolean isDeviceActive() {
        return connected;
    }

    public boolean isTransactionOpen() {
        return busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isSessionActive() {
        return connected && started;
    }

    public String getDeviceType() {
        return "QPOS";
    }

    public String getSerialNumber() {
        return pos.getSerialNumber();
    }
}
