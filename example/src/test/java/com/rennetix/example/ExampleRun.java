/*
 * Starts a local gateway that accepts one merchant login and points the library at it through a
 * system property. It then builds the activity, waits for the first result and checks that it
 * succeeded.
 */
package com.rennetix.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.gateway.GatewayServer;

/**
 * Runs the example app under Robolectric against the gateway stand-in until its first result
 * arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("merchant", "secret");
        GatewayServer gateway = new GatewayServer(0, users);
        gateway.start();
        System.setProperty("rennetix.server.url", gateway.getBaseUrl());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Polls at most 600 times with a 50 ms sleep, about 30 seconds. Each pass idles the main
        // looper so callbacks posted to it run, and the loop stops early once a result arrives.
        for (int i = 0; i < 600 && activity.results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        gateway.stop();
        assertFalse(activity.results.isEmpty());
        assertTrue(activity.results.get(0).getResult());
    }
}
