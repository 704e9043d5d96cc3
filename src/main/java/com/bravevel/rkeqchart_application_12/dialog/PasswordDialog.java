/*
 * Lets the user turn the advanced-mode lock on or off. The On button saves the typed text and then
 * takes the same choose path as Off, which writes the lock flag and tells the listener; both
 * writes go through PreferenceStore to the same "app_data" store. The password is always written
 * before the flag, so a lock turned on here always has its password stored first.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

/**
 * Sets the password lock for advanced mode. "Lock on" stores the password entered and turns the
 * lock on (an empty entry is refused and nothing is reported); "Lock off" turns it off. Either
 * choice is stored in "app_data" (keys "password", "password_lock") and reported with
 * onResult(stateOn); the listener dismisses the dialog. Cancel closes it without a change.
 */
public class PasswordDialog extends DialogFragment {

    private PasswordDialogListener listener;

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password, container, false);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.dlg_password);
        view.findViewById(R.id.dlg_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString();
                // An empty entry puts an error on the field and returns, leaving both stored
                // values, the listener and the dialog untouched.
                if (password.isEmpty()) {
                    passwordEdit.setError(getResources().getString(R.string.dialog_password_empty));
                    return;
                }
                PreferenceStore.put(getActivity(), "app_data", "password", password);
                choose(true);
            }
        });
        view.findViewById(R.id.dlg_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the lock off changes only the flag; the stored password stays as it was.
                choose(false);
            }
        });
        view.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses here directly, while On and Off leave closing to the listener.
                dismiss();
            }
        });
        return view;
    }

    private void choose(boolean stateOn) {
        // The flag is written before the listener runs, so the listener can read the new state
        // back from the store.
        PreferenceStore.put(getActivity(), "app_data", "password_lock", stateOn);
        if (listener != null) listener.onResult(stateOn);
    }
}
