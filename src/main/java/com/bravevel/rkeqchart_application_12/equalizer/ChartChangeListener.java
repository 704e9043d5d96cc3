/*
 * Receives encoded DSP codes, not Hz or dB, for chart edits.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface ChartChangeListener {
    void onGainChanged(int index);
    void onFreqChanged(int index);
    void onFilterFreqChanged(int index);
}
