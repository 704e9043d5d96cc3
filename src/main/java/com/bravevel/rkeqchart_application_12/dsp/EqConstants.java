/*
 * Fixes the band layout the EQ screens use and forwards the channel settings from
 * config.EqConstants, so both classes share one channel count and one set of linked channels.
 */
package com.bravevel.rkeqchart_application_12.dsp;

/**
 * Channel and band layout of the EQ screens. The channel count and linked channels are those of
 * config.EqConstants.
 */
public class EqConstants {
    public static final int CHANNEL_COUNT = com.bravevel.rkeqchart_application_12.config.EqConstants.CHANNEL_COUNT;
    /** Bands per channel, shown by the chart and the setup rows. */
    public static final int BAND_COUNT = 10;
    /**
     * The same array object as config.EqConstants.linkedTracks, not a copy, so a change to either
     * array's contents shows in both.
     */
    public static final int[] LINKED_CHANNELS = com.bravevel.rkeqchart_application_12.config.EqConstants.linkedTracks;
    /** Band i's default frequency as an index into DspValueCodec.bandFreqValues: octave centres 31.5 Hz..16 kHz. */
    public static final int[] bandIndexes10 = {2, 5, 8, 11, 14, 17, 20, 23, 26, 29};
    /** The same for any other band count: the 31 third-octave centres in order. */
    public static final int[] bandIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    /** Default band Q code: DspValueCodec.qTable[8] = 1.41. */
    public static final int defaultQIndex = 8;
}
