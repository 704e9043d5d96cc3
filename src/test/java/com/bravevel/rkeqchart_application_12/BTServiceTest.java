/*
 * Drives MainActivity end to end against a DspDevice. Each test builds its own AppHarness, acts
 * through views and dialogs, and checks both the device's registers and the screens. The helpers
 * find dialogs by fragment tag and views inside a given page layout.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.FragmentLifecycleCallbacks;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.dialog.DeviceScanDialog;
import com.bravevel.rkeqchart_application_12.dialog.LoadingDialog;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connecting to the DSP, register writes and reports, and modes, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {
    private AppHarness h;

    @After
    public void tearDown() {
        // A test that never assigned h fails here with a NullPointerException.
        h.stop();
    }

    private Fragment dialog(String tag) {
        return h.activity.getFragmentManager().findFragmentByTag(tag);
    }

    private boolean loading() {
        // The dialog_style tag is shared by the scan picker, the loading dialog and the mode
        // picker, so the fragment's class tells which one is showing.
        return dialog("dialog_style") instanceof LoadingDialog;
    }

    /** Picks row i of the list in the dialog shown with tag. */
    private void pick(String tag, int i) {
        ListView list = ((DialogFragment) dialog(tag)).getDialog().findViewById(R.id.dlg_list);
        // The row view comes from the adapter, so the click reaches the list's item click listener
        // as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        h.idle();
    }

    /** Answers "yes" in the confirm dialog. */
    private void confirm() {
        ((DialogFragment) dialog("message_dialog")).getDialog().findViewById(R.id.dlg_yes).performClick();
        h.idle();
    }

    private <T extends View> T in(int page, int id) {
        // The id is resolved only inside the given page's view.
        return h.view(page).findViewById(id);
    }

    private String text(int page, int id) {
        return ((TextView) in(page, id)).getText().toString();
    }

    private boolean toggleOn() {
        return ((ToggleButton) h.view(R.id.btn_dev_connect)).isChecked();
    }

    @Test
    public void connectTurnsBluetoothOnPicksDeviceReadsAllAndSavesIt() {
        h = new AppHarness(false);
        // Values set before start must reach the screens through the first read: input 4 shows
        // Low-level, and BT volume 37 shows 37.
        h.dsp.setRegister(3085, 4);
        h.dsp.setRegister(3595, DspValueCodec.encodeLevel(false, 37));
        h.dsp.setRegister(6744, 0x1234);
        Activity activity = h.start();
        h.click(R.id.btn_dev_connect);
        // Bluetooth is still off, so the toggle first asks to enable it. The test turns the
        // adapter on and answers RESULT_OK as the system dialog would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(h.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        h.idle();
        assertTrue(dialog("dialog_style") instanceof DeviceScanDialog);
        // The scan is asynchronous; one list row means the device was found.
        h.waitFor(() -> ((DialogFragment) dialog("dialog_style")).getDialog()
                .<ListView>findViewById(R.id.dlg_list).getCount() == 1);
        // The whole read may run within one idle, so the loading dialog's bar is caught as it is built.
        ProgressBar[] bar = new ProgressBar[1];
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof LoadingDialog) {
                    bar[0] = v.findViewById(R.id.dlg_progress);
                }
            }
        }, false);
        pick("dialog_style", 0);
        h.waitFor(() -> h.btService.isConnected() && dialog("dialog_style") == null);
        // Progress 100 shows that the loading dialog counted the whole read.
        assertEquals(100, bar[0].getProgress());
        assertEquals(0x1234, h.btService.readValue(6744));
        assertEquals("Low-level", ((TextView) h.view(R.id.btn_input)).getText().toString());
        assertTrue(in(R.id.layout_main, R.id.tv_input_4).isSelected());
        assertEquals("37", text(R.id.layout_setting, R.id.tv_vol_bt));
        assertTrue(toggleOn());
        assertEquals(AppHarness.DSP_ADDRESS, PreferenceStore.get(h.app, "app_data", "bt_address", ""));
    }

    @Test
    public void savedDeviceIsScannedAndConnectedElsePickerOpens() {
        h = new AppHarness(true);
        // With a saved address, the toggle connects without opening the picker.
        h.start();
        shadowOf(h.adapter).setEnabled(true);
        h.click(R.id.btn_dev_connect);
        h.waitFor(() -> h.btService.isConnected() && dialog("dialog_style") == null);
        assertTrue(toggleOn());
        h.click(R.id.btn_dev_connect);
        // Disconnecting is checked without a wait, so it must finish within the click and its
        // idle.
        assertFalse(h.btService.isConnected());
        assertFalse(toggleOn());
        // A device out of reach is not found by the scan, so the picker opens and no link is made.
        h.dsp.setVisible(false);
        h.click(R.id.btn_dev_connect);
        h.waitFor(() -> dialog("dialog_style") instanceof DeviceScanDialog);
        assertFalse(h.btService.isConnected());
    }

    @Test
    public void writesReachDeviceAndReportsReachScreens() throws InterruptedException {
        h = new AppHarness(true);
        h.startConnected();
        h.click(R.id.btn_page_setting);
        h.click(R.id.btn_noise_gate_add);
        // One step up the gate writes noiseGateValues[1], which is 6.
        h.waitFor(() -> h.dsp.register(3096) == DspValueCodec.noiseGateValues[1]);
        // Device-side changes reach the screens only through the poll, hence the waits.
        h.dsp.setRegister(3085, 3);
        h.waitFor(() -> in(R.id.layout_main, R.id.tv_input_3).isSelected());
        assertEquals("High-level", ((TextView) h.view(R.id.btn_input)).getText().toString());
        h.dsp.setRegister(3093, 5);
        h.waitFor(() -> in(R.id.layout_main, R.id.layout_dsp_mode_5).isSelected() && !loading());
        assertEquals("Mode 5", text(R.id.layout_setting, R.id.btn_setup_mode));
        // The app closes while linked: its 500 ms poll ends with it.
        Thread poll = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("DspTimerThread")).findFirst().get();
        // The thread is looked up before closing, while it still runs.
        h.closeApp();
        // join waits at most 2 s, and the thread must have ended by then.
        poll.join(2000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void modesRecallSaveDeleteAndFactoryReset() {
        h = new AppHarness(true);
        h.startConnected();
        h.click(R.id.layout_dsp_mode_3);
        h.waitFor(() -> h.dsp.register(3093) == 3 && !loading());
        // Saving names the current mode on the device, in GBK.
        h.click(R.id.btn_page_setting);
        this.<EditText>in(R.id.layout_setting, R.id.ed_mode_name).setText("低音 Bass");
        h.click(R.id.btn_save_mode);
        // Mode 3 is slot 2 on the device, because modeName counts from 0.
        h.waitFor(() -> h.dsp.modeName(2).equals("低音 Bass")
                && text(R.id.layout_setting, R.id.btn_setup_mode).equals("低音 Bass"));
        h.click(R.id.btn_delete_mode);
        // After the delete, the name is empty and the label falls back to Mode 3.
        confirm();
        h.waitFor(() -> h.dsp.modeName(2).isEmpty() && !loading()
                && text(R.id.layout_setting, R.id.btn_setup_mode).equals("Mode 3"));
        // Recall from settings: pick mode 1, then recall it.
        h.click(R.id.btn_setup_mode);
        // DialogFragment builds its Dialog after it is added, so the wait covers both the fragment
        // and its dialog.
        h.waitFor(() -> dialog("dialog_style") != null && ((DialogFragment) dialog("dialog_style")).getDialog() != null);
        // Row 0 is mode 1.
        pick("dialog_style", 0);
        h.click(R.id.btn_recall_mode);
        h.waitFor(() -> h.dsp.register(3093) == 1 && !loading()
                && in(R.id.layout_main, R.id.layout_dsp_mode_1).isSelected());
        h.click(R.id.btn_noise_gate_add);
        h.waitFor(() -> h.dsp.register(3096) != 0);
        // The gate was raised first, so the reset has a nonzero value to bring back to 0.
        h.click(R.id.btn_reset_factory);
        confirm();
        h.waitFor(() -> h.dsp.register(3096) == 0 && !loading()
                && text(R.id.layout_setting, R.id.tv_noise_gate).equals("0"));
    }
}
