package com.fenvanix.washingtonusa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS from start() until stop(), e.g. to blink
 * the time display while playback is paused.
 */
final class BlinkTimer
{
    static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running does not double the rate. */
    void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, BLINK_INTERVAL_MS);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
