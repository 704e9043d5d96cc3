/*
 * Builds the register address tables for the per-channel EQ settings. Each table holds one address
 * per channel, computed once when the class loads, by perChannel, from a fixed offset into that
 * channel's 50-register block.
 */
package com.bravevel.rkeqchart_application_12.dsp;

/**
 * EQ registers, one entry per channel 0..7. Channel c owns the 50 registers from 3643 + 50c (the
 * block ends at 4042, inside the range BTService.readAll reads):
 * <pre>
 *   +4b+0 band b frequency code    +4b+1 band b gain code    (b = 0..BAND_COUNT-1)
 *   +4b+2 band b Q code            +4b+3 band b type (5 high shelf, 6 low shelf, 7 peak)
 *   +40 L filter frequency code    +41 L filter type+rate code
 *   +42 H filter frequency code    +43 H filter type+rate code
 *   +44 limiter threshold (gain code 200..560)   +45 limiter reply time (3..100)
 *   +46 limiter release code       +47 bypass (0 = bypassed)   +48 preset selection
 * </pre>
 * Encodings are in util.DspValueCodec.
 */
public class DspAddresses {

    /**
     * Returns 3643 + 50c + offset for c = 0..7; for offset 41, channel 2 gives 3643 + 100 + 41 =
     * 3784. The table always has 8 entries, whatever channel count the screens use.
     */
    private static int[] perChannel(int offset) {
        int[] table = new int[8];
        for (int c = 0; c < table.length; c++) table[c] = 3643 + 50 * c + offset;
        return table;
    }

    // Per-band bases: band b is at base + 4b.
    public static final int[] freqAddresses = perChannel(0);
    /**
     * Band b gain of channel c is gainAddresses[c] + 4b; for channel 1, band 3 that is 3694 + 12 =
     * 3706.
     */
    public static final int[] gainAddresses = perChannel(1);
    public static final int[] qAddresses = perChannel(2);
    public static final int[] bandTypeAddresses = perChannel(3);
    /** L filter (low-pass, at the high end) frequency code. */
    public static final int[] lowFreqAddresses = perChannel(40);
    /** L filter type+rate code (DspValueCodec.LOW_FILTER_CODES). */
    public static final int[] lowRateAddresses = perChannel(41);
    /** H filter (high-pass, at the low end) frequency code. */
    public static final int[] highFreqAddresses = perChannel(42);
    /** H filter type+rate code (DspValueCodec.HIGH_FILTER_CODES). */
    public static final int[] highRateAddresses = perChannel(43);
    public static final int[] limiterThresholdAddresses = perChannel(44);
    /** Limiter reply time 3..100 (DspValueCodec.decodeTime). */
    public static final int[] limiterReplyTimeAddresses = perChannel(45);
    /** Limiter release code (DspValueCodec.limiterReleaseCodes). */
    public static final int[] limiterReleaseAddresses = perChannel(46);
    /**
     * A single register per channel, so the address is used as is, with no band step.
     */
    public static final int[] bypassAddresses = perChannel(47);
    /** Read only: row of the DspValueCodec filter preset tables, 0..3. */
    public static final int[] presetSelectAddresses = perChannel(48);
}
