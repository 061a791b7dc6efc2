package com.rennetix.lib;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Throttled OnClickListner controlls the invoke of OnClick and allow to fire OnClick only when the interval exceeds.
 *
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    protected long minIntervalMsec;
    protected Map<View, Long> lastClickTimes;

    public abstract void onThrottledClick(View view);

    /**
     * Clicks are timed separately for each View.
     */
    public ThrottledClickListener(long minimumIntervalMsec) {
        minIntervalMsec = minimumIntervalMsec;
        lastClickTimes = new WeakHashMap<View, Long>(); //use a weak hash map to let the gc handle cleanup!
    }

    @Override
    public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickTimes.get(clickedView);
        // uptimeMillis is unaffected by changes to the wall clock.
        long currentTimestamp = SystemClock.uptimeMillis();

        // The stored time is updated even for suppressed clicks. With a 1000 ms interval, taps at
        // 0, 600 and 1200 fire only the first one.
        lastClickTimes.put(clickedView, currentTimestamp);

        // A gap exactly equal to the interval is still suppressed.
        if(previousClickTimestamp == null || (currentTimestamp  - previousClickTimestamp > minIntervalMsec)){
            onThrottledClick(clickedView);
        }
    }
}
