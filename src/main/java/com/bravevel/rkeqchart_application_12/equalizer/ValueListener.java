package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * onValueChanged carries a register address and its value; onReleased carries nothing.
 */
public interface ValueListener {
    void onValueChanged(int address, int value);
    void onReleased();
}
