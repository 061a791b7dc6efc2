package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    private GatewayHarness h;
    /**
     * Number of results consumed so far. next() raises it by one and waits for that result, so
     * results are read in the order the calls were made.
     */
    private int n;

    @Before
    public void setUp() throws Exception {
        h = new GatewayHarness("merchant", "secret");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private ResultData next() throws InterruptedException {
        return h.await(++n);
    }

    /**
     * Parses the transaction data JSON carried by a result.
     */
    private JSONObject data(ResultData result) throws Exception {
        return new JSONObject(result.getTransactionData());
    }

    /**
     * A cash payment gives the ledger a transaction to work on; returns its id.
     */
    private String cash(String invoice) throws Exception {
        // A 250.00 cash payment with the invoice check off, so any invoice number is taken.
        h.mos.doChequeCash("CASH", 250.0, "Asha", "", invoice, false);
        ResultData result = next();
        assertTrue(result.toString(), result.getResult());
        // The library's transaction id must equal the id of the newest ledger entry, the one just
        // recorded.
        assertEquals(String.valueOf(h.gateway.getLedger().get(h.gateway.getLedger().size() - 1).id), result.getTransactionId());
        return data(result).getString("transactionId");
    }

    /**
     * With the check flag on, a cheque against an invoice already in the ledger goes through,
     * while a cash payment against an unknown invoice is refused with MD14 and records nothing.
     */
    @Test
    public void cashAndChequeWithAndWithoutInvoiceCheck() throws Exception {
        String id = cash("INV1");
        // Ledger amounts are in hundredths: 250.0 is held as 25000, and 25000 / 100 gives 250,
        // hence "250.00".
        assertEquals("250.00", h.gateway.getLedger().get(0).amount / 100 + ".00");
        h.mos.doChequeCash("CHEQUE", 120.0, "Ravi", "000123", "INV1", true);
        ResultData cheque = next();
        assertTrue(cheque.getResult());
        assertEquals("120.00", cheque.getAmount());
        GatewayServer.Transaction recorded = h.gateway.getLedger().get(1);
        assertEquals(String.valueOf(recorded.id), cheque.getTransactionId());
        // Another entry is added before the cheque's fields are read, so the check shows the
        // recorded cheque is left as it was.
        cash("INV1B");
        assertEquals("CHEQUE", recorded.kind);
        assertEquals("000123", recorded.chequeNumber);
        h.mos.doChequeCash("CASH", 50.0, "Ravi", "", "NEW-INVOICE", true);
        ResultData unchecked = next();
        assertEquals("MD14", unchecked.getReasonCode());
        // Still three entries: the two cash payments and the cheque.
        assertEquals(3, h.gateway.getLedger().size());
        assertFalse(id.isEmpty());
    }

    /**
     * Tip, receipt and metadata all find the cash payment, by id or by invoice. Completing it
     * fails because it is not a pre-authorisation. A void marks the ledger entry VOIDED, and an
     * unknown id is reported as not found.
     */
    @Test
    public void voidTipReceiptMetaDataAndSaleComplete() throws Exception {
        String id = cash("INV2");
        h.mos.addTipAmount(20.0, Long.valueOf(id));
        ResultData tip = next();
        assertTrue(tip.getResult());
        assertEquals("20.00", tip.getAmount());
        h.mos.getReceipt(id);
        ResultData receipt = next();
        assertTrue(receipt.getResult());
        assertEquals(id, receipt.getTransactionId());
        // The receipt carries the 20.00 tip added just before.
        assertEquals("20.00", data(receipt).getString("tipAmount"));
        h.mos.getMetaData("INV2");
        ResultData meta = next();
        assertTrue(meta.getResult());
        assertEquals(id, data(meta).getString("transactionId"));
        h.mos.doSaleComplete(300.0, id);
        ResultData complete = next();
        assertFalse(complete.getResult());
        assertEquals("Not a pre-authorisation", complete.getReason());
        h.mos.doVoid(id);
        ResultData voided = next();
        assertTrue(voided.getResult());
        assertEquals(id, voided.getTransactionId());
        assertEquals("VOIDED", h.gateway.getLedger().get(0).status);
        h.mos.doVoid("999999");
        ResultData unknown = next();
        assertFalse(unknown.getResult());
        assertEquals("Transaction not found", unknown.getReason());
    }

    /**
     * Cash 250 and cheque 100 give two non-card entries and no card entries. Settlement totals 250
     * + 100 = 350 over two transactions and closes the batch, so a second settlement counts none.
     */
    @Test
    public void settlementClosesTheBatchAndHistoriesListTheLedger() throws Exception {
        cash("INV3");
        h.mos.doChequeCash("CHEQUE", 100.0, "Ravi", "7", "INV4", false);
        next();
        h.mos.getNonCardTransactionHistory("10");
        ResultData history = next();
        assertEquals(2, data(history).getJSONArray("transactions").length());
        h.mos.getTransactionHistory("10");
        assertEquals(0, data(next()).getJSONArray("transactions").length());
        // Only the cheque comes back here, though both payments are in the ledger.
        h.mos.getAdvanceHistory("11", "", "", "5");
        JSONObject advanced = data(next());
        assertEquals(1, advanced.getJSONArray("transactions").length());
        assertEquals("CHEQUE", advanced.getJSONArray("transactions").getJSONObject(0).getString("transactionType"));
        h.mos.doSettlement();
        ResultData settled = next();
        assertTrue(settled.getResult());
        assertEquals("350.00", data(settled).getString("totalAmount"));
        assertEquals(2, data(settled).getInt("transactionCount"));
        h.mos.doSettlement();
        assertEquals(0, data(next()).getInt("transactionCount"));
    }

    /**
     * SMS and email send one transaction's receipt, and the ledger entry keeps every destination
     * in the order sent. The payment link creates a transaction whose id appears both on the
     * result and in its data.
     */
    @Test
    public void smsEmailAndPaymentLinkAreRecorded() throws Exception {
        String id = cash("INV5");
        h.mos.sendSMS(Long.valueOf(id), "9876543210");
        ResultData sms = next();
        assertTrue(sms.getResult());
        assertEquals("SMS has been sent to 9876543210", sms.getReason());
        h.mos.sendEmail(id, "buyer@mail.example");
        assertTrue(next().getResult());
        assertEquals("[9876543210, buyer@mail.example]", h.gateway.getLedger().get(0).sentTo.toString());
        h.mos.callToSMSPay("9876543210", 75.0, "order 9");
        ResultData link = next();
        assertTrue(link.getResult());
        assertEquals("SMS/Email has been sent successfully to 9876543210.", link.getReason());
        assertEquals(data(link).getString("transactionId"), link.getTransactionId());
    }

    @Test
    public void bharatQrAndUpi() throws Exception {
        // Dynamic QR: the amount is formatted with two decimals, and the result's transaction id
        // holds the UPI payment string rather than a number.
        h.mos.generateBharatQR(99.0, "desc", "9876543210", false);
        ResultData dynamic = next();
        assertTrue(dynamic.getResult());
        assertEquals("99.00", dynamic.getAmount());
        assertTrue(dynamic.getTransactionId().startsWith("upi://pay?pa=merchant"));
        String reference = data(dynamic).getString("referenceId");
        h.mos.checkBharatQRStatus(reference);
        ResultData status = next();
        assertTrue(status.toString(), status.getResult());
        assertEquals(reference, status.getTransactionId());
        assertEquals("PENDING", data(status).getString("status"));
        assertEquals("99.00", status.getAmount());
        // The overload that takes an amount and a date still reports the QR's own 99.00, not the
        // 1.00 passed.
        h.mos.checkBharatQRStatus(1.0, "2026-12-15", "desc", reference);
        ResultData again = next();
        assertEquals(reference, data(again).getString("referenceId"));
        assertEquals("99.00", again.getAmount());
        // With the flag set the QR carries no amount, reported as "00", and asking twice returns
        // the same payment string.
        h.mos.generateBharatQR(0.0, "desc", "9876543210", true);
        ResultData fixed = next();
        assertEquals("00", fixed.getAmount());
        h.mos.generateBharatQR(0.0, "desc", "9876543210", true);
        assertEquals(fixed.getTransactionId(), next().getTransactionId());

        // A collect request, its status while unpaid, and a UPI QR whose string carries the amount
        // as am=15.00.
        h.mos.callToUPI("9876543210", 40.0, "tea", "buyer@upi");
        ResultData collect = next();
        assertTrue(collect.getResult());
        assertEquals(data(collect).getString("transactionId"), collect.getTransactionId());
        h.mos.checkUPIStatus(collect.getTransactionId());
        ResultData upiStatus = next();
        assertEquals("PENDING", data(upiStatus).getString("status"));
        assertEquals("40.00", upiStatus.getAmount());
        h.mos.generateUPIQR(15.0, "coffee");
        ResultData qr = next();
        assertEquals("15.00", qr.getAmount());
        assertEquals(data(qr).getString("transactionId"), qr.getTransactionId());
        assertTrue(data(qr).getString("qrString").contains("am=15.00"));
    }

    /**
     * Logon and key download each reach the gateway under the logged-in user, recorded as
     * user:command in call order.
     */
    @Test
    public void logonAndTmkDownload() throws Exception {
        h.mos.callToLOGON();
        assertTrue(next().getResult());
        h.mos.callToTMK_DOWNLOAD();
        ResultData tmk = next();
        assertEquals("DOWNLOADED", data(tmk).getString("tmkStatus"));
        assertEquals("[merchant:LOGON, merchant:TMK_DOWNLOAD]", h.gateway.getLogons().toString());
    }
}
