package com.bravevel.rkeqchart_application_12.config;

/**
 * The device's channel and input layout: six output channels (front L/R 0-1, rear L/R 2-3,
 * subwoofer L/R 4-5). Address tables still hold 8 entries, for the fixed pairs up to 6/7.
 */
public class EqConstants {
    /** Channels shown; the screens build 12 slots and hide those at or above this. */
    public static final int CHANNEL_COUNT = 6;
    /** Channels that "link all" ties together: front and rear; the subwoofer pair stays out. */
    public static final int[] linkedTracks = {0, 1, 2, 3};
    /**
     * Input numbers in row order (one row per tv_input_*). An input number is its 1-based position
     * in input_item and the mixer type: 1 AUX, 2 BT, 3 high level, 4 low level, 5 optical,
     * 6 coaxial (not on this device), 7 USB.
     */
    public static final int[] INPUT_CODES = {1, 2, 3, 4, 5, 7};
}
