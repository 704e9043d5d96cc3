/*
 * Shares a remembered sink address, a lazily obtained A2DP profile proxy and a connected flag
 * between the broadcast receiver, the proxy callback and the public calls. connect either uses the
 * cached proxy or requests one, and the proxy callback then runs the same connectDevice step. That
 * step reports an already connected sink directly and otherwise asks for a connection whose result
 * comes back through stateReceiver. setDevice must come before connect; release undoes the
 * registration and the proxy, so the controller can be set up again.
 */
package com.bravevel.rkeqchart_application_12.a2dp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravevel.rkeqchart_application_12.util.AppLog;

/**
 * Bluetooth audio (A2DP) to the device set with setDevice. States come from the system's
 * BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED broadcasts for that device; the receiver is
 * registered by setDevice and dropped by release.
 */
public class A2dpController {

    private Context context;
    private A2dpListener listener;
    private String address;
    /**
     * The A2DP profile proxy; null until the service callback delivers it, and cleared again by
     * onServiceDisconnected or release.
     */
    private BluetoothProfile proxy;
    /**
     * Set by CONNECTED broadcasts and by connectDevice's direct check, cleared by DISCONNECTED
     * broadcasts and by release.
     */
    private boolean connected;
    /**
     * Keeps the receiver from being registered twice or unregistered when it never was, which
     * Context rejects.
     */
    private boolean registered;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for other devices are ignored, and so is every broadcast while no
            // listener is set, which leaves connected unchanged.
            if (device == null || !device.getAddress().equals(address) || listener == null) {
                return;
            }
            // A missing extra gives -1, and STATE_DISCONNECTING has no case, so neither reaches
            // the listener.
            switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                case BluetoothProfile.STATE_CONNECTING:
                    listener.onA2dpConnecting();
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    connected = true;
                    listener.onA2dpConnected();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    connected = false;
                    listener.onA2dpDisconnected();
                    break;
            }
        }
    };

    private BluetoothProfile.ServiceListener proxyListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile profileProxy) {
            proxy = profileProxy;
            // The proxy arrives asynchronously after getProfileProxy, so the connection request
            // started by connect is finished here.
            connectDevice();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            proxy = null;
        }
    };

    public A2dpController(Context context) {
        this.context = context;
    }

    public void setListener(A2dpListener listener) {
        this.listener = listener;
    }

    /** The MAC address of the A2DP sink. */
    public void setDevice(String address) {
        this.address = address;
        // Later calls only swap the address; the receiver compares against the current one on each
        // broadcast.
        if (!registered) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
            registered = true;
        }
    }

    /** The last state seen for the device. */
    public boolean isConnected() {
        return connected;
    }

    /** Asks the A2DP profile to connect the device; the outcome arrives as broadcasts. */
    public void connect() {
        BluetoothAdapter adapter = getAdapter();
        if (address == null || adapter == null) {
            return;
        }
        // Without a cached proxy the request waits for proxyListener.onServiceConnected.
        if (proxy != null) {
            connectDevice();
        } else {
            adapter.getProfileProxy(context, proxyListener, BluetoothProfile.A2DP);
        }
    }

    public void release() {
        if (registered) {
            context.unregisterReceiver(stateReceiver);
            registered = false;
        }
        if (proxy != null) {
            getAdapter().closeProfileProxy(BluetoothProfile.A2DP, proxy);
            proxy = null;
        }
        connected = false;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; connect checks for this before any use.
        return manager == null ? null : manager.getAdapter();
    }

    private void connectDevice() {
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        try {
            // A sink that is already connected sends no new broadcast, so it is reported here.
            if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                if (listener != null) {
                    listener.onA2dpConnected();
                }
                return;
            }
            // BluetoothA2dp.connect is hidden from apps; where it cannot be called the user
            // connects the audio from the system settings.
            proxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            // Any failure of the method lookup or the call is only logged; the listener hears
            // nothing until a broadcast arrives.
            AppLog.debug("A2dpController", "connect: " + e);
        }
    }
}
