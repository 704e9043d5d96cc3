package com.bravevel.rkeqchart_application_12;

import static com.bravevel.rkeqchart_application_12.util.DspValueCodec.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravevel.rkeqchart_application_12.dsp.EqConstants;

import org.junit.Test;

/**
 * The codec relations the screens rest on (gaps/eq.md A.3 R1-R14): a value written from one screen
 * reads back the same on every other screen.
 */
public class DspValueCodecTest {

    /** R4, R12, R13: chart, band row, setup steps and filter labels read a code back as itself. */
    @Test
    public void frequencyCodesReadBackAsTheSameHz() {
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
        assertEquals(0, encodeFreq(5));
        assertEquals(last, encodeFreq(30000));
        // Default band and filter frequencies are shown as written (e.g. 31.5Hz, 3.15kHz).
        for (int i : EqConstants.bandIndexes10) {
            assertEquals(bandTypeValues[i], decodeFreq(encodeFreq(bandTypeValues[i])), 0);
        }
        for (int i : EqConstants.bandIndexes) {
            assertEquals(bandTypeValues[i], decodeFreq(encodeFreq(bandTypeValues[i])), 0);
        }
        for (int p = 0; p < lowTypeValues.length; p++) {
            assertEquals(lowTypeValues[p], decodeFreq(encodeFreq(lowTypeValues[p])), 0);
            assertEquals(highTypeValues[p], decodeFreq(encodeFreq(highTypeValues[p])), 0);
            // The setup never lets the L filter step below the H filter.
            assertTrue(lowTypeValues[p] >= highTypeValues[p]);
        }
    }

    /** R5: gain codes in 0.1 dB; the band row and setup take tenths as (int)(dB x 10 + 200). */
    @Test
    public void gainCodesReadBackInTenthsOfADb() {
        assertEquals(-20.0, decodeGain(0), 0);
        assertEquals(20.0, decodeGain(400), 0);
        for (int c = 0; c <= 400; c++) {
            assertEquals(c, encodeGain(decodeGain(c)));
            assertEquals(c, (int) (decodeGain(c) * 10 + 200));
        }
        assertEquals(0, encodeGain(-25));
        assertEquals(400, encodeGain(25));
    }

    /** R1-R3: a Q stored as (int)(code / scale) shows the same Q on chart, band row and label. */
    @Test
    public void qCodesReadBackAsTheSameQ() {
        assertTrue(shelfTable[0] > 0);
        for (int i = 0; i < shelfTable.length; i++) {
            if (i > 0) assertTrue(shelfTable[i] > shelfTable[i - 1]);
            int register = (int) (i / scale);
            int read = (int) (register * scale);
            assertEquals(i, qToIndex(indexToQ(read)));
            assertEquals(shelfTable[i], indexToQ(read), 0);
        }
        assertTrue(EqConstants.defaultQIndex < shelfTable.length);
    }

    /** R7-R11: filter type+rate and limiter release choices read back as the same choice. */
    @Test
    public void choiceCodesReadBackAsTheSameChoice() {
        for (int[] table : new int[][] {FILTER_CODES, FILTER_ORDINALS}) {
            for (int type = 0; type < 3; type++) {
                for (int rate = 0; rate < 9; rate++) {
                    int code = table[offsetByBand[type] + rate];
                    int p = firstIndex(table, code);
                    int readType = p < 9 ? 0 : p < 18 ? 1 : 2;
                    assertEquals(type, readType);
                    assertEquals(rate, p - 9 * readType);
                    assertTrue(code >= 0 && code <= 0xFFFF);
                }
            }
        }
        assertEquals(lowTypeValues.length, highTypeValues.length);
        assertEquals(lowTypeValues.length, lowRateCodes.length);
        assertEquals(lowTypeValues.length, highRateCodes.length);
        for (int p = 0; p < lowRateCodes.length; p++) {
            assertTrue(firstIndex(FILTER_CODES, lowRateCodes[p]) >= 0);
            assertTrue(firstIndex(FILTER_ORDINALS, highRateCodes[p]) >= 0);
        }
        for (int i = 0; i < limiterModes.length; i++) {
            assertEquals(i, firstIndex(limiterModes, limiterModes[i]));
        }
    }

    /** Level, mute, repeat-mode and noise gate words keep what was put in them. */
    @Test
    public void wordsKeepTheirFields() {
        for (int level = -16384; level < 16384; level++) {
            for (boolean flag : new boolean[] {false, true}) {
                int word = encodeLevel(flag, level);
                assertTrue(word >= 0 && word <= 0xFFFF);
                assertEquals(level, decodeLevel(word));
                assertEquals(flag, getOffset(word));
            }
        }
        assertTrue(decodeMute(encodeMute(true)));
        assertTrue(!decodeMute(encodeMute(false)));
        for (int repeat = 0; repeat < 4; repeat++) {
            assertEquals(repeat, decodeMode(encodeMode(true, repeat)));
            assertEquals(repeat, decodeMode(encodeMode(false, repeat)));
        }
        for (int i = 0; i < noiseGateValues.length; i++) {
            if (i > 0) assertTrue(noiseGateValues[i] > noiseGateValues[i - 1]);
            assertEquals(i, toNoiseGateLevel(noiseGateValues[i]));
        }
    }

    private static int firstIndex(int[] table, int code) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == code) return i;
        }
        return -1;
    }
}
