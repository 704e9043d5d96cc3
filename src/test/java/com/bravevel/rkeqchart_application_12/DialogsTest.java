/*
 * Drives every picker, value and confirmation dialog through the page button that opens it, on a
 * fresh AppHarness per test, and checks what reaches the device registers or preferences. Helpers
 * find a shown dialog by fragment tag: "dialog_style" for lists, values and passwords,
 * "message_dialog" for yes/no prompts. They tap views, idle the main looper so posted work runs,
 * and poll h.dsp until an expected register value appears. Each test must call h.startConnected
 * (or start) before it taps anything, and preset registers before that call so the app reads them
 * on connect.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.dsp.DspAddresses;
import com.bravevel.rkeqchart_application_12.service.ChannelSlot;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dialogs, each driven through the page that opens it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness(true);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** The shown dialog's view with this tag, or null. */
    private View dialog(String tag) {
        // A missing fragment gives null, which is how the tests check that a dialog has closed
        // after a pick or a button.
        DialogFragment f = (DialogFragment) h.activity.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    private View in(int pageId, int id) {
        // The lookup goes through the page container first, so an id that several pages share
        // resolves to the copy in the chosen page.
        return h.activity.findViewById(pageId).findViewById(id);
    }

    private void tap(View v) {
        // Idling after the click lets posted work such as dialog creation and register writes run
        // before the next assert.
        v.performClick();
        h.idle();
    }

    private void tap(String tag, int id) {
        tap(dialog(tag).findViewById(id));
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private ListView list() {
        // Every list picker shown here uses the "dialog_style" tag and its dlg_list, so this
        // throws if no picker is open.
        return dialog("dialog_style").findViewById(R.id.dlg_list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Row labels come from each adapter item's toString, in adapter order.
        for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(list().getAdapter().getItem(i).toString());
        return rows;
    }

    /** Taps the list row with this text; the list must hold it. */
    private void pick(String row) {
        int p = rows().indexOf(row);
        // The row text is the failure message, so a missing row names itself.
        assertTrue(row, p >= 0);
        // Clicks with a null view, using the row position as both position and id.
        list().performItemClick(null, p, p);
        h.idle();
    }

    private boolean enabled(String row) {
        // Reads the adapter's own enabled flag for the row, which is how the route list greys out
        // routes that other channels hold.
        return list().getAdapter().isEnabled(rows().indexOf(row));
    }

    private void waitReg(int addr, int value) {
        // Register writes reach the device after the tap returns, so this polls instead of reading
        // once.
        h.waitFor(() -> h.dsp.register(addr) == value);
    }

    @Test
    public void inputButtonListsInputsAndWritesTheChoice() {
        h.startConnected();
        h.click(R.id.btn_input);
        assertEquals("Input", text(dialog("dialog_style"), R.id.dlg_title));
        assertEquals(Arrays.asList("AUX", "Bluetooth", "High-level", "Low-level", "Optical", "USB"), rows());
        // Optical is the fifth row and is expected to put 5 into register 3085; a pick also closes
        // the picker.
        pick("Optical");
        waitReg(3085, 5);
        assertNull(dialog("dialog_style"));
    }

    @Test
    public void channelDialogsSetGainDelayRouteAndLink() {
        h.dsp.setRegister(4043, 50); // CH1 gain 10
        h.dsp.setRegister(4044, 55); // CH2 gain 15
        h.dsp.setRegister(4059, 1000); // CH1 delay 48 samples
        h.dsp.setRegister(4068, 12); // CH2: Front R full range
        h.dsp.setRegister(4069, 15); // CH3: Rear L full range
        // Registers 4075 and 4083 start at 7, so the route pick below can be seen clearing both to
        // 0.
        h.dsp.setRegister(4075, 7);
        h.dsp.setRegister(4083, 7);
        h.startConnected();
        h.click(R.id.btn_page_general);
        View ch1 = in(R.id.layout_general, R.id.layout_track_fl);

        // The gain dialog opens on the shown value 10 for register value 50, and one plus step
        // writes 51 while the dialog is still open; OK only closes it.
        tap(ch1.findViewById(R.id.tv_gain));
        assertEquals("10", text(dialog("dialog_style"), R.id.dlg_value));
        tap("dialog_style", R.id.dlg_plus);
        waitReg(4043, 51);
        tap("dialog_style", R.id.dlg_ok);

        // One plus step in the delay dialog takes the register from 1000 to 1021.
        tap(ch1.findViewById(R.id.tv_delay_ms));
        tap("dialog_style", R.id.dlg_plus);
        waitReg(4059, 1021);
        tap("dialog_style", R.id.dlg_ok);

        // Routes used by CH2 (12) and CH3 (15) and those they exclude are disabled for CH1.
        tap(ch1.findViewById(R.id.tv_router));
        // "Front" is a row of its own in the route list, alongside the routes under it.
        assertTrue(rows().contains("Front"));
        assertFalse(enabled("Front R full range"));
        assertFalse(enabled("Front R tweeter"));
        assertFalse(enabled("Rear L high"));
        assertTrue(enabled("Rear R high"));
        assertTrue(enabled("Front L full range"));
        // The pick is expected to write 0 to 4083 and 4075 and 6 to 4067, then close the list.
        pick("Front L full range");
        waitReg(4083, 0);
        assertEquals(6, h.dsp.register(4067));
        assertEquals(0, h.dsp.register(4075));
        assertNull(dialog("dialog_style"));

        // R->L copies CH2 onto CH1.
        tap(in(R.id.layout_general, R.id.btn_link));
        // The link list has two rows; the second sets link direction 2 and copies CH2's gain 55
        // onto CH1.
        assertEquals(2, rows().size());
        pick(rows().get(1));
        assertEquals(2, ChannelSlot.getLinkDirection());
        waitReg(4043, 55);
    }

    @Test
    public void eqResetConfirmationAndFilterLists() {
        int band = DspAddresses.gainAddresses[0];
        // Band 0 starts at 3 dB, so a reset answered "No" must leave that code in place.
        h.dsp.setRegister(band, DspValueCodec.encodeGain(3.0));
        h.startConnected();
        h.click(R.id.btn_page_eq);

        tap(in(R.id.layout_eq, R.id.btn_eq_reset));
        tap("message_dialog", R.id.dlg_no);
        assertNull(dialog("message_dialog"));
        // Polling first gives any write a chance to arrive before the register is compared.
        h.poll();
        assertEquals(DspValueCodec.encodeGain(3.0), h.dsp.register(band)); // "yes": JoinedCallsTest

        View low = in(R.id.layout_eq, R.id.layout_track_filter_l);
        tap(low.findViewById(R.id.btn_param_type));
        // Picking Linkwitz-Riley is expected to write 0x20 to the first low filter's rate
        // register, and 24 dB/oct then 0x24.
        assertEquals(Arrays.asList("Butterworth", "Bessel", "Linkwitz-Riley"), rows());
        pick("Linkwitz-Riley");
        waitReg(DspAddresses.lowRateAddresses[0], 0x20);
        tap(low.findViewById(R.id.btn_param_rate));
        // Nine rates per filter type, matching the nine-entry blocks the codec tables hold per
        // type.
        assertEquals(9, rows().size());
        pick("24 dB/oct");
        waitReg(DspAddresses.lowRateAddresses[0], 0x24);
        tap(in(R.id.layout_eq, R.id.layout_track_filter_h).findViewById(R.id.btn_param_rate));
        pick("12 dB/oct");
        waitReg(DspAddresses.highRateAddresses[0], 0x82);
    }

    @Test
    public void settingsPickersAndConfirmations() {
        h.dsp.setRegister(4044, 55); // CH2 gain
        h.startConnected();
        h.click(R.id.btn_page_setting);
        int[] groups = {R.id.layout_group_1, R.id.layout_group_2, R.id.layout_group_3, R.id.layout_group_4};
        String[] keys = {"sync_front", "sync_rear", "sync_sw", "sync_b"};
        for (int i = 0; i < 4; i++) {
            View group = in(R.id.layout_setting, groups[i]);
            tap(group.findViewById(R.id.tv_group_1));
            // For group i the second row reads "CH(2i+2) to CH(2i+1)", e.g. i=3 gives "CH8 to
            // CH7", and picking it selects the group and stores 2i+2 under the group's sync key.
            assertEquals("CH" + (2 * i + 2) + " to CH" + (2 * i + 1), rows().get(1));
            pick(rows().get(1));
            assertTrue(group.isSelected());
            assertEquals(2 * i + 2, PreferenceStore.get(h.app, "app_data", keys[i], 0));
        }
        // The first group's CH2-to-CH1 choice copies CH2's 55 onto CH1.
        waitReg(4043, 55); // CH2 to CH1
        View linkAll = in(R.id.layout_setting, R.id.btn_link_all);
        tap(linkAll);
        assertEquals(Arrays.asList("CH1 to all", "CH2 to all", "CH3 to all", "CH4 to all"), rows());
        // "CH1 to all" checks the link-all toggle and stores 0 under sync_front.
        pick("CH1 to all");
        assertTrue(((android.widget.ToggleButton) linkAll).isChecked());
        assertEquals(0, PreferenceStore.get(h.app, "app_data", "sync_front", -1));

        TextView setup = (TextView) in(R.id.layout_setting, R.id.btn_setup_mode);
        tap(setup);
        assertEquals(Arrays.asList("Mode 1", "Mode 2", "Mode 3", "Mode 4", "Mode 5", "Mode 6", "Mode 7", "Mode 8"),
                rows());
        pick("Mode 3");
        assertEquals("Mode 3", setup.getText().toString());

        // "No" to delete-mode and factory reset leaves the device alone.
        tap(in(R.id.layout_setting, R.id.btn_delete_mode));
        assertEquals("Delete the current mode?", text(dialog("message_dialog"), R.id.dlg_message));
        tap("message_dialog", R.id.dlg_no);
        tap(in(R.id.layout_setting, R.id.btn_reset_factory));
        assertEquals("Reset the DSP to factory settings?", text(dialog("message_dialog"), R.id.dlg_message));
        tap("message_dialog", R.id.dlg_no);
        assertNull(dialog("message_dialog"));
        // After a poll nothing has been written: no picker is left open and CH1 still holds 55.
        h.poll();
        assertNull(dialog("dialog_style"));
        assertEquals(55, h.dsp.register(4043));
    }

    @Test
    public void passwordLockThenAdvancedCheck() {
        h.startConnected();
        h.click(R.id.btn_page_setting);
        tap(in(R.id.layout_setting, R.id.btn_password_setup));
        // An empty password is refused: the dialog stays open and the lock preference stays false.
        tap("dialog_style", R.id.dlg_on); // empty: refused
        assertNotNull(dialog("dialog_style"));
        assertEquals(false, PreferenceStore.get(h.app, "app_data", "password_lock", false));
        ((TextView) dialog("dialog_style").findViewById(R.id.dlg_password)).setText("1234");
        tap("dialog_style", R.id.dlg_on);
        assertNull(dialog("dialog_style"));
        assertEquals("Password lock on", ShadowToast.getTextOfLatestToast());
        tap(in(R.id.layout_titlebar, R.id.btn_back));

        View base = in(R.id.layout_main, R.id.layout_base);
        View advanced = in(R.id.layout_main, R.id.layout_advanced);
        for (String entry : new String[] {"", "12", "1234"}) {
            // Toasts are cleared each round, so a null toast means none was shown for this entry.
            ShadowToast.reset();
            tap(in(R.id.layout_main, R.id.btn_advanced));
            ((TextView) dialog("dialog_style").findViewById(R.id.dlg_password)).setText(entry);
            tap("dialog_style", R.id.dlg_ok);
            assertNull(dialog("dialog_style"));
            boolean right = entry.equals("1234");
            // A wrong entry, empty included, toasts and keeps the base page; only "1234" swaps in
            // the advanced page without a toast.
            assertEquals(right ? null : "Wrong password", ShadowToast.getTextOfLatestToast());
            assertEquals(right ? View.GONE : View.VISIBLE, base.getVisibility());
            assertEquals(right ? View.VISIBLE : View.GONE, advanced.getVisibility());
        }
    }
}
