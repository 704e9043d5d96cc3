/*
 * Callbacks DelayView makes: one after layout, and one with four corner delays when the tracer
 * moves.
 */
package com.bravevel.rkeqchart_application_12.view;

/**
 * DelayView's callbacks: the grid has been laid out, and the tracer drag gave new corner delays.
 */
public interface DelayViewListener {
    void onViewInitialized();

    /**
     * delays[4] in corner order left-top, right-top, left-bottom, right-bottom; the farthest
     * corner gets 0.
     */
    void onDelaysChanged(int[] delays);
}
