package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * Callbacks from the EQ setup rows: value changes by index, the bypass state, and the band,
 * filter, limiter and reset actions.
 */
public interface EqControlListener {
	void onBandSelected(int index);
	void onFreqChanged(int index);
	void onQChanged(int index);
	void onGainChanged(int index);
	void onBypassChanged(boolean bypassed);
	void onPeqModeChanged(int index);
	void onThresholdChanged(int index);
	void onFilterSelected(int index);
	void onReplyTimeChanged(int index);
	void onFilterRateClick(int index);
	void onLowFilterFreqChanged(int index);
	void onHighFilterFreqChanged(int index);
	void onFilterTypeClick(int index);
	void onLimiterReleaseClick();
	void onResetClick();
	void onLimiterSelected();
	
}
