/*
 * Asks a yes/no question and hands the answer, tagged with a type the caller chose, to a listener,
 * so one listener can tell apart several questions that share it. setMessage writes straight to
 * the view when it exists and otherwise waits for onCreateView; the type is read only at click
 * time, so it may change up to the tap.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;

/**
 * A message with No/Yes buttons. The answer goes to onResult(type, yes) with the type given to
 * setType; the listener dismisses the dialog. Type and message may be set before the view exists.
 */
public class MessageDialog extends DialogFragment {

    private MessageDialogListener listener;
    private int type;
    private String message = "";
    private TextView messageText;

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) messageText.setText(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        messageText = (TextView) view.findViewById(R.id.dlg_message);
        messageText.setText(message);
        // One handler serves both buttons and the clicked view's id decides the answer, so any id
        // other than dlg_yes counts as No.
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing and the dialog stays open, since closing it
                // is left to the listener.
                if (listener != null) listener.onResult(type, v.getId() == R.id.dlg_yes);
            }
        };
        view.findViewById(R.id.dlg_yes).setOnClickListener(answer);
        view.findViewById(R.id.dlg_no).setOnClickListener(answer);
        return view;
    }
}
