/*
 * Holds one equalizer band's chart handle, a point kept in step with a frequency (xValue) and a
 * gain (yValue) through ChartMath conversions in both directions. Setting the point's x or y
 * derives the value, and setting the value moves the point. Only setXValue clamps, to minX..maxX.
 * It also carries Q, a type code, selection and active flags and a values array sized at
 * construction.
 */
package com.bravevel.rkeqchart_application_12.chart;

import android.annotation.SuppressLint;
import android.graphics.PointF;

public class ChannelCurve {
    private float xValue;
    private float q;
    private float yValue;
    private int type;
    private boolean selected = false;
    private boolean active = false;
    private float minX = 20.0f;
    private float maxX = 20000.0f;
    /**
     * Only the totalLen constructor creates point and values. Every coordinate setter and getter
     * reads point, so the curve must be built with that constructor.
     */
    PointF point ;
    private float[] values ;
    private float normalWidth = 8.0f ;
    private float selectedWidth = 22.0f ;
    /**
     * Computed once at construction from the initial selectedWidth: 50 - 22 gives 28.
     */
    private float margin = 50 - selectedWidth ;

    public ChannelCurve() {

    }

    @SuppressLint("ValidFragment")
    public ChannelCurve(int totalLen) {
        super();
        point = new PointF(0.0f, 0.0f);
        values = new float[totalLen];
    }

    /**
     * The position is not clamped. Holding the lock keeps point.x and xValue paired for the
     * synchronized getters.
     */
    public synchronized void setX(float x) {
        point.x = x;
        xValue = ChartMath.toFrequency(point.x);
    }

    public synchronized void setType(int type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public  boolean isSelected() {
        return selected;
    }

    public synchronized void setY(float y) {
        point.y = y;
        yValue = ChartMath.pointToGain(point.y);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public synchronized float getX() {
        return point.x;
    }

    /**
     * Clamps before converting. With the 20..20000 range, 25000 is stored as 20000 and 5 as 20,
     * and point.x is then placed from the clamped value.
     */
    public synchronized void setXValue(float x) {
        if (x > maxX) {
            xValue = maxX;
        }
        else if (x < minX ) {
            xValue = minX;
        }
        else {
            xValue = x;
        }

        point.x = ChartMath.freqToPoint(xValue);
    }

    public synchronized float getY() {
        return point.y;
    }

    public synchronized void setYValue(float yValue) {
        this.yValue = yValue;
        point.y = ChartMath.gainToPoint(this.yValue);
    }

    public synchronized float getXValue() {
        return xValue;
    }

    public synchronized void setQ(float q) {
        this.q = q;
    }

    public synchronized float getYValue() {
        return yValue;
    }

    public void setMinX(float minX) {
        this.minX = minX;
    }

    public synchronized float getQ() {
        return q;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
    }

    public  synchronized int getType() {
        return type;
    }

    /**
     * Returns the array itself, so anything written into it is shared with this curve. Its length
     * is the totalLen given at construction.
     */
    public float[] getValues() {
        return values;
    }

    public  float getStrokeWidth() {
        return selected ? selectedWidth : normalWidth;
    }

    public  float getMargin() {
        return margin;
    }
}
