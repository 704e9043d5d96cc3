package com.bravevel.rkeqchart_application_12.chart;

/**
 * The chart point of one crossover filter: index 0 the "L" filter (a low-pass, at the high end),
 * index 1 the "H" filter (a high-pass, at the low end). It moves only along the frequency axis;
 * its value (getYValue) is the filter frequency in Hz. values holds its response curve, filled by
 * ChartMath.updateFilterTracer.
 */
public class FilterTracer {
    private final int index;
    private final float[] values;
    private float x;
    private float y;
    private float freq;
    private int type;
    private boolean selected = false;
    private boolean active = false;
    private float minX = 20.0f;
    private float maxX = 20000.0f;
    private static final float NORMAL_WIDTH = 8.0f;
    private static final float SELECTED_WIDTH = 22.0f;
    /** Hit box reach past the circle, as ChannelCurve's: 50 - 22. */
    private static final float MARGIN = 28.0f;

    /**
     * Starts wide open: the L filter at the top frequency, the H filter at the bottom one.
     */
    public FilterTracer(int index, int totalLen) {
        this.index = index;
        values = new float[totalLen];
        setFreq(index == 0 ? maxX : minX);
    }

    int getIndex() {
        return index;
    }

    public void setMinX(float minX) {
        this.minX = minX;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
    }

    /**
     * The combined type+rate code, as the filter's type+rate register holds it.
     */
    public synchronized void setType(int code) {
        type = code;
    }

    synchronized int getType() {
        return type;
    }

    /**
     * Clamped to [minX, maxX]; moves the point to that frequency.
     */
    public synchronized void setFreq(float hz) {
        freq = Math.max(minX, Math.min(maxX, hz));
        x = ChartMath.freqToPoint(freq);
    }

    /**
     * ChartView selects the tracer again when a touch lands on it (where a band tracer is made
     * active): selecting an already selected tracer makes it active, so the drag follows the
     * finger. Any deselect ends that.
     */
    public void setSelected(boolean selected) {
        active = selected && this.selected;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isActive() {
        return active;
    }

    public synchronized float getX() {
        return x;
    }

    /**
     * px from the plot's left edge; the frequency follows.
     */
    public synchronized void setX(float x) {
        this.x = x;
        freq = ChartMath.toFrequency(x);
    }

    public synchronized float getY() {
        return y;
    }

    synchronized void setY(float y) {
        this.y = y;
    }

    /**
     * The filter frequency in Hz.
     */
    public synchronized float getYValue() {
        return freq;
    }

    public float[] getValues() {
        return values;
    }

    public float getStrokeWidth() {
        return selected ? SELECTED_WIDTH : NORMAL_WIDTH;
    }

    public float getMargin() {
        return MARGIN;
    }
}
