/*
 * Tests the device store behind offline payments. Saved sales are queued per user, and the last
 * terminal counter is remembered. An exported database file can be imported back. Posting removes
 * a sale from the queue but keeps it in the user's history with status POSTED. setUp resets the
 * library and saves three sales, counters 1 to 3, for two users.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

    private KeyManager store;

    @Before
    public void setUp() {
        ResultCollector.resetLibrary();
        store = new KeyManager(RuntimeEnvironment.getApplication());
        save("asha", "1", "10.00");
        save("ravi", "2", "20.00");
        save("asha", "3", "30.00");
    }

    /**
     * Every sale shares the same fields except user, counter, amount and invoice. The counter is
     * also stored as the terminal number, so the last save sets what getLastTxnCounter returns.
     */
    private void save(String user, String counter, String amount) {
        store.insertTransaction(user, "http://127.0.0.1/paymentMerged", "{requestMessage=x}", "dev", "OFFLINE", "100",
                counter, amount, "4111111111111111", "15-12-2026 10:00:00", "1", "INV" + counter, "SALE", "CHIP",
                "NA", "NA", "NA", "NA");
        store.storeTerminalNumber(counter);
    }

    /**
     * asha's counters come back 3 then 1, newest first; ravi's single sale is counter 2.
     */
    @Test
    public void queueHoldsEachUsersPendingEntriesOldestLast() throws Exception {
        JSONArray asha = store.getUserOfflineTxns("asha");
        assertEquals(2, asha.length());
        assertEquals("3", asha.getJSONObject(0).getString("txnCounter"));
        assertEquals("1", asha.getJSONObject(1).getString("txnCounter"));
        assertEquals("2", store.getUserOfflineTxns("ravi").getJSONObject(0).getString("txnCounter"));
        assertEquals("3", store.getLastTxnCounter());
    }

    @Test
    public void importedDatabaseServesLaterCallsAndDetailsAreKept() throws Exception {
        // The database file on disk is copied to a temp file and imported back. A save afterwards
        // still works and moves the last counter to 4.
        File copy = File.createTempFile("rennetix", ".db");
        Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("rennetix.db").toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(store.importDatabase(copy.getPath()));
        save("ravi", "4", "40.00");
        assertEquals("4", store.getLastTxnCounter());

        InternalDataStore data = new InternalDataStore(RuntimeEnvironment.getApplication());
        // Validation details come back in the order they were stored.
        data.updateTransactionValidation("10:00", "10.00", "4111");
        assertEquals(Arrays.asList("10:00", "10.00", "4111"), data.fetchDetails());
    }

    @Test
    public void postedTransactionLeavesTheQueueButStaysInHistory() throws Exception {
        // Deleting counter 1 leaves 3 at the head, and deleting 3 empties asha's queue, yet her
        // history still holds both sales.
        store.deleteTransaction("1");
        assertEquals("3", store.getUserOfflineTxns("asha").getJSONObject(0).getString("txnCounter"));
        store.deleteTransaction("3");
        assertEquals(0, store.getUserOfflineTxns("asha").length());
        JSONArray history = store.getUserTransactions("asha");
        assertEquals(2, history.length());
        assertEquals("POSTED", history.getJSONObject(0).getString("status"));
        assertEquals(1, store.getUserTransactions("ravi").length());
    }
}
