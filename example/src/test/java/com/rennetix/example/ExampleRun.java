package com.rennetix.example;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric until its first result arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 600 && activity.results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(activity.results.isEmpty());
    }
}
