/*
 * Callbacks that MainFragment uses to report user choices and to request register writes from its
 * host.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface MainListener {

	public void onPageSelected(int page);
	public void onInputSelected(int input);
	public void setDspValue(int address, int value);
	public void onDspModeSelected(int mode);
	public void onAdvancedToggled(boolean advanced);
}
