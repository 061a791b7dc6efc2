package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dspread.xpos.QPOSService;
import com.printer.sdk.PrinterInstance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    private GatewayHarness h;
    private ConnectivityManager connectivity;
    private int n;

    @Before
    public void setUp() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        connectivity = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        h.showContainer();
        CardTransactionTest.pairReaders("QPOS 0001");
        // The card the reader presents is chosen by this system property. tearDown clears it so it
        // does not reach other tests.
        System.setProperty(QPOSService.CARD_SETTING, CardTransactionTest.CHIP_CARD);
        // initializeSetup runs on devices up to API 29
        int sdk = Build.VERSION.SDK_INT;
        // The real level is saved first and restored right after the setup result, so only this
        // call sees 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        h.mos.initializeSetup("merchant", "secret", h.collector);
        ResultData setup = next();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertTrue(setup.getResult());
        assertEquals("Initialization Complete", setup.getReason());
    }

    @After
    public void tearDown() {
        h.stop();
        System.clearProperty(QPOSService.CARD_SETTING);
    }

    private ResultData next() throws InterruptedException {
        return h.await(++n);
    }

    /**
     * On gives a connected Wi-Fi network; off removes the active network.
     */
    private void network(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private ResultData offlineSale(double amount) throws InterruptedException {
        // n is the count of results read so far, so each sale gets a different order id. In the
        // first test, after setup and the QR, the offline sale is OFF2.
        h.mos.processTransaction("OFF" + n, amount, amount, "ship", Currency.INR);
        return next();
    }

    @Test
    public void offlineSaleIsStoredListedVoidedAndPosted() throws Exception {
        // A counter QR made while online; its single entry of offline QR data is still there after
        // the offline void.
        h.mos.generateBharatQR(0.0, "counter QR", "9876543210", true);
        assertTrue(next().getResult());
        network(false);
        ResultData stored = offlineSale(120.0);
        assertTrue(stored.toString(), stored.getResult());
        assertEquals("Transaction stored offline.", stored.getReason());
        // Nothing reaches the gateway while offline.
        assertTrue(h.gateway.getLedger().isEmpty());

        h.mos.getOfflineHistory();
        JSONArray history = new JSONObject(next().getTransactionData()).getJSONArray("transactions");
        assertEquals(1, history.length());
        assertEquals("120.00", history.getJSONObject(0).getString("amount"));
        assertEquals("SALE", history.getJSONObject(0).getString("transactionType"));

        h.mos.doOfflineVoid(stored.getTransactionId());
        assertTrue(next().getResult());
        assertEquals(1, h.mos.getOfflineQrData().length());

        network(true);
        // Posting yields two results, the stored sale and then its void, and the void is applied
        // to the posted entry: 120.00 is held as 12000 with status VOIDED.
        h.mos.postOfflineTransaction();
        ResultData sale = next();
        ResultData voided = next();
        assertTrue(sale.toString(), sale.getResult());
        assertTrue(voided.toString(), voided.getResult());
        GatewayServer.Transaction posted = h.gateway.getLedger().get(0);
        assertTrue(posted.offline);
        assertEquals(12000, posted.amount);
        assertEquals("VOIDED", posted.status);
    }

    /**
     * A chip sale stored offline must leave the reader free, or the online sale that follows could
     * not be approved. The first ledger entry is the online sale because the stored one is never
     * posted.
     */
    @Test
    public void anOfflineChipSaleLeavesTheReaderFreeForAnOnlineSale() throws Exception {
        network(false);
        assertTrue(offlineSale(20.0).getResult());
        network(true);
        ResultData sale = offlineSale(10.0);
        assertTrue(sale.toString(), sale.getResult());
        assertEquals("APPROVED", h.gateway.getLedger().get(0).status);
    }

    /**
     * The network comes back as the system tells it: the receiver that the library registered
     * starts the services, run here as the system would run them.
     */
    private Service networkReturns(Class<?> service) {
        // Idling the main looper lets the registered receiver handle the broadcast. The
        // started-service intents are then read one by one until one names the wanted class, which
        // is built and given one start command with start id 1. Only OFFLINEServiceClass and
        // RequestPostService are handled.
        network(true);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(h.app).getNextStartedService(); started != null; started = shadowOf(h.app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                if (service == OFFLINEServiceClass.class) {
                    return Robolectric.buildService(OFFLINEServiceClass.class, started).create().startCommand(0, 1).get();
                }
                return Robolectric.buildService(RequestPostService.class, started).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(service + " was not started");
    }

    @Test
    public void offlineServicePostsTheWholeQueueWhenTheNetworkComesBack() throws Exception {
        network(false);
        // An offline void of an unknown id reports MD23 and counts as a result.
        h.mos.doOfflineVoid("4040");
        assertEquals("MD23", next().getReasonCode());
        assertTrue(offlineSale(48.5).getResult());
        assertTrue(offlineSale(130.0).getResult());
        // The service posts the whole queue by itself, one result per sale, in the order stored:
        // 48.5 as 4850, then 130.0 as 13000.
        networkReturns(OFFLINEServiceClass.class);
        assertTrue(next().getResult());
        assertTrue(next().getResult());
        assertEquals(4850, h.gateway.getLedger().get(0).amount);
        assertEquals(13000, h.gateway.getLedger().get(1).amount);
        assertTrue(h.gateway.getLedger().get(1).offline);
    }

    @Test
    public void storedSaleReceiptIsPrinted() throws Exception {
        network(false);
        ResultData stored = offlineSale(77.0);
        // Printed text is cleared first so the checks see only this receipt.
        PrinterInstance.clearPrintedText();
        h.mos.printOfflineReceipt(stored.getTransactionId());
        // Printing reports MD59 first and then a second result saying the receipt was printed; an
        // unknown id gives MD29.
        assertEquals("MD59", next().getReasonCode());
        assertEquals("Receipt printed.", next().getReason());
        String text = PrinterInstance.getPrintedText();
        assertTrue(text, text.contains("TXN ID: " + stored.getTransactionId() + "\n"));
        assertTrue(text, text.contains("Sale\n"));
        assertTrue(text, text.contains("TOTAL AMOUNT   : Rs.77.00"));
        h.mos.printOfflineReceipt("9999");
        assertEquals("MD29", next().getReasonCode());
    }

    @Test
    public void keptTcRequestIsPostedWhenTheNetworkReturns() throws Exception {
        h.mos.processTransaction("TC", 64.0, 64.0, "ship", Currency.INR);
        // Waits up to about five seconds for the online sale to reach the ledger, then cuts the
        // network so the signature update that follows is kept on the device instead of sent.
        for (int i = 0; i < 200 && h.gateway.getLedger().isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        network(false);
        assertEquals("Signature kept for posting.", next().getReason());
        Service poster = networkReturns(RequestPostService.class);
        // The poster does its work while the test only sleeps, so the TC flag is polled for up to
        // about five seconds without idling the looper.
        for (int i = 0; i < 200 && !h.gateway.getLedger().get(0).tc; i++) {
            Thread.sleep(25);
        }
        assertTrue(h.gateway.getLedger().get(0).tc);
        assertEquals(6400, h.gateway.getLedger().get(0).amount);
        // a later start without a network keeps the next kept request
        network(false);
        // A request saved while offline must still be stored after a second start command with
        // start id 2: one kept row after half a second.
        new KeyManager(h.app).saveRequestImage(h.gateway.getBaseUrl() + "/updateTCMerged", "kept", "dev", "");
        poster.onStartCommand(null, 0, 2);
        Thread.sleep(500);
        assertEquals(1, new InternalDataStore(h.app).getUpdateTcRowCount());
    }

    /**
     * setDes stores a value the main key cannot be decrypted from. After one encryption, the main
     * key equals the offline key.
     */
    @Test
    public void aMainKeyThatNoLongerDecryptsIsReplacedByTheOfflineKey() throws Exception {
        KeyManager keys = new KeyManager(h.app);
        new InternalDataStore(h.app).setDes("not-a-stored-key");
        keys.encryptRequest("amount=100|");
        assertEquals(keys.getDecryptedOfflineKey(), keys.getDecryptedMainKey());
    }

    @Test
    public void wrongCredentialsOfflineGiveMD40() throws Exception {
        network(false);
        Rennetix.instance.initializationSetup("merchant", "not-the-password", h.collector);
        assertEquals("MD40", next().getReasonCode());
        h.mos.initialise("merchant", "not-the-password", h.collector);
        ResultData refused = offlineSale(10.0);
        assertFalse(refused.getResult());
        assertEquals("MD40", refused.getReasonCode());
    }
}
