/*
 * Holds one corner's fixed position and the arc fan DelayView draws from it. The fan's start and
 * end angles are derived from a direction and a width that are set between draws.
 */
package com.bravevel.rkeqchart_application_12.view;

import android.graphics.PointF;

/**
 * One grid corner of DelayView (0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom, view
 * coordinates) and the arc fan it draws towards the tracer: radius, direction and width in degrees.
 */
class ArcHandle {
    private final float x;
    private final float y;
    /**
     * These stay 0 until DelayView sets them.
     */
    private float distance;
    private float angle;
    private float spreadAngle;
    /**
     * Every call returns the same two PointF objects, so callers fill them in place and each write
     * changes this handle.
     */
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();

    /** index is the corner's place in that order; DelayView keeps the handles in an array by it. */
    ArcHandle(int index, float x, float y) {
        this.x = x;
        this.y = y;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    float getDistance() {
        return distance;
    }

    void setDistance(float distance) {
        this.distance = distance;
    }

    /** Direction corner to tracer, degrees, y down. */
    void setAngle(float angle) {
        this.angle = angle;
    }

    void setSpreadAngle(float spreadAngle) {
        this.spreadAngle = spreadAngle;
    }

    /** The fan is centred on the direction: start = angle - spread/2, end = angle + spread/2. */
    float getStartAngle() {
        // With angle 45 and spread 30, the fan runs from 30 to 60 degrees.
        return angle - spreadAngle / 2;
    }

    float getEndAngle() {
        return angle + spreadAngle / 2;
    }

    PointF getStartPoint() {
        return startPoint;
    }

    PointF getEndPoint() {
        return endPoint;
    }
}
