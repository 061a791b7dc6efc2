/*
 * Drives receipt printing through the library against the harness's gateway, then reads back what
 * the printer buffer collected. Each test gets a fresh harness. setUp empties the static printer
 * buffer so that text from an earlier test never shows up here, and tearDown stops the harness.
 * next() asks for result number n, so each step must use up exactly one result, in order. Two
 * print helpers send a JSON receipt straight to ReceiptPrinter and return only that receipt's
 * text.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dspread.xpos.QPOSService;
import com.printer.sdk.PrinterInstance;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    private GatewayHarness h;
    /**
     * Counts the results used up so far. next() increments it before the call, so the first call
     * asks for result 1.
     */
    private int n;

    @Before
    public void setUp() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        PrinterInstance.clearPrintedText();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private ResultData next() throws InterruptedException {
        return h.await(++n);
    }

    /**
     * Runs one cash payment and uses up its result, so the next result counted belongs to the
     * print that follows.
     */
    private void cash() throws Exception {
        h.mos.doChequeCash("CASH", 250.0, "Asha", "", "PRINT-INV", false);
        next();
    }

    @Test
    public void receiptOfATransactionIdIsPrintedWithItsTip() throws Exception {
        h.showContainer();
        CardTransactionTest.pairReaders("QPOS 0001");
        // The QPOS stub reads its card from this property when doTrade runs. So it must be set
        // before processTransaction, and it is cleared once the sale's result is in, which leaves
        // the later steps with no card.
        System.setProperty(QPOSService.CARD_SETTING, CardTransactionTest.CHIP_CARD);
        h.mos.initialiseFields("SALE", "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        h.mos.processTransaction("PRINT-ORDER", 310.0, 310.0, "ship", Currency.INR);
        String id = next().getTransactionId();
        System.clearProperty(QPOSService.CARD_SETTING);
        // The gateway adds a tip only to an APPROVED ledger entry, so a true result here also
        // confirms that the sale was approved.
        h.mos.addTipAmount(45.0, Long.valueOf(id));
        assertTrue(next().getResult());
        // This id has no ledger entry, so the print must fail.
        h.mos.printReceipt("990099");
        assertFalse(next().getResult());
        h.mos.getReceipt(id);
        assertEquals(id, next().getTransactionId());
        // Fetching a receipt alone must leave the printer buffer empty.
        assertEquals("", PrinterInstance.getPrintedText());
        h.mos.printReceipt(id);
        // The terminal's power switch is a vendor call this platform lacks: MD59, then the print.
        assertEquals("MD59", next().getReasonCode());
        assertTrue(next().getResult());
        // The total is sale plus tip: 310.00 + 45.00 = 355.00. The last two lines match the
        // gateway's businessName in receipts and its tgName in the login reply.
        String text = PrinterInstance.getPrintedText();
        assertTrue(text, text.contains("TXN ID: " + id + "\n"));
        assertTrue(text, text.contains("TIP AMOUNT     : Rs.45.00\n"));
        assertTrue(text, text.contains("TOTAL AMOUNT   : Rs.355.00"));
        assertTrue(text, text.contains("Sale\n"));
        assertTrue(text, text.contains("RENNETIX TEST MERCHANT\nRENNETIX BANK\n"));
    }

    @Test
    public void jsonReceiptIsPrinted() throws Exception {
        cash();
        JSONObject receipt = new JSONObject().put("transactionType", "1").put("transactionId", "77")
                .put("amount", "99.50").put("cardNumber", "411111XXXXXX1111").put("transactionMode", "chip")
                .put("businessName", "CORNER SHOP").put("statusCode", "2");
        // Two results follow this print. The first is passed over, and the second must report the
        // receipt as printed.
        h.mos.printReceipt(h.app, null, receipt);
        next();
        assertEquals("Receipt printed.", next().getReason());
        String text = PrinterInstance.getPrintedText();
        assertTrue(text, text.contains("CORNER SHOP"));
        // The mode "chip" must come out upper-cased, and statusCode "2" must print as approved.
        assertTrue(text, text.contains("Card No. 411111XXXXXX1111  CHIP"));
        assertTrue(text, text.contains("Transaction Approved"));
        assertTrue(text, text.contains("TOTAL AMOUNT   : Rs.99.50"));
    }

    private String print(JSONObject receipt) {
        return print(new ReceiptPrinter(), receipt);
    }

    /**
     * Clears the shared buffer first so that the returned text is this receipt alone. Passing one
     * printer to several calls shows whether its state carries over from one receipt to the next.
     */
    private String print(ReceiptPrinter printer, JSONObject receipt) {
        PrinterInstance.clearPrintedText();
        printer.printReceipt(Rennetix.posManager, h.app, null, receipt);
        return PrinterInstance.getPrintedText();
    }

    @Test
    public void receiptLinesForSaleVoidAndCashback() throws Exception {
        // Type 1 with statusCode 2 must print "Sale" and an approval-code line. Type 2 with
        // statusCode 1 must print "Void" and the declined line.
        String sale = print(new JSONObject().put("transactionType", "1").put("amount", "10.00").put("transactionId", "5").put("statusCode", "2"));
        assertTrue(sale, sale.contains("Sale\n"));
        assertTrue(sale, sale.contains("APPR CODE"));
        String voided = print(new JSONObject().put("transactionType", "2").put("amount", "10.00").put("transactionId", "5")
                .put("statusCode", "1"));
        assertTrue(voided, voided.contains("Void\n"));
        assertTrue(voided, voided.contains("Transaction Declined"));
        // One printer prints a cashback receipt and then a plain sale, so the check on the sale
        // fails if the cashback field outlives its own receipt.
        ReceiptPrinter printer = new ReceiptPrinter();
        String cashback = print(printer, new JSONObject().put("transactionType", "13").put("amount", "200.00")
                .put("cashBack", "50.00").put("transactionId", "6").put("statusCode", "2"));
        assertTrue(cashback, cashback.contains("PWCB\n"));
        assertTrue(cashback, cashback.contains("CASHBACK AMOUNT: Rs.50.00"));
        // A cashback receipt totals the amount plus the cashback: 200.00 + 50.00 = 250.00.
        assertTrue(cashback, cashback.contains("TOTAL AMOUNT   : Rs.250.00"));
        String saleAfter = print(printer, new JSONObject().put("transactionType", "1").put("amount", "10.00").put("transactionId", "9").put("statusCode", "2"));
        assertFalse(saleAfter, saleAfter.contains("CASHBACK"));
        assertTrue(saleAfter, saleAfter.contains("TOTAL AMOUNT   : Rs.10.00"));
        // Without any statusCode the receipt must still print its total.
        String unknownStatus = print(new JSONObject().put("transactionType", "1").put("amount", "12.00").put("transactionId", "8"));
        assertTrue(unknownStatus, unknownStatus.contains("TOTAL AMOUNT   : Rs.12.00"));
        // Type 10 is one of the two types the gateway files as cash or cheque rather than card,
        // and its receipt must carry no approval code.
        String cash = print(new JSONObject().put("transactionType", "10").put("amount", "30.00").put("transactionId", "7").put("statusCode", "2"));
        assertFalse(cash, cash.contains("APPR CODE"));
    }
}
