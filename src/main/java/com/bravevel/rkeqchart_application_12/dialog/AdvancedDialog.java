/*
 * Reads the lock flag once, when the view is built, and lays out the dialog from it; the stored
 * password is read only when OK is tapped, so a password changed while the dialog is open still
 * counts.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

/**
 * Opens advanced mode. With the password lock on (PasswordDialog's "app_data" keys) it asks for
 * the password and reports onAdvancedChanged(true) only for the stored one; an empty or wrong
 * entry reports false. With the lock off, OK reports true. The listener dismisses the dialog;
 * Cancel closes it without a report.
 */
public class AdvancedDialog extends DialogFragment {

    private AdvancedDialogListener listener;

    public void setListener(AdvancedDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_advanced, container, false);
        // Defaults to unlocked when the key was never written.
        final boolean locked = (Boolean) PreferenceStore.get(getActivity(), "app_data", "password_lock", false);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.dlg_password);
        // Hidden when unlocked, so the entry is then empty and ignored.
        passwordEdit.setVisibility(locked ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.dlg_message)).setText(
                locked ? R.string.dialog_advanced_password : R.string.dialog_advanced_open);
        view.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entry = passwordEdit.getText().toString();
                // An empty entry never matches, so with the lock on and no stored password
                // (default empty) advanced mode never opens.
                boolean right = !locked || (!entry.isEmpty()
                        && entry.equals(PreferenceStore.get(getActivity(), "app_data", "password", "")));
                // Nothing dismisses the dialog here; a false result leaves it open for another try
                // unless the listener closes it.
                if (listener != null) listener.onAdvancedChanged(right);
            }
        });
        view.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
