package com.bravevel.rkeqchart_application_12.equalizer;

/**
 * Callbacks for changes to each control by index, plus the enabled state and the save, copy and
 * reset actions.
 */
public interface EqControlListener {
	void onTypeChanged(int index);
	void onFreqChanged(int index);
	void onQChanged(int index);
	void onGainChanged(int index);
	void onEnabledChanged(boolean enabled);
	void onMakeupChanged(int index);
	void onThresholdChanged(int index);
	void onRatioChanged(int index);
	void onKneeChanged(int index);
	void onReleaseChanged(int index);
	void onSlopeChanged(int index);
	void onDelayChanged(int index);
	void onRangeChanged(int index);
	void onSave();
	void onCopy();
	void onReset();
	
}
