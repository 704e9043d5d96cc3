/*
 * Mutable state of one tracer, which DelayView reads and writes on touch and draw. It starts at 0,
 * 0 and not pressed.
 */
package com.bravevel.rkeqchart_application_12.view;

/**
 * DelayView's tracer: its centre relative to the grid origin, its radius, the extra touch margin
 * around it and whether it is being dragged.
 */
class DelayState {
    /**
     * These sizes are shared by all instances and exposed only through the getters.
     */
    private static final float TRACER_RADIUS = 30f;
    private static final float TOUCH_MARGIN = 20f;
    /**
     * Coordinates are relative to the grid origin, not to the view.
     */
    private float x;
    private float y;
    private boolean pressed;

    float getTracerRadius() {
        return TRACER_RADIUS;
    }

    float getTouchMargin() {
        return TOUCH_MARGIN;
    }

    float getX() {
        return x;
    }

    void setX(float x) {
        this.x = x;
    }

    float getY() {
        return y;
    }

    void setY(float y) {
        this.y = y;
    }

    boolean isPressed() {
        return pressed;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Back to the start state: not pressed, at the grid origin (DelayView's clamp then puts the
     * tracer into the left-top corner).
     */
    void reset() {
        x = 0;
        y = 0;
        pressed = false;
    }
}
