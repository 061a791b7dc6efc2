/*
 * With a 1000 ms interval, a click 500 ms after the first must be dropped and one 1500 ms later
 * must go through, so the count goes from 1 to 2. Under Robolectric, SystemClock.sleep moves the
 * clock forward.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThrottledClickListenerTest {

    @Test
    public void clickInsideIntervalIsDropped() {
        final int[] fired = {0};
        ThrottledClickListener listener = new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                fired[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        listener.onClick(view);
        SystemClock.sleep(500);
        listener.onClick(view);
        assertEquals(1, fired[0]);
        SystemClock.sleep(1500);
        listener.onClick(view);
        assertEquals(2, fired[0]);
    }
}
