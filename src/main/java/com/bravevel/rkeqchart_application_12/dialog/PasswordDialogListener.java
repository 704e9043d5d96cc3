/*
 * Callback through which the password dialog reports the lock state it just stored.
 */
package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Receives the password lock state chosen in a PasswordDialog: true = locked with the new password.
 */
public interface PasswordDialogListener {
    void onResult(boolean stateOn);
}
