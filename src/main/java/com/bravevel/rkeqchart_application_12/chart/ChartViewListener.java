/*
 * Receives the values ChartView reports while band and filter tracers are dragged.
 */
package com.bravevel.rkeqchart_application_12.chart;

public interface ChartViewListener {
	public void onFilterFreqChanged(float filterFreq);
    public void onBandFrequencyChanged(float f);
    public void onBandGainChanged(float bandGain);
}
