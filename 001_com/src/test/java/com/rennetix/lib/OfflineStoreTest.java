package com.rennetix.lib;

import static org.junit.Assert.assertEquals;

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

    private void save(String user, String counter, String amount) {
        store.insertTransaction(user, "http://127.0.0.1/paymentMerged", "{requestMessage=x}", "dev", "OFFLINE", "100",
                counter, amount, "4111111111111111", "15-12-2026 10:00:00", "1", "INV" + counter, "SALE", "CHIP",
                "NA", "NA", "NA", "NA");
        store.storeTerminalNumber(counter);
    }

    @Test
    public void queueGivesEachUsersOldestPendingFirst() throws Exception {
        assertEquals("1", store.getUserOfflineTxns("asha").getJSONObject(0).getString("txnCounter"));
        assertEquals("2", store.getUserOfflineTxns("ravi").getJSONObject(0).getString("txnCounter"));
        assertEquals("3", store.getLastTxnCounter());
    }

    @Test
    public void postedTransactionLeavesTheQueueButStaysInHistory() throws Exception {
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
