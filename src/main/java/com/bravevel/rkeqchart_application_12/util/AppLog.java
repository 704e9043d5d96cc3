/*
 * Sends debug messages to Logcat through android.util.Log under the caller's tag.
 */
package com.bravevel.rkeqchart_application_12.util;

import android.util.Log;

/**
 * The app's one log call. android.util.Log is thread-safe, so the chart's render thread may use it.
 */
public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
