package com.rennetix.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.gateway.GatewayServer;

/**
 * Test helper: the gateway stand-in on a free loopback port and the library started against it,
 * as an app starts it.
 */
class GatewayHarness {

    final GatewayServer gateway;
    final ResultCollector collector = new ResultCollector();
    final Application app = RuntimeEnvironment.getApplication();
    final MosCallback mos;

    /**
     * The gateway is only ever given merchant/secret. The user and password arguments are what the
     * library logs in with, so a test can pass other values to try a login the gateway does not
     * know.
     */
    GatewayHarness(String user, String password) throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("merchant", "secret");
        // Port 0 lets the system choose a free port, and the base URL is read only after start.
        gateway = new GatewayServer(0, users);
        gateway.start();
        // Set before the library is reset and started, so requests made from then on go to this
        // gateway.
        System.setProperty(ServerUrls.SETTING, gateway.getBaseUrl());
        ResultCollector.resetLibrary();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        mos = new MosCallback(app);
        mos.initialiseFields("sale", "9000000000", "key", false, "a@b.example", "ref", "bluetooth", "01-01-2026", "");
        mos.initialise(user, password, collector);
    }

    /**
     * Gives the library a container in a shown activity, as an app does for its lists and pad.
     */
    FrameLayout showContainer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        mos.initializeSignatureView(container, "#1F3A93", "#4A6FD1");
        return container;
    }

    /**
     * Runs the main looper until the app has the given number of results.
     */
    ResultData await(int results) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, then it stops and lets the assertion list
        // what arrived. results is a count, so await(3) returns the third result, at index 2.
        for (int i = 0; i < 400 && collector.results.size() < results; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs callbacks posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("results: " + collector.results, collector.results.size() >= results);
        return collector.results.get(results - 1);
    }

    void stop() {
        gateway.stop();
    }
}
