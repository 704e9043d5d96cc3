/*
 * Callbacks come from A2dpController's broadcast receiver, plus onA2dpConnected from its direct
 * state check.
 */
package com.bravevel.rkeqchart_application_12.a2dp;

/**
 * A2DP connection states of the device given to A2dpController.setDevice.
 */
public interface A2dpListener {

    public void onA2dpConnecting();

    public void onA2dpConnected();

    public void onA2dpDisconnected();
}
