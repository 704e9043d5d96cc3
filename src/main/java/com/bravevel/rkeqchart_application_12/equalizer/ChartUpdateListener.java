package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * onBackClick carries no state, so implementers re-read what they need.
 */
public interface ChartUpdateListener {
    void writeParameter(int address, int value);
    void onBackClick();
}
