/*
 * Receives taps on a channel row's gain, frequency or Q field.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface EqChannelListener {
    void onGainClick(int index);
    void onFreqClick(int index);
    void onQClick(int index);
}
