/*
 * Checks that DspValueCodec's encoders and decoders round-trip, so a value written by one screen
 * reads back the same on every other. Frequency, gain and Q codes are traced through their tables
 * and scalings. Filter and release choice tables are searched back from codes to choices, and
 * packed level, mute, repeat-mode and noise gate words are checked to keep their fields. Every
 * test is pure arithmetic on static tables, needing no app or device.
 */
package com.bravevel.rkeqchart_application_12;

import static com.bravevel.rkeqchart_application_12.util.DspValueCodec.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravevel.rkeqchart_application_12.dsp.EqConstants;

import org.junit.Test;

/**
 * The codec relations the screens rest on: a value written from one screen
 * reads back the same on every other screen.
 */
public class DspValueCodecTest {

    /** Chart, band row, setup steps and filter labels read a code back as itself. */
    @Test
    public void frequencyCodesReadBackAsTheSameHz() {
        // freqTable runs from 20 Hz at code 0 to 20000 Hz at the last code and must strictly rise,
        // so that nearest-code search is well defined.
        int last = freqTable.length - 1;
        assertEquals(20.0, freqTable[0], 0);
        assertEquals(20000.0, freqTable[last], 0);
        for (int c = 1; c <= last; c++) {
            assertTrue("ascending at " + c, freqTable[c] > freqTable[c - 1]);
            assertEquals(c, encodeFreq(decodeFreq(c)));
            // A chart drag between two codes lands on the nearer one (log scale).
            double mid = Math.sqrt(freqTable[c - 1] * freqTable[c]);
            assertEquals(c - 1, encodeFreq(mid * 0.999));
            assertEquals(c, encodeFreq(mid * 1.001));
        }
        // Out-of-range input clamps: 5 Hz gives code 0 and 30000 Hz gives the last code.
        assertEquals(0, encodeFreq(5));
        assertEquals(last, encodeFreq(30000));
        // Default band and filter frequencies are shown as written (e.g. 31.5Hz, 3.15kHz).
        for (int i : EqConstants.bandIndexes10) {
            assertEquals(bandFreqValues[i], decodeFreq(encodeFreq(bandFreqValues[i])), 0);
        }
        for (int i : EqConstants.bandIndexes) {
            assertEquals(bandFreqValues[i], decodeFreq(encodeFreq(bandFreqValues[i])), 0);
        }
        for (int p = 0; p < lowFreqValues.length; p++) {
            assertEquals(lowFreqValues[p], decodeFreq(encodeFreq(lowFreqValues[p])), 0);
            assertEquals(highFreqValues[p], decodeFreq(encodeFreq(highFreqValues[p])), 0);
            // The setup never lets the L filter step below the H filter.
            assertTrue(lowFreqValues[p] >= highFreqValues[p]);
        }
    }

    /** Gain codes in 0.1 dB; the band row and setup take tenths as (int)(dB x 10 + 200). */
    @Test
    public void gainCodesReadBackInTenthsOfADb() {
        assertEquals(-20.0, decodeGain(0), 0);
        assertEquals(20.0, decodeGain(400), 0);
        for (int c = 0; c <= 400; c++) {
            assertEquals(c, encodeGain(decodeGain(c)));
            // The code equals dB x 10 + 200, e.g. 3.0 dB is 230 and 0 dB is 200; the truncating
            // cast must not lose a tenth.
            assertEquals(c, (int) (decodeGain(c) * 10 + 200));
        }
        // Gains beyond plus or minus 20 dB clamp to codes 0 and 400.
        assertEquals(0, encodeGain(-25));
        assertEquals(400, encodeGain(25));
    }

    /** A Q stored as (int)(code / scale) shows the same Q on chart, band row and label. */
    @Test
    public void qCodesReadBackAsTheSameQ() {
        assertTrue(qTable[0] > 0);
        for (int i = 0; i < qTable.length; i++) {
            if (i > 0) assertTrue(qTable[i] > qTable[i - 1]);
            // A Q index goes into the register as (int)(i / scale) and comes back as
            // (int)(register x scale); both truncations must still land on index i and on
            // qTable[i].
            int register = (int) (i / scale);
            int read = (int) (register * scale);
            assertEquals(i, qToIndex(indexToQ(read)));
            assertEquals(qTable[i], indexToQ(read), 0);
        }
        assertTrue(EqConstants.defaultQIndex < qTable.length);
    }

    /** Filter type+rate and limiter release choices read back as the same choice. */
    @Test
    public void choiceCodesReadBackAsTheSameChoice() {
        for (int[] table : new int[][] {LOW_FILTER_CODES, HIGH_FILTER_CODES}) {
            for (int type = 0; type < 3; type++) {
                for (int rate = 0; rate < 9; rate++) {
                    // Each table holds three nine-entry blocks, one per filter type, indexed by
                    // offsetByFilterType plus rate.
                    int code = table[offsetByFilterType[type] + rate];
                    int p = firstIndex(table, code);
                    // Reading back takes the first match and splits it, e.g. p = 20 gives type 2
                    // and rate 2, so a duplicate code in an earlier block would fail here.
                    int readType = p < 9 ? 0 : p < 18 ? 1 : 2;
                    assertEquals(type, readType);
                    assertEquals(rate, p - 9 * readType);
                    assertTrue(code >= 0 && code <= 0xFFFF);
                }
            }
        }
        // The per-preset filter frequency and rate tables must be the same length, and each
        // preset's rate code must exist in its filter table.
        assertEquals(lowFreqValues.length, highFreqValues.length);
        assertEquals(lowFreqValues.length, lowRateCodes.length);
        assertEquals(lowFreqValues.length, highRateCodes.length);
        for (int p = 0; p < lowRateCodes.length; p++) {
            assertTrue(firstIndex(LOW_FILTER_CODES, lowRateCodes[p]) >= 0);
            assertTrue(firstIndex(HIGH_FILTER_CODES, highRateCodes[p]) >= 0);
        }
        for (int i = 0; i < limiterReleaseCodes.length; i++) {
            assertEquals(i, firstIndex(limiterReleaseCodes, limiterReleaseCodes[i]));
        }
    }

    /** Level, mute, repeat-mode and noise gate words keep what was put in them. */
    @Test
    public void wordsKeepTheirFields() {
        // Levels from -16384 to 16383 pack with a flag into a single 16-bit word, and both fields
        // come back unchanged.
        for (int level = -16384; level < 16384; level++) {
            for (boolean flag : new boolean[] {false, true}) {
                int word = encodeLevel(flag, level);
                assertTrue(word >= 0 && word <= 0xFFFF);
                assertEquals(level, decodeLevel(word));
                assertEquals(flag, decodeFlag(word));
            }
        }
        assertTrue(decodeMute(encodeMute(true)));
        assertTrue(!decodeMute(encodeMute(false)));
        for (int repeat = 0; repeat < 4; repeat++) {
            // The repeat mode reads back the same whichever flag it is packed with.
            assertEquals(repeat, decodeRepeatMode(encodeRepeatMode(true, repeat)));
            assertEquals(repeat, decodeRepeatMode(encodeRepeatMode(false, repeat)));
        }
        for (int i = 0; i < noiseGateValues.length; i++) {
            if (i > 0) assertTrue(noiseGateValues[i] > noiseGateValues[i - 1]);
            // noiseGateValues must rise, and each value maps back to its own index.
            assertEquals(i, toNoiseGateLevel(noiseGateValues[i]));
        }
    }

    /**
     * Linear search giving the first index holding the code, or -1 when none does.
     */
    private static int firstIndex(int[] table, int code) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == code) return i;
        }
        return -1;
    }
}
