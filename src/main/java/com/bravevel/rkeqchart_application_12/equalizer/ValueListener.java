package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * onValueChanged carries the seek bar id and its value; onReleased carries nothing.
 */
public interface ValueListener {
    void onValueChanged(int YSeekBarId, int realValue);
    void onReleased();
}
