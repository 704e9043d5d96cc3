/*
 * Callback through which a yes/no dialog reports which button was tapped.
 */
package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Receives the answer to a MessageDialog; type is the value given to setType.
 */
public interface MessageDialogListener {
    void onResult(int type, boolean yes);
}
