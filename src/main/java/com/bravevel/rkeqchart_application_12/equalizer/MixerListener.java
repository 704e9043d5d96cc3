/*
 * Callback that MixerFragment uses to ask its host to write one mixer register value.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface MixerListener {

	public void setMixerValue(int address, int param);
}
