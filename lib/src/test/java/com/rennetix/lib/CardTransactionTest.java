/*
 * Runs card operations end to end through the library against a local gateway, with the reader's
 * card chosen by a system property. Each test pairs Bluetooth readers, calls initialiseFields and
 * then an operation, and waits on the harness for the nth result. It then checks the ResultData
 * and the gateway ledger's newest entry. Screens such as the account choice and the signature pad
 * are found by walking the container's views while the main looper is idled.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dspread.xpos.QPOSService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stub.gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class CardTransactionTest {

    /**
     * Semicolon-separated key=value fields read through the property; its name, pin block and PAN
     * are the strings the logging test must never find.
     */
    static final String CHIP_CARD = "mode=chip;pan=4111111111111111;expiry=2812;name=TEST CARD;serviceCode=201;"
            + "pinBlock=0123456789ABCDEF;pinKsn=FFFF0000;ksn=FFFF0001;track2=4111111111111111D28122011234;"
            + "emv=5A0841111111111111119F2608AABBCCDDEEFF00119F120A56495341204445424954950500000000009F3403420300";
    /**
     * Carries no pinBlock, unlike CHIP_CARD; the signature test uses it to bring up the pad.
     */
    static final String SWIPE_CARD_NO_PIN = "mode=swipe;pan=4000000000000002;expiry=2812;name=SIGN HERE;serviceCode=101;"
            + "track2=4000000000000002D28121011234";

    private GatewayHarness h;
    private FrameLayout container;
    /**
     * Results awaited so far in this test; every call that yields a result must be followed by
     * await(++n), including settlements and status checks, or later awaits wait for the wrong
     * result.
     */
    private int n;

    @Before
    public void setUp() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        container = h.showContainer();
        // Every test starts with the chip card; tearDown clears the property so no card leaks into
        // the next test.
        System.setProperty(QPOSService.CARD_SETTING, CHIP_CARD);
    }

    @After
    public void tearDown() {
        h.stop();
        System.clearProperty(QPOSService.CARD_SETTING);
    }

    /**
     * Each name gets an address whose last digit is its index, and the bonded set is replaced, so
     * an empty call leaves no paired reader.
     */
    static void pairReaders(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * The order ID uses n before the increment, so the first call sends ORD0 and waits for result
     * 1.
     */
    private ResultData pay(String type, double amount, String cashback) throws Exception {
        h.mos.initialiseFields(type, "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", cashback);
        h.mos.processTransaction("ORD" + n, amount, amount, "ship", Currency.INR);
        return h.await(++n);
    }

    private GatewayServer.Transaction lastInLedger() {
        return h.gateway.getLedger().get(h.gateway.getLedger().size() - 1);
    }

    @Test
    public void chipSaleIsApprovedWithTheGatewaysIdAndAmount() throws Exception {
        pairReaders("QPOS 0001");
        // Debug logging is on so the check below sees everything the library might log; finally
        // turns it off even if the sale fails.
        TraceLogger.debugEnabled = true;
        ResultData sale;
        try {
            sale = pay("SALE", 100.0, "");
        } finally {
            TraceLogger.debugEnabled = false;
        }
        // No log line may contain the cardholder name, the pin block or the full PAN.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("TEST CARD") || item.msg.contains("0123456789ABCDEF")
                    || item.msg.contains("4111111111111111"));
        }
        assertTrue(sale.toString(), sale.getResult());
        assertEquals("100.00", sale.getAmount());
        assertEquals(String.valueOf(lastInLedger().id), sale.getTransactionId());
        assertEquals("CHIP", lastInLedger().mode);
        assertEquals("APPROVED", lastInLedger().status);
    }

    @Test
    public void aDeclinedCardLeavesTheReaderFreeForTheNext() throws Exception {
        // The flow runs once for each link; n carries over, so the usb pass waits for results 3
        // and 4.
        for (String link : new String[]{"bluetooth", "usb"}) {
            pairReaders("QPOS 0001");
            h.gateway.declineCard("4111111111111111");
            h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", link, "01-01-2026", "");
            h.mos.processTransaction("D-" + link, 15.0, 15.0, "ship", Currency.INR);
            assertEquals("MD23", h.await(++n).getReasonCode());
            assertEquals("DECLINED", lastInLedger().status);
            // A different PAN for the retry shows that the reader takes a new card after a
            // decline; CHIP_CARD is restored so the next pass offers the declined card again.
            System.setProperty(QPOSService.CARD_SETTING, CHIP_CARD.replace("4111111111111111", "4012888888881881"));
            h.mos.processTransaction("G-" + link, 10.0, 10.0, "ship", Currency.INR);
            ResultData sale = h.await(++n);
            assertTrue(link + " " + sale, sale.getResult());
            assertEquals("APPROVED", lastInLedger().status);
            System.setProperty(QPOSService.CARD_SETTING, CHIP_CARD);
        }
    }

    @Test
    public void preAuthThenSaleCompleteAndRefund() throws Exception {
        pairReaders("MPOS 0002");
        ResultData preAuth = pay("PREAUTH", 80.0, "");
        assertTrue(preAuth.getResult());
        assertEquals("AUTHORIZED", lastInLedger().status);
        // This settlement's result is awaited only to keep n in step.
        h.mos.doSettlement();
        h.await(++n);
        h.mos.doSaleComplete(75.0, preAuth.getTransactionId());
        ResultData complete = h.await(++n);
        assertTrue(complete.getResult());
        assertEquals("75.00", complete.getAmount());
        h.mos.doSettlement();
        JSONObject settled = new JSONObject(h.await(++n).getTransactionData());
        // One transaction totalling 75.00: the completed amount is counted, not the 80.00
        // pre-authorised.
        assertEquals(1, settled.getInt("transactionCount"));
        assertEquals("75.00", settled.getString("totalAmount"));
        ResultData refund = pay("REFUND", 30.0, "");
        assertTrue(refund.getResult());
        assertEquals("REFUND", lastInLedger().kind);
    }

    @Test
    public void balanceEnquiryGivesTheBalance() throws Exception {
        pairReaders("QPOS 0001");
        pay("SALE", 100.0, "");
        ResultData balance = pay("BALANCE ENQUIRY", 0.0, "");
        assertTrue(balance.getResult());
        // The balance reflects the 100.00 sale just made, and the usb enquiry below finds the same
        // figure, so an enquiry deducts nothing.
        assertEquals("Your account balance is 99900.00", balance.getReason());
        h.mos.initialiseFields("BALANCE ENQUIRY", "9000000000", "key", false, "a@b.example", "ref", "usb", "01-01-2026", "");
        h.mos.processTransaction("USB-BAL", 0.0, 0.0, "ship", Currency.INR);
        assertEquals("Your account balance is 99900.00", h.await(++n).getReason());
    }

    @Test
    public void cashWithdrawalMustBeAMultipleOf100() throws Exception {
        pairReaders("QPOS 0001");
        // 250 is not a multiple of 100 and is refused with MD67; 500 passes.
        ResultData refused = pay("CASH WITHDRAWAL", 250.0, "");
        assertEquals("MD67", refused.getReasonCode());
        ResultData withdrawal = pay("CASH WITHDRAWAL", 500.0, "");
        assertTrue(withdrawal.getResult());
        assertEquals("CASH_WITHDRAWAL", lastInLedger().kind);
    }

    @Test
    public void cashbackAmountsOfPwcbAndCbwp() throws Exception {
        pairReaders("QPOS 0001");
        ResultData pwcb = pay("PWCB", 200.0, "50");
        assertTrue(pwcb.getResult());
        assertEquals("50.00", new JSONObject(pwcb.getTransactionData()).getString("cashBack"));
        // The reply shows 50.00 while the ledger stores 5000, the amount times 100.
        assertEquals(5000, lastInLedger().cashback);
        ResultData cbwp = pay("CBWP", 200.0, "50");
        assertTrue(cbwp.getResult());
        // CBWP reports 0.00 cashback even though 50 was passed.
        assertEquals("0.00", new JSONObject(cbwp.getTransactionData()).getString("cashBack"));
        assertEquals("CBWP", lastInLedger().kind);
    }

    @Test
    public void usbModeSaleAndRefundNeedNoPairedReader() throws Exception {
        // No reader is paired, yet the usb link completes; awaits use 1 and 2 directly because n
        // is unused here.
        pairReaders();
        h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", "usb", "01-01-2026", "");
        h.mos.processTransaction("USB-ORDER", 60.0, 60.0, "ship", Currency.INR);
        ResultData sale = h.await(1);
        assertTrue(sale.toString(), sale.getResult());
        assertEquals("60.00", sale.getAmount());
        assertEquals(String.valueOf(lastInLedger().id), sale.getTransactionId());
        h.mos.initialiseFields("REFUND", "9000000000", "key", false, "a@b.example", "ref", "usb", "01-01-2026", "");
        h.mos.processTransaction("USB-ORDER", 30.0, 30.0, "ship", Currency.INR);
        ResultData refund = h.await(2);
        assertEquals("30.00", refund.getAmount());
        assertEquals(String.valueOf(lastInLedger().id), refund.getTransactionId());
    }

    @Test
    public void readerCountMustBeOne() throws Exception {
        pairReaders();
        // Zero readers give MD16 and two give MD15; neither attempt reaches the gateway, so the
        // ledger stays empty.
        assertEquals("MD16", pay("SALE", 10.0, "").getReasonCode());
        pairReaders("QPOS 0001", "MPOS 0002");
        assertEquals("MD15", pay("SALE", 10.0, "").getReasonCode());
        assertTrue(h.gateway.getLedger().isEmpty());
    }

    @Test
    public void accountTypeListInTheAppsContainer() throws Exception {
        pairReaders("QPOS 0001");
        System.setProperty(QPOSService.CARD_SETTING, "mode=swipe;pan=5500000000000004;serviceCode=101;"
                + "pinBlock=0123456789ABCDEF;track2=5500000000000004D28121011234");
        h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        h.mos.processTransaction("ORD-ACC", 40.0, 40.0, "ship", Currency.INR);
        Button current = null;
        // Polls up to 200 times at 25 ms, about five seconds, for the account choice; clicking
        // Current lets the sale finish with that account.
        for (int i = 0; i < 200 && current == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            current = findButton(container, "Current");
            Thread.sleep(25);
        }
        assertNotNull(current);
        current.performClick();
        ResultData sale = h.await(1);
        assertTrue(sale.getResult());
        assertEquals("current", lastInLedger().account);
    }

    @Test
    public void signatureIsCapturedAndReturnedAfterAPinSale() throws Exception {
        pairReaders("QPOS 0001");
        assertTrue(pay("SALE", 19.0, "").getResult());
        System.setProperty(QPOSService.CARD_SETTING, SWIPE_CARD_NO_PIN);
        h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        h.mos.processTransaction("ORD-SIGN", 25.0, 25.0, "ship", Currency.INR);
        SignatureView pad = null;
        // Polls for the pad the same way; on failure the message shows the results collected so
        // far.
        for (int i = 0; i < 200 && pad == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            pad = find(container, SignatureView.class);
            Thread.sleep(25);
        }
        assertNotNull(h.collector.results.toString(), pad);
        // Views have no size until measured and laid out; 400 by 300 gives the touch points below
        // room inside the pad.
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 400, 300);
        long t = SystemClock.uptimeMillis();
        // A down, move, up stroke draws on the pad before Continue submits it.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
        findButton(container, "Continue").performClick();
        ResultData signed = h.await(2);
        assertTrue(signed.toString(), signed.getResult());
        // The signature field is Base64 PNG data; a PNG starts with the byte 0x89 followed by P.
        byte[] png = Base64.decode(new JSONObject(signed.getTransactionData()).getString("signature"), Base64.DEFAULT);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertTrue(lastInLedger().signature);
    }

    @Test
    public void readerControlsReachTheReader() throws Exception {
        pairReaders("QPOS 0001");
        h.mos.getCardNumber(true);
        pay("SALE", 10.0, "");
        // The masked PAN keeps the first six and the last four digits: 411111 + XXXXXX + 1111 for
        // 4111111111111111.
        assertTrue(h.collector.commands.contains("Card 411111XXXXXX1111"));
        h.mos.isQPOSConnected();
        // The connection check produces a result, so n advances.
        assertEquals("Reader connected", h.await(++n).getReason());
        h.mos.setSleepTime(30);
        // Reads the manager's private pos field to confirm the sleep time reached the reader
        // object.
        QPOSService reader = ReflectionHelpers.getField(Rennetix.posManager, "pos");
        assertEquals(30, reader.getSleepModeTime());
        h.mos.posReset();
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the type, or
     * null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as find, matching a Button whose text equals the given text exactly; contentEquals
     * compares the text's characters whatever its CharSequence type.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
