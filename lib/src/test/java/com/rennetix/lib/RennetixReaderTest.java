/*
 * Runs card sales through a Rennetix reader attached to the Bluetooth socket the library opens,
 * and checks each result against the gateway's ledger. setUp pairs a reader with a Rennetix device
 * name. tearDown stops the harness and clears the card property so that one test's card never
 * reaches the next.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.gateway.GatewayServer;
import stub.reader.RennetixReader;

@RunWith(RobolectricTestRunner.class)
public class RennetixReaderTest {

    private GatewayHarness h;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        h.showContainer();
        CardTransactionTest.pairReaders("Rennetix 0007");
    }

    @After
    public void tearDown() {
        h.stop();
        System.clearProperty(RennetixReader.CARD_SETTING);
    }

    /**
     * Starts a sale and attaches the reader to the socket the library opens.
     */
    private ResultData sale(String card) throws Exception {
        System.setProperty(RennetixReader.CARD_SETTING, card);
        h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        h.mos.processTransaction("R-ORDER", 150.0, 150.0, "ship", Currency.INR);
        socket = null;
        // Polls up to 400 rounds of 25 ms, about 10 s in all. Each round runs the main looper so
        // the library's posted work can proceed until it opens a socket. posManager may still be
        // null in the early rounds.
        for (int i = 0; i < 400 && socket == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            socket = Rennetix.posManager == null ? null : Rennetix.posManager.getBluetoothSocket();
            Thread.sleep(25);
        }
        assertNotNull(socket);
        // What the library writes to the shadow socket reaches the reader, and the reader's
        // replies feed the library's input stream.
        new RennetixReader(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
        return h.await(1);
    }

    /**
     * getLedger returns a copy in insertion order, so the last element is the newest transaction.
     */
    private GatewayServer.Transaction last() {
        return h.gateway.getLedger().get(h.gateway.getLedger().size() - 1);
    }

    @Test
    public void chipSaleIsApproved() throws Exception {
        ResultData sale = sale("pan=4761739001010119;name=CHIP HOLDER;expiry=2812;serviceCode=201");
        assertTrue(sale.toString(), sale.getResult());
        // The result's id and amount must match the gateway's entry, and the socket must be closed
        // once the sale ends.
        assertEquals(String.valueOf(last().id), sale.getTransactionId());
        assertEquals("150.00", sale.getAmount());
        assertEquals("4761739001010119", last().card);
        assertEquals("APPROVED", last().status);
        assertFalse(socket.isConnected());
    }

    @Test
    public void cardTheGatewayDeclinesFails() throws Exception {
        // Set before the sale so that the gateway's payment check sees this PAN. The ledger still
        // records the attempt, marked DECLINED.
        h.gateway.declineCard("4761739001010119");
        ResultData sale = sale("pan=4761739001010119;name=CHIP HOLDER;expiry=2812;serviceCode=201");
        assertFalse(sale.getResult());
        assertEquals("MD23", sale.getReasonCode());
        assertEquals("DECLINED", last().status);
    }

    @Test
    public void transactionAbortedOnTheReaderFails() throws Exception {
        // With abort=pin the sale must fail before any request reaches the gateway, so the ledger
        // stays empty.
        ResultData sale = sale("pan=4761739001010119;name=CHIP HOLDER;expiry=2812;serviceCode=201;abort=pin");
        assertFalse(sale.getResult());
        assertTrue(h.gateway.getLedger().isEmpty());
    }
}
