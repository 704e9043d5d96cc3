/*
 * Called once per actual change, never for a step clamped to the current value.
 */
package com.bravevel.rkeqchart_application_12.control;

/**
 * Receives each value RepeatHelper steps to.
 */
public interface ValueListener {
    void onValueChanged(int newValue);
}
