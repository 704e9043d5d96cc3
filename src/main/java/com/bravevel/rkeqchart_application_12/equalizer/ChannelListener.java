/*
 * Receives channel-row taps on gain, phase, delay and router, with the channel index.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface ChannelListener {

	void onGainClick(int index);
	
	void onPhaseToggled(int index, boolean isChecked);
	
	void onDelayClick(int index);
	
	void onRouterClick(int index);
}
