/*
 * Keeps the current value, its bounds and the step sign in fields shared by start and the
 * self-reposting stepper runnable on a main-thread Handler. start cancels any pending run before
 * stepping, so only one chain of posts exists; stop is the only thing that ends the chain.
 */
package com.bravevel.rkeqchart_application_12.control;

import android.os.Handler;
import android.os.Looper;

/**
 * Press-and-hold stepping: start steps the value by one at once, again after FIRST_DELAY_MS and
 * then every REPEAT_MS until stop, always within [min, max]. Each new value goes to the listener on
 * the main thread; a setValue made inside the callback is where the next step starts.
 */
public class RepeatHelper {
    private static final long FIRST_DELAY_MS = 400;
    private static final long REPEAT_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ValueListener listener;
    private int min;
    private int max;
    private int value;
    private int step;

    private final Runnable stepper = new Runnable() {
        @Override
        public void run() {
            step();
            // Reposts itself even when the value sits at a bound, so it keeps running until stop.
            handler.postDelayed(this, REPEAT_MS);
        }
    };

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * direction 1 steps down (sub button), 0 steps up (add button).
     */
    public void start(int direction) {
        stop();
        step = direction == 1 ? -1 : 1;
        step();
        handler.postDelayed(stepper, FIRST_DELAY_MS);
    }

    public void stop() {
        handler.removeCallbacks(stepper);
    }

    /**
     * A value already at the bound it steps towards is not reported again.
     */
    private void step() {
        // E.g. min 0, max 10, value 10 stepping up: next is 10, equal to value, so nothing is
        // reported.
        int next = Math.max(min, Math.min(max, value + step));
        if (next != value) {
            value = next;
            // listener must be set before start; it is called without a null check.
            listener.onValueChanged(next);
        }
    }
}
