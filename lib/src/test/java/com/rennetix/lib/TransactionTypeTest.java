/*
 * Checks lookup both ways: code "01" gives SALE, id 36 gives "Cash Withdrawal", and the unknown id
 * 12 gives null rather than an exception.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TransactionTypeTest {

    @Test
    public void knownAndUnknownIds() {
        assertEquals(TransactionType.SALE, TransactionType.fromCode("01"));
        assertEquals("Cash Withdrawal", TransactionType.fromId(36).getName());
        assertNull(TransactionType.fromId(12));
    }
}
