/*
 * Called only on OK; a cancelled dialog never calls it.
 */
package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Receives the result of an AdvancedDialog: true when advanced mode may open (password right, or no
 * lock), false for an empty or wrong password.
 */
public interface AdvancedDialogListener {
    void onAdvancedChanged(boolean checked);
}
