/*
 * Wires MainActivity to its two services by hand under Robolectric and drives it. The constructor
 * attaches a DspDevice and builds both services. start shows the activity, hands over the binders
 * and grants the permission request. waitFor, idle and poll advance the main looper while the
 * device's threads run. Tests call start or startConnected once, then stop during teardown.
 */
package com.bravevel.rkeqchart_application_12;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.bravevel.rkeqchart_application_12.activity.MainActivity;
import com.bravevel.rkeqchart_application_12.music.AudioPlayService;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.service.ChannelSlot;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dspstandin.DspDevice;

/**
 * Starts the app as Android does under Robolectric: BTService and AudioPlayService are built and
 * their binders registered before MainActivity binds them, the permissions AppSetup asks for are
 * granted as a user would, and the DSP stand-in is in Bluetooth reach.
 */
public class AppHarness {
    public static final String DSP_ADDRESS = "00:11:22:33:44:55";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public final DspDevice dsp;
    public final BTService btService;
    public final AudioPlayService audioService;
    /**
     * Binders in bind order: 0 is BTService and 1 is AudioPlayService.
     */
    private final IBinder[] binders = new IBinder[2];
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** savedDevice stores the stand-in's address as the app's saved device. */
    public AppHarness(boolean savedDevice) {
        // The static link mode is set to 0 before the services are built, so each test starts from
        // the same mode.
        ChannelSlot.setLinkMode(0);
        dsp = DspDevice.attach(app, DSP_ADDRESS, "DSP-1");
        if (savedDevice) {
            // The address is stored before the activity reads preferences; startConnected depends
            // on it.
            PreferenceStore.put(app, "app_data", "bt_address", DSP_ADDRESS);
        }
        btService = bind(BTService.class, 0);
        audioService = bind(AudioPlayService.class, 1);
    }

    /**
     * Builds the service and keeps its binder. Robolectric would deliver a binding before the
     * activity's first layout, which a device does not do, so the binder is handed to the
     * activity's connection after it is shown (start).
     */
    private <S extends Service> S bind(Class<S> type, int order) {
        S service = Robolectric.buildService(type).create().get();
        binders[order] = service.onBind(new Intent(app, type));
        // Declaring the service unbindable keeps Robolectric from connecting the activity's
        // bindService call on its own, so start can deliver the binder instead.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, type));
        return service;
    }

    /** Creates and shows MainActivity and answers its permission request with "allow". */
    public MainActivity start() {
        // setup() runs create, start, resume and visible, so the layout exists before the services
        // connect.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity binds BTService first, then AudioPlayService.
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        connections.get(0).onServiceConnected(new ComponentName(app, BTService.class), binders[0]);
        connections.get(1).onServiceConnected(new ComponentName(app, AudioPlayService.class), binders[1]);
        // Runs the main-thread work posted by the connection callbacks before the permission
        // request is read.
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Robolectric does not answer a permission request itself, so the grant is recorded
            // and the result callback is called directly with every entry granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
        return activity;
    }

    /** Starts the app with the saved device and connects through the title bar's toggle. */
    public MainActivity startConnected() {
        start();
        // With Bluetooth already enabled, the toggle connects at once instead of first asking to
        // turn it on.
        shadowOf(adapter).setEnabled(true);
        click(R.id.btn_dev_connect);
        // The dialog_style fragment goes away once the loading dialog closes, so this waits for
        // the first full read, not just for the link.
        waitFor(() -> btService.isConnected()
                && activity.getFragmentManager().findFragmentByTag("dialog_style") == null);
        return activity;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too) and lets the device's threads work until cond holds. */
    public void waitFor(BooleanSupplier cond) {
        // A 30 s wall-clock deadline turns a hang into a failed assertion.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Each round moves the looper clock 20 ms so delayed posts fire, then sleeps 5 ms of
            // real time for the other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Lets the 500 ms poll run a few times. */
    public void poll() {
        // 1300 ms of real time covers at least two full 500 ms periods.
        long end = System.currentTimeMillis() + 1300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails at the caller's assignment.
        return (T) activity.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Closes the app while it is linked: the activity is destroyed, and with its only client gone
     * Android ends the bound BTService, which drops the link.
     */
    public void closeApp() {
        controller.pause().stop().destroy();
        // Cleared so that stop does not destroy the activity a second time.
        controller = null;
        // The service was built directly and never bound through Robolectric, so nothing else
        // calls onDestroy.
        btService.onDestroy();
    }

    /**
     * Closes the device link and, once the app has seen the hang-up (which stops its poll), the
     * activity, so the next test starts clean.
     */
    public void stop() {
        // The device side closes first, and the wait ensures the app has seen the hang-up before
        // the activity is torn down.
        dsp.close();
        waitFor(() -> !btService.isConnected());
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
