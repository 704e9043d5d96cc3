/*
 * Holds a Context and shows each message as a short toast; Toast needs a thread with a Looper.
 */
package com.bravevel.rkeqchart_application_12.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short status messages as toasts.
 */
public class StatusToaster {
    private final Context context;

    public StatusToaster(Context context) {
        this.context = context;
    }

    public void show(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
