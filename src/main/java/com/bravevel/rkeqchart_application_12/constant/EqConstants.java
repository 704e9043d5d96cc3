package com.bravevel.rkeqchart_application_12.constant;

/**
 * Device identity that MainActivity hands to BTService before connecting. The channel and input
 * layout is in config.EqConstants.
 */
public class EqConstants {
    /** Model id of the six-channel DSP this app drives (BTService.setDeviceType). */
    public static final int DEVICE_TYPE = 1;
}
