/*
 * Converts between the DSP's integer register codes and the values the screens show. Lookup tables
 * are built once in static blocks, and small bit-packing helpers handle the rest. Frequency and Q
 * encode by picking the nearest table entry and decode by a clamped lookup, so any code decodes
 * and any positive value encodes. Gains, levels and mode words use plain arithmetic and masks
 * instead.
 */
package com.bravevel.rkeqchart_application_12.util;

/**
 * Register encodings of the DSP. One function per conversion and one table per quantity.
 * <ul>
 * <li>Frequency code 0..240 (band and filter frequencies): index into freqTable, 20 Hz..20 kHz on
 * the ISO R80 preferred numbers (80 log steps per decade), so every third-octave centre is exact.</li>
 * <li>Gain code 0..400: tenths of a dB offset by 200, so 0 is -20.0 dB, 200 is 0 dB and 235 is
 * +3.5 dB. The limiter threshold (200..560) is a gain code too: 0..36 dB.</li>
 * <li>Q code: index into qTable. The register holds Q code / scale (scale is 1).</li>
 * <li>Band type: 5 high shelf, 6 low shelf, 7 peak (literal in the callers).</li>
 * <li>Filter type+rate code: bits 0-3 rate r (0 off, else 6r dB/oct), bits 4-5 type t (filter_type
 * list: 0 Butterworth, 1 Bessel, 2 Linkwitz-Riley), bit 7 set on the H (high-pass) filter. Position
 * p = 9t + r in LOW_FILTER_CODES (L side) or HIGH_FILTER_CODES (H side); offsetByFilterType[t] = 9t.</li>
 * <li>Limiter reply time 3..100: half milliseconds. Release code: one of limiterReleaseCodes (release
 * time in 10 ms units), listed in limiter_releasetime order.</li>
 * <li>Level word (channel level, main volume, the BT/USB/optical volumes 3595/3607/3619, router
 * delay and gain): bit 15 the flag (phase reversed on a channel level), bits 0-14 the level as a
 * signed 15-bit number. Callers store positive channel levels +40 (gain 5 is level 45); source
 * volumes are stored as percent.</li>
 * <li>Mute word: 1 muted, 0 not.</li>
 * <li>Mixer word: level x 256 + on bit (bit 0), built by MixerFragment itself.</li>
 * <li>Noise gate (3096): one of noiseGateValues, the gate threshold in dB above -96 dBFS, 0 off.</li>
 * <li>Repeat-mode word (3098): bits 0-7 the music_repeat_modes index, bit 8 shuffle.</li>
 * </ul>
 */
public class DspValueCodec {

    /** R80 preferred numbers x 100, one decade. */
    private static final int[] R80 = {100, 103, 106, 109, 112, 115, 118, 122, 125, 128, 132, 136,
            140, 145, 150, 155, 160, 165, 170, 175, 180, 185, 190, 195, 200, 206, 212, 218, 224, 230,
            236, 243, 250, 258, 265, 272, 280, 290, 300, 307, 315, 325, 335, 345, 355, 365, 375, 387,
            400, 412, 425, 437, 450, 462, 475, 487, 500, 515, 530, 545, 560, 580, 600, 615, 630, 650,
            670, 690, 710, 730, 750, 775, 800, 825, 850, 875, 900, 925, 950, 975};

    /** Hz of each frequency code, ascending from 20 to 20000. */
    public static final double[] freqTable = new double[241];

    static {
        for (int code = 0; code < freqTable.length; code++) {
            // n / 80 is the decade. Code 56 (n 80) gives 100 x 10 / 10 = 100 Hz, and code 240 (n
            // 264, 264 % 80 = 24) gives 200 x 1000 / 10 = 20000 Hz.
            int n = code + 24; // R80[24] is 2.00, so code 0 is 20 Hz
            freqTable[code] = R80[n % 80] * (int) Math.pow(10, n / 80) / 10.0;
        }
    }

    /** Q of each Q code, ascending. */
    public static final double[] qTable = {0.40, 0.50, 0.60, 0.70, 0.80, 0.90, 1.00, 1.20, 1.41,
            1.60, 1.80, 2.00, 2.50, 3.00, 3.50, 4.00, 5.00, 6.00, 7.00, 8.00, 9.00, 10.0, 12.0, 15.0, 20.0};
    /** Q codes per Q register unit. */
    public static final double scale = 1.0;

    /** Default band frequencies in Hz: the 31 ISO third-octave centres. */
    public static final double[] bandFreqValues = {20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200,
            250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000,
            10000, 12500, 16000, 20000};

    /** First position of each filter type in LOW_FILTER_CODES and HIGH_FILTER_CODES. */
    public static final int[] offsetByFilterType = {0, 9, 18};
    /** L filter type+rate codes by position 9 x type + rate. */
    public static final int[] LOW_FILTER_CODES = new int[27];
    /** H filter type+rate codes by the same positions. */
    public static final int[] HIGH_FILTER_CODES = new int[27];

    static {
        for (int p = 0; p < LOW_FILTER_CODES.length; p++) {
            // Shift binds tighter than |, so this is (type << 4) | rate. Position 22 gives type 2
            // and rate 4, code 0x24, and the H side gets 0xA4.
            LOW_FILTER_CODES[p] = (p / 9) << 4 | p % 9;
            HIGH_FILTER_CODES[p] = 0x80 | LOW_FILTER_CODES[p];
        }
    }

    // Filter defaults by preset selection: 0 full range, 1 tweeter, 2 midrange, 3 woofer.
    /** L filter frequency (Hz) by preset. */
    public static final double[] lowFreqValues = {20000, 20000, 3150, 80};
    /** H filter frequency (Hz) by preset. */
    public static final double[] highFreqValues = {20, 3150, 250, 20};
    /** L filter type+rate code by preset: off, off, Linkwitz-Riley 24 dB/oct twice. */
    public static final int[] lowRateCodes = {0x00, 0x00, 0x24, 0x24};
    /** H filter type+rate code by preset: off, LR 24, LR 24, off. */
    public static final int[] highRateCodes = {0x80, 0xA4, 0xA4, 0x80};

    /** Limiter release codes in limiter_releasetime order: 50, 100, 200, 500, 1000, 2000 ms. */
    public static final int[] limiterReleaseCodes = {5, 10, 20, 50, 100, 200};

    /** Router delay (us) and gain (level) that go with each of the 25 router items. */
    public static final int[] routerDelays = new int[25];
    public static final int[] routerGains = new int[25];

    /** Noise gate values by the level shown, 0 (off) upwards. */
    public static final int[] noiseGateValues = {0, 6, 12, 18, 24, 30, 36, 42, 48};

    /** Nearest entry of an ascending table of positive values, compared on a log scale. */
    private static int nearest(double[] table, double value) {
        // Advances to the first entry not below value, stopping at the last entry. It then
        // compares value squared with the product of that entry and the one before it, so a value
        // below their geometric mean takes the lower entry. Q 0.44 gives 0.1936 < 0.40 x 0.50 =
        // 0.20, so code 0; Q 0.45 gives code 1. Values past either end land on the first or last
        // entry.
        int i = 1;
        while (i < table.length - 1 && table[i] < value) i++;
        return value * value < table[i - 1] * table[i] ? i - 1 : i;
    }

    private static double entry(double[] table, int index) {
        // Out-of-range codes are clamped to the table ends, so decodeFreq(-5) is 20 Hz and
        // decodeFreq(300) is 20000 Hz.
        return table[Math.max(0, Math.min(table.length - 1, index))];
    }

    public static int encodeFreq(double hz) {
        // For 1000 Hz the search stops at code 136, whose entry is exactly 1000, and keeps it
        // because 1000 squared is not below 975 x 1000.
        return nearest(freqTable, hz);
    }

    public static double decodeFreq(int code) {
        return entry(freqTable, code);
    }

    /** dB to gain code, held within -20..+20 dB. */
    public static int encodeGain(double dB) {
        // Rounds to tenths before the offset: 3.5 dB gives 35 + 200 = 235, and -25 dB clamps to 0.
        return Math.max(0, Math.min(400, (int) Math.round(dB * 10) + 200));
    }

    public static double decodeGain(int code) {
        // No clamp here, so a limiter threshold code of 560 decodes to 36.0 dB.
        return (code - 200) / 10.0;
    }

    public static int qToIndex(double q) {
        return nearest(qTable, q);
    }

    public static double indexToQ(int code) {
        return entry(qTable, code);
    }

    /** Limiter reply time to milliseconds. */
    public static double decodeTime(int value) {
        return value / 2.0;
    }

    public static int encodeLevel(boolean flag, int level) {
        // Only 15 bits are kept, so level must lie in -16384..16383. encodeLevel(true, -3) is
        // 0x8000 | 0x7FFD = 0xFFFD.
        return (flag ? 0x8000 : 0) | (level & 0x7FFF);
    }

    public static int decodeLevel(int word) {
        // The left shift by 17 drops the flag and moves bit 14 to the sign bit, and the arithmetic
        // right shift sign-extends it. So 0xFFFD decodes to -3, and 37 stays 37.
        return (word << 17) >> 17;
    }

    /** The level word's flag: the phase bit of a channel level. */
    public static boolean decodeFlag(int word) {
        return (word & 0x8000) != 0;
    }

    public static int encodeMute(boolean mute) {
        return mute ? 1 : 0;
    }

    public static boolean decodeMute(int word) {
        return word != 0;
    }

    /** Level of the first noiseGateValues entry at or above the value, the last if none. */
    public static int toNoiseGateLevel(int value) {
        int level = 0;
        while (level < noiseGateValues.length - 1 && noiseGateValues[level] < value) level++;
        return level;
    }

    public static int encodeRepeatMode(boolean shuffle, int repeat) {
        // repeat keeps its low 8 bits, so encodeRepeatMode(true, 3) is 0x103.
        return (shuffle ? 0x100 : 0) | (repeat & 0xFF);
    }

    public static int decodeRepeatMode(int word) {
        // The shuffle bit is masked off, so 0x103 decodes to 3.
        return word & 0xFF;
    }
}
