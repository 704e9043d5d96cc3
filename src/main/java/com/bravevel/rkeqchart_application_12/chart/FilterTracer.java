/*
 * Reuses ChannelCurve's x value as the filter frequency and also returns it from getYValue, so
 * ChartMath.updateFilterTracer reads the frequency where other curves keep their gain.
 */
package com.bravevel.rkeqchart_application_12.chart;

/**
 * The chart point of one crossover filter: index 0 the "L" filter (a low-pass, at the high end),
 * index 1 the "H" filter (a high-pass, at the low end). It is a ChannelCurve that moves only along
 * the frequency axis: its type is the filter's combined type+rate code, and its value (getYValue)
 * is the filter frequency in Hz. values holds its response curve, filled by
 * ChartMath.updateFilterTracer.
 */
public class FilterTracer extends ChannelCurve {
    private final int index;

    /**
     * Starts wide open: the L filter at the top frequency, the H filter at the bottom one.
     */
    public FilterTracer(int index, int totalLen) {
        super(totalLen);
        this.index = index;
        // 20 kHz and 20 Hz are ChartMath's axis ends, so both filters start at the plot edges.
        setXValue(index == 0 ? 20000.0f : 20.0f);
    }

    int getIndex() {
        return index;
    }

    /**
     * Clamped to [minX, maxX]; moves the point to that frequency.
     */
    public void setFreq(float hz) {
        setXValue(hz);
    }

    /**
     * The filter frequency in Hz.
     */
    @Override
    public synchronized float getYValue() {
        // Returns the same number as getXValue; there is no separate gain.
        return getXValue();
    }
}
