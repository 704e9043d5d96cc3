package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * onRedraw carries no state, so implementers re-read what they need.
 */
public interface ChartUpdateListener {
    void onSelectionChanged(int active, int index);
    void onRedraw();
}
