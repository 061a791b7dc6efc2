/*
 * Checks the scanner's lifecycle against the BarCodeReader engine: prepareScanner creates the
 * engine but does not start decoding, doDecode makes scans reach the scan interface,
 * releaseScanner clears the current engine, and ReloadReader creates a new one carrying the two
 * numbers it is given.
 */
package com.privavel.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zebra.adc.decoder.BarCodeReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScannerTest {

    @Test
    public void decodeReachesTheScanInterface() {
        List<String> scanned = new ArrayList<>();
        StartScanner scanner = StartScanner.getInstance();
        scanner.setScanInterface(scanned::add);
        scanner.prepareScanner(RuntimeEnvironment.getApplication(), 50, 1, 0);
        BarCodeReader engine = BarCodeReader.getCurrent();
        // Before doDecode a scan returns false and must not reach the list.
        assertFalse(engine.scan("8901234567890"));
        scanner.doDecode(RuntimeEnvironment.getApplication());
        engine.scan("8901234567890");
        assertEquals("[8901234567890]", scanned.toString());
        scanner.releaseScanner();
        assertNull(BarCodeReader.getCurrent());
        // The two arguments come back as parameters 136 and 716 of the new engine.
        scanner.ReloadReader(RuntimeEnvironment.getApplication(), 30, 2);
        assertEquals(30, BarCodeReader.getCurrent().getNumParameter(136));
        assertEquals(2, BarCodeReader.getCurrent().getNumParameter(716));
    }
}
