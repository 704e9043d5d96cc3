/*
 * Receives each new knob value that KnobFragment derives from the knob angle.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface KnobListener {
	void onKnobChanged(int value);
}
