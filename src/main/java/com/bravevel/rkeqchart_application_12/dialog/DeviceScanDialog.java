/*
 * Pairs a broadcast receiver registered in onCreate with its unregistration in onDestroy, and
 * keeps two parallel lists filled by that receiver: addresses for reporting and rows for display.
 * Discovery starts in onCreate, before the view exists, so onCreateView reads the adapter's
 * discovery state to set the title, and the receiver and startScan update it afterwards.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual device picker: runs a Bluetooth discovery while it exists (created to destroyed, i.e.
 * until dismissed), lists each device found as "name\naddress" and reports the tapped one with
 * onDeviceSelected(address). The caller dismisses it.
 */
public class DeviceScanDialog extends DialogFragment {

    private final Context context;
    /**
     * Null when the device has no Bluetooth service; every use is guarded, so the dialog then just
     * shows an empty list.
     */
    private final BluetoothAdapter adapter;
    private DeviceScanListener listener;
    private ArrayAdapter<String> rows;
    /**
     * Same order as rows: both are appended together, so a list position indexes both.
     */
    private final List<String> addresses = new ArrayList<>();
    /**
     * Null until onCreateView, which is why setTitle checks it.
     */
    private TextView titleText;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report a device more than once, and a rescan finds old ones again;
                // the address check keeps one row each.
                if (device == null || addresses.contains(device.getAddress())) return;
                String name = device.getName();
                addresses.add(device.getAddress());
                rows.add((name == null ? context.getString(R.string.dialog_scan_unnamed) : name)
                        + "\n" + device.getAddress());
            } else {
                // Only ACTION_DISCOVERY_FINISHED reaches this branch, given the filter.
                setTitle(R.string.dialog_scan_pick);
            }
        }
    };

    public DeviceScanDialog(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public void setListener(DeviceScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rows = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Context.RECEIVER_EXPORTED exists from API 33, so older versions use the two-argument
        // register call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Runs before onCreateView, so the title change inside startScan is dropped and redone
        // there.
        startScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_scan, container, false);
        titleText = (TextView) view.findViewById(R.id.dlg_title);
        setTitle(adapter != null && adapter.isDiscovering()
                ? R.string.dialog_scan_searching : R.string.dialog_scan_pick);
        ListView list = (ListView) view.findViewById(R.id.dlg_list);
        list.setAdapter(rows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) listener.onDeviceSelected(addresses.get(position));
            }
        });
        view.findViewById(R.id.dlg_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; discovery is cancelled too because it would
        // otherwise keep running after the dialog closes.
        context.unregisterReceiver(receiver);
        if (adapter != null) adapter.cancelDiscovery();
        super.onDestroy();
    }

    private void startScan() {
        // A running discovery is not restarted, a failed startDiscovery leaves the title as it
        // was, and found rows are never cleared.
        if (adapter != null && !adapter.isDiscovering() && adapter.startDiscovery()) {
            setTitle(R.string.dialog_scan_searching);
        }
    }

    private void setTitle(int resId) {
        if (titleText != null) titleText.setText(resId);
    }
}
