/*
 * Converts between pixel positions and frequency or gain using a plot size kept in static fields,
 * so every caller shares one size and setWidth and setHeight must run before any conversion or
 * curve update. updateTracer and updateFilterTracer fill a curve's per-column array: each column
 * index becomes a frequency through toFrequency, the response is computed in dB and gainToPoint
 * turns it into a y.
 */
package com.bravevel.rkeqchart_application_12.chart;

import com.bravevel.rkeqchart_application_12.util.DspValueCodec;

import java.util.Arrays;

/**
 * The chart's scale and curves. x is px from the plot's left edge on a log axis, MIN_FREQ at 0 to
 * MAX_FREQ at the plot width; y is px up from the plot's bottom edge, -20 dB at 0, 0 dB at half
 * the height, +20 dB at the height. A curve's values[i] is plotHeight/2 plus its response in px at
 * pixel column i, so ChartView can add the curves up around the middle line.
 */
public class ChartMath {
    private static final float MIN_FREQ = 20f;
    private static final float MAX_FREQ = 20000f;
    /** dB from the bottom to the top of the plot (-20..+20). */
    private static final float GAIN_SPAN = 40f;
    /**
     * Zero until set; toFrequency divides by width and pointToGain by height.
     */
    private static int width;
    private static int height;

    public static void setWidth(int w) {
        width = w;
    }

    public static void setHeight(int h) {
        height = h;
    }

    public static float toFrequency(float px) {
        // Inverse of freqToPoint: e.g. px = width/2 gives 20 x sqrt(1000), about 632 Hz.
        return (float) (MIN_FREQ * Math.pow(MAX_FREQ / MIN_FREQ, px / width));
    }

    public static float freqToPoint(float hz) {
        // E.g. 200 Hz is one decade above 20 Hz out of three, so it lands at width/3.
        return (float) (width * Math.log(hz / MIN_FREQ) / Math.log(MAX_FREQ / MIN_FREQ));
    }

    public static float pointToGain(float px) {
        return (px - height / 2f) * GAIN_SPAN / height;
    }

    public static float gainToPoint(float dB) {
        return height / 2f + dB * height / GAIN_SPAN;
    }

    /** x of a frequency axis label. */
    public static float valueToX(float hz) {
        return freqToPoint(hz);
    }

    /** y of a gain axis label. */
    public static float valueToY(float dB) {
        return gainToPoint(dB);
    }

    /**
     * The band's response (RBJ analogue prototypes): type 5 high shelf, 6 low shelf, anything else
     * peak, at the band's frequency, gain and Q. A 0 dB band (also a curve not yet read) is flat.
     */
    public static void updateTracer(ChannelCurve curve) {
        float[] values = curve.getValues();
        if (curve.getYValue() == 0) {
            Arrays.fill(values, gainToPoint(0));
            return;
        }
        // a is the RBJ A, so a^4 is the power ratio of the full gain: a +6 dB band gives a =
        // 10^0.15 and a^4 = 10^0.6, i.e. +6 dB.
        double a = Math.pow(10, curve.getYValue() / 40.0);
        // A Q of zero or less falls back to 1/sqrt(2).
        double q = curve.getQ() > 0 ? curve.getQ() : Math.sqrt(0.5);
        double k = Math.sqrt(a) / q;
        for (int i = 0; i < values.length; i++) {
            double w = toFrequency(i) / curve.getXValue();
            double w2 = w * w;
            double power;
            if (curve.getType() == 5) {
                // power is the squared magnitude, hence 10 x log10 below; this shelf tends to 1 (0
                // dB) as w goes to 0 and to a^4 (full gain) as w grows.
                power = a * a * (sq(1 - a * w2) + sq(k * w)) / (sq(a - w2) + sq(k * w));
            } else if (curve.getType() == 6) {
                // Mirror of the high shelf: full gain a^4 below the corner frequency, 0 dB above
                // it.
                power = a * a * (sq(a - w2) + sq(k * w)) / (sq(1 - a * w2) + sq(k * w));
            } else {
                // At w = 1 this is (a/q)^2 / (1/(aq))^2 = a^4, so the peak reaches exactly the
                // band's gain.
                power = (sq(1 - w2) + sq(w * a / q)) / (sq(1 - w2) + sq(w / (a * q)));
            }
            values[i] = gainToPoint((float) (10 * Math.log10(power)));
        }
    }

    /**
     * The filter's response: filter 0 a low-pass, filter 1 a high-pass at its frequency. The
     * type+rate code is decoded as TrackFilterFragment does: its position p in the side's table
     * gives type p / 9 (at most 2) and rate p - 9 x type, as the filter_type and filter_rate lists
     * read them: rate 0 is off (flat), rate r falls r x 6 dB/octave; type 2 (Linkwitz-Riley) is
     * -6 dB at the frequency, the others are drawn as Butterworth (-3 dB). The tracer's point sits
     * on its curve.
     */
    public static void updateFilterTracer(FilterTracer tracer) {
        int[] codes = tracer.getIndex() == 0 ? DspValueCodec.LOW_FILTER_CODES : DspValueCodec.HIGH_FILTER_CODES;
        int p = 0;
        while (p < codes.length && codes[p] != tracer.getType()) p++;
        // A code not found in the table is treated as position 0, i.e. type 0 rate 0, a flat line.
        if (p == codes.length) p = 0;
        int type = p / 9;
        // E.g. p = 12 gives type 1, rate 3: an 18 dB/octave Butterworth slope.
        int rate = p - 9 * type;
        float[] values = tracer.getValues();
        for (int i = 0; i < values.length; i++) {
            double w = toFrequency(i) / tracer.getYValue();
            // Inverting w mirrors the low-pass formula into a high-pass for the H filter.
            if (tracer.getIndex() != 0) w = 1 / w;
            double dB = 0;
            if (rate > 0) {
                // At w = 1 the Linkwitz-Riley branch gives -20 log10 2, about -6.02 dB, and the
                // other about -3.01 dB.
                dB = type == 2 ? -20 * Math.log10(1 + Math.pow(w, rate)) : -10 * Math.log10(1 + Math.pow(w, 2 * rate));
            }
            values[i] = gainToPoint((float) dB);
        }
        // With an empty array this clamps to 0, and the check below then falls back to the 0 dB
        // line.
        int column = Math.max(0, Math.min(values.length - 1, Math.round(tracer.getX())));
        tracer.setY(values.length > 0 ? values[column] : gainToPoint(0));
    }

    private static double sq(double v) {
        return v * v;
    }
}
