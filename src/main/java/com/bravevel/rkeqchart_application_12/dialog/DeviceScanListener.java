/*
 * Receives the bare address, not the displayed name.
 */
package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Receives the device picked in a DeviceScanDialog.
 */
public interface DeviceScanListener {
    void onDeviceSelected(String address);
}
