/*
 * Checks the guards a library call passes through before any request is made, with no gateway
 * running: a missing network, a missing permission, and missing or blank transaction inputs. Each
 * guard reports a failed result with its reason code before the call returns. The tests therefore
 * count results right after each call without running the looper. The last test checks that
 * getLocation copies the system's last known position into the library's position holder.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MosCallbackStartTest {

    /**
     * The same seven permissions the harness grants. Index 3, ACCESS_FINE_LOCATION, is the first
     * one left out when only the first three are granted.
     */
    private final String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private Application app;
    private ResultCollector collector;
    private MosCallback mos;

    @Before
    public void setUp() {
        ResultCollector.resetLibrary();
        app = RuntimeEnvironment.getApplication();
        collector = new ResultCollector();
        mos = new MosCallback(app);
        mos.initialiseFields("sale", "9000000000", "key", true, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        mos.initialise("merchant", "secret", collector);
    }

    /**
     * With no active network every operation, card and non-card, fails at once with MD17. The
     * count check proves that each call gives exactly one result.
     */
    @Test
    public void everyOperationWithoutNetworkReportsMD17() {
        shadowOf(app).grantPermissions(permissions);
        // A null active network is how the library is made to see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Runnable[] operations = {
                () -> mos.processTransaction("order1", 100.0, 100.0, "ship", Currency.INR),
                () -> mos.doChequeCash("CASH", 10.0, "name", "", "order", false),
                () -> mos.getMetaData("inv1"),
                () -> mos.addTipAmount(5.0, 1L),
                () -> mos.checkBharatQRStatus("1"),
                () -> mos.getTransactionHistory("5"),
                () -> mos.callToTMK_DOWNLOAD(),
                () -> mos.callToLOGON(),
                () -> mos.doVoid("1"),
                () -> mos.getReceipt("1"),
                () -> mos.doSettlement(),
                () -> mos.doSaleComplete(10.0, "1"),
                () -> mos.callToSMSPay("9000000000", 10.0, "desc"),
                () -> mos.sendSMS(1L, "9000000000"),
                () -> mos.sendEmail("1", "a@b.example"),
                () -> mos.postOfflineTransaction(),
                () -> mos.generateBharatQR(10.0, "desc", "9000000000", false),
                () -> mos.checkBharatQRStatus(10.0, "2026-01-01", "desc", "ref"),
                () -> mos.callToUPI("9000000000", 10.0, "desc", "a@upi"),
                () -> mos.checkUPIStatus("1"),
                () -> mos.generateUPIQR(10.0, "desc"),
                () -> mos.getNonCardTransactionHistory("5"),
                () -> mos.getAdvanceHistory("1", "2026-01-01", "2026-01-31", "10"),
                () -> mos.printReceipt("1"),
        };
        for (int i = 0; i < operations.length; i++) {
            operations[i].run();
            assertEquals("operation " + i, i + 1, collector.results.size());
            assertFalse(collector.last().getResult());
            assertEquals("operation " + i, "MD17", collector.last().getReasonCode());
        }
    }

    /**
     * Only READ_PHONE_STATE, INTERNET and ACCESS_COARSE_LOCATION are granted, so the reason names
     * ACCESS_FINE_LOCATION, the next one in the list.
     */
    @Test
    public void processTransactionWithoutAPermissionReportsMD40WithItsName() {
        shadowOf(app).grantPermissions(permissions[0], permissions[1], permissions[2]);
        mos.processTransaction("order1", 100.0, 100.0, "ship", Currency.INR);
        assertEquals(1, collector.results.size());
        assertEquals("MD40", collector.last().getReasonCode());
        assertTrue(collector.last().getReason().endsWith(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * The checks run in a fixed order, and each step fixes only the input the step before failed
     * on. A null currency gives MD66, no container gives MD41, a blank order id gives MD49, and an
     * empty user name gives MD02. Reordering the checks in the library changes which code each
     * step sees.
     */
    @Test
    public void processTransactionChecksCurrencyContainerOrderIdAndUserName() {
        shadowOf(app).grantPermissions(permissions);
        mos.processTransaction("order1", 100.0, 100.0, "ship", null);
        assertEquals("MD66", collector.last().getReasonCode());
        mos.processTransaction("order1", 100.0, 100.0, "ship", Currency.INR);
        assertEquals("MD41", collector.last().getReasonCode());
        // Empty colour strings still get past MD41; only a container was missing.
        mos.initializeSignatureView(new FrameLayout(app), "", "");
        mos.processTransaction(" ", 100.0, 100.0, "ship", Currency.INR);
        assertEquals("MD49", collector.last().getReasonCode());
        // Re-initialising with an empty user name reaches the last check.
        mos.initialiseFields("sale", "", "", true, "", "", "usb", "", "");
        mos.initialise("", "secret", collector);
        mos.processTransaction("order1", 100.0, 100.0, "ship", Currency.INR);
        assertEquals("MD02", collector.last().getReasonCode());
        assertEquals(4, collector.results.size());
    }

    /**
     * Network provider off and GPS on with a known fix, so the only position available is the GPS
     * one. Latitude and longitude are compared as floats within 0.0001.
     */
    @Test
    public void getLocationStoresTheSystemsPosition() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.07);
        location.setLongitude(72.87);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        mos.getLocation();
        assertEquals(19.07f, Rennetix.posManager.getLatitude(), 0.0001f);
        assertEquals(72.87f, Rennetix.posManager.getLongitude(), 0.0001f);
    }
}
