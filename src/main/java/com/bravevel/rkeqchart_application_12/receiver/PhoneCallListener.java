/*
 * Callback pair that splits phone state changes into call started and call ended.
 */
package com.bravevel.rkeqchart_application_12.receiver;

/**
 * onInCalling when a call rings or is answered, onOutCalling when the phone is idle again.
 */
public interface PhoneCallListener {

    public void onInCalling();

    public void onOutCalling();
}
