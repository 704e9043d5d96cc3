/*
 * Callback pair through which a gain dialog reports each of its two kinds of change as a plain
 * int.
 */
package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Receives the changes made in a GainDialog: the display gain (mode 0) or the raw delay in
 * microseconds (mode 1).
 */
public interface GainListener {
    void onGainChanged(int gain);

    void onDelayChanged(int delay);
}
