/*
 * Turns phone state broadcasts into calls on one static PhoneCallListener, which the app sets with
 * setCallListener.
 */
package com.bravevel.rkeqchart_application_12.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Declared in the manifest for android.intent.action.PHONE_STATE. The system builds its own
 * instance, so the listener is static.
 */
public class PhoneReceiver extends BroadcastReceiver {

    private static PhoneCallListener callListener;

    public static void setCallListener(PhoneCallListener listener) {
        callListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A broadcast that arrives with no listener set or no state extra is dropped.
        if (callListener == null || state == null) {
            return;
        }
        // Ringing and off-hook both count as in a call, so an answered call reports onInCalling
        // again after the ring.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            callListener.onInCalling();
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Only the idle state ends a call; any other state string is ignored.
            callListener.onOutCalling();
        }
    }
}
