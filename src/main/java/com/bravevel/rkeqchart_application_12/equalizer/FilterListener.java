/*
 * Receives taps on a filter's frequency, type and rate, with the filter index.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface FilterListener {

    void onFreqClick(int index);
    
    void onTypeClick(int index);
    
    void onRateClick(int index);
}
