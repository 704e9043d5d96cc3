/*
 * Shows a progress message in a dialog whose text and bar can be changed at any time. Each setter
 * only stores its value and calls update, which writes to the views only once onCreateView has
 * found them, so calls made before the dialog is shown are replayed when the view is built.
 * startProgress must run before the bar becomes visible; setProgress alone only moves a hidden
 * bar.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.content.Context;
import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;

/**
 * A message with a horizontal progress bar (0..100). The bar stays hidden until startProgress.
 * Values set before the view exists are kept and shown when it is built.
 */
public class LoadingDialog extends DialogFragment {

    private String message = "";
    /**
     * Whether the bar is shown; once startProgress sets it, nothing here sets it back.
     */
    private boolean started;
    private int progress;
    private TextView messageText;
    private ProgressBar progressBar;

    /** The context is the caller's activity; the views are built from the host's inflater. */
    public LoadingDialog(Context context) {
    }

    public void setMessage(String message) {
        this.message = message;
        update();
    }

    /** Resets the bar to 0 and shows it. */
    public void startProgress() {
        started = true;
        progress = 0;
        update();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        messageText = (TextView) view.findViewById(R.id.dlg_message);
        progressBar = (ProgressBar) view.findViewById(R.id.dlg_progress);
        update();
        return view;
    }

    private void update() {
        // The views are null until onCreateView, which calls update again to apply the stored
        // values.
        if (messageText == null) return;
        messageText.setText(message);
        progressBar.setVisibility(started ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);
    }
}
