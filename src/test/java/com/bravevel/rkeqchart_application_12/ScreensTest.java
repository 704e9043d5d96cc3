/*
 * Checks that pages show the values the device holds and write back what the user sets. Each test
 * loads h.dsp registers and waits in deviceSets until the app's btService has read them. It then
 * opens a page, checks the shown text, clicks, and checks the registers the app writes. Channel
 * gains show 40 below their stored value, with bit 0x8000 as the phase flag. The mixer packs its
 * level above an on bit, and the step helper moves bars one key step. The tag dialog_style serves
 * both the gain dialog and the link list.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.chart.ChannelCurve;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each page shows what the device holds and writes what the user sets, in the codec's units. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AppHarness h = new AppHarness(true);

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void eqScreensShowTheBandFrequencyTheDeviceHolds() {
        h.startConnected();
        // Band registers sit 4 apart (ViewsTest puts band 2 at offset 4), so 4 * 2 is the third
        // band: row peq_3 and curves[2]. This address comes from the dsp package's DspAddresses,
        // not the config one imported here.
        deviceSets(com.bravevel.rkeqchart_application_12.dsp.DspAddresses.freqAddresses[0] + 4 * 2,
                DspValueCodec.encodeFreq(1250));
        h.click(R.id.btn_page_eq);
        View eq = h.activity.findViewById(R.id.layout_eq);
        click(eq, R.id.rd_ch1);
        TextView row = eq.findViewById(R.id.layout_track_peq_3).findViewById(R.id.tv_ch_freq);
        assertEquals("1.25kHz", row.getText().toString());
        row.performClick();
        h.idle();
        assertEquals("1.25kHz", text(eq, R.id.tv_peq_params));
        Fragment chart = h.activity.getFragmentManager().findFragmentById(R.id.layout_eq)
                .getChildFragmentManager().findFragmentById(R.id.layout_eq_chart);
        // channelCurves is private to the chart fragment; reflection reads it so the test checks
        // the curve's x value too.
        ChannelCurve[] curves = ReflectionHelpers.getField(chart, "channelCurves");
        assertEquals(1250f, curves[2].getXValue(), 0.01f);
    }

    @Test
    public void channelGainShowsTheLevelTheDeviceHoldsAndKeepsItsPhase() {
        h.startConnected();
        int addr = DspAddresses.gainAddresses[0];
        deviceSets(addr, DspValueCodec.encodeLevel(true, 45));
        h.click(R.id.btn_page_general);
        View ch = h.activity.findViewById(R.id.layout_track_fl);
        // Stored level 45 shows as 5, and the set 0x8000 flag checks the phase button.
        assertEquals("5", text(ch, R.id.tv_gain));
        assertTrue(((ToggleButton) ch.findViewById(R.id.btn_phase)).isChecked());
        click(ch, R.id.tv_gain);
        View dialog = h.activity.getFragmentManager().findFragmentByTag("dialog_style").getView();
        assertEquals("5", text(dialog, R.id.dlg_value));
        // One plus writes 46 with the flag still set (0x8000 | 46), and the row then shows 6.
        click(dialog, R.id.dlg_plus);
        h.waitFor(() -> h.dsp.register(addr) == (0x8000 | 46));
        assertEquals("6", text(ch, R.id.tv_gain));
    }

    @Test
    public void mixerWritesLevelAndOnBitForTheCurrentInputType() {
        h.startConnected();
        deviceSets(3085, 4); // low-level input chosen on the unit: 4 inputs per output
        h.click(R.id.btn_page_mixer);
        View mixer = h.activity.findViewById(R.id.layout_mixer);
        h.waitFor(() -> mixer.findViewById(R.id.layout_mixer_in4).getVisibility() == View.VISIBLE
                && mixer.findViewById(R.id.layout_mixer_in5).getVisibility() != View.VISIBLE);
        click(mixer, R.id.rd_mixer_out3);
        View in2 = mixer.findViewById(R.id.layout_mixer_in2);
        // There are four inputs per output here. out3 is output index 2 and in2 is input index 1,
        // so the entry is 2 * 4 + 1 = 9 of the low-level table.
        int addr = DspAddresses.MIXER_LOW_ADDRESSES[2 * 4 + 1];
        click(in2, R.id.tv_mixer_in_label);
        // The label toggles the on bit, bit 0; at level 0 that writes 1.
        h.waitFor(() -> h.dsp.register(addr) == 1);
        SeekBar bar = in2.findViewById(R.id.seekbar_mixer);
        int level = step(bar);
        // The level sits in the high byte: a level of 1 would write 1 * 256 + 1 = 257 with the
        // input on.
        h.waitFor(() -> h.dsp.register(addr) == level * 256 + 1);
        assertEquals(String.valueOf(level), text(in2, R.id.tv_mixer_in_value));
        click(in2, R.id.tv_mixer_in_label);
        h.waitFor(() -> h.dsp.register(addr) == level * 256);

        // Once the device reports input 6, the page hides the mixer inputs and shows a message
        // instead.
        deviceSets(3085, 6); // coaxial: not an input of this device
        h.waitFor(() -> mixer.findViewById(R.id.tv_mixer_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mixer.findViewById(R.id.layout_mixer_in_all).getVisibility());
    }

    @Test
    public void channelMuteAndPhaseFollowPairAndLink() {
        // The link flag is saved before start, so the app begins with the front pair linked.
        PreferenceStore.put(h.app, "app_data", "sync_front", 1); // front pair linked earlier
        h.startConnected();
        int[] gain = DspAddresses.gainAddresses;
        int[] mute = DspAddresses.muteAddresses;
        deviceSets(gain[0], 45);
        deviceSets(gain[1], 50);
        h.click(R.id.btn_page_general);
        View page = h.activity.findViewById(R.id.layout_general);
        click(page, R.id.btn_spk_mute_fl);
        // Muting FL mutes FR too, but not mute[2], which is checked below.
        h.waitFor(() -> h.dsp.register(mute[0]) == 1 && h.dsp.register(mute[1]) == 1);
        assertTrue(((ToggleButton) page.findViewById(R.id.btn_spk_mute_fr)).isChecked());
        // The pair partner takes the level and keeps its own phase.
        click(page.findViewById(R.id.layout_track_fl), R.id.btn_phase);
        // FL gets 0x8000 | 45. FR takes level 45 in place of its own 50, but without the phase
        // flag.
        h.waitFor(() -> h.dsp.register(gain[0]) == (0x8000 | 45) && h.dsp.register(gain[1]) == 45);
        assertEquals(0, h.dsp.register(mute[2]));

        // L/R link: the slot partner takes the whole word.
        click(page, R.id.btn_link);
        ListView list = h.activity.getFragmentManager().findFragmentByTag("dialog_style")
                .getView().findViewById(R.id.dlg_list);
        // Item 0 of the link list is picked. RL's phase click then writes 0x8000 (level 0 with the
        // flag) to gain[2] and gain[3] alike.
        list.performItemClick(null, 0, 0);
        h.idle();
        click(page.findViewById(R.id.layout_track_rl), R.id.btn_phase);
        h.waitFor(() -> h.dsp.register(gain[2]) == 0x8000 && h.dsp.register(gain[3]) == 0x8000);
    }

    @Test
    public void settingsNoiseGateStaysInItsTableAndVolumesAreWritten() {
        h.startConnected();
        int[] gate = DspValueCodec.noiseGateValues;
        // The device holds the table entry at index 1, and the page shows that index, 1.
        deviceSets(3096, gate[1]);
        deviceSets(3595, 30);
        h.click(R.id.btn_page_setting);
        View page = h.activity.findViewById(R.id.layout_setting);
        assertEquals("1", text(page, R.id.tv_noise_gate));
        click(page, R.id.btn_noise_gate_sub);
        // The second sub finds index 0 already and stays there.
        click(page, R.id.btn_noise_gate_sub);
        assertEquals("0", text(page, R.id.tv_noise_gate));
        h.waitFor(() -> h.dsp.register(3096) == gate[0]);
        // gate.length taps is one more than the steps from 0 to the last index, so the last tap
        // checks the upper cap.
        for (int i = 0; i < gate.length; i++) {
            click(page, R.id.btn_noise_gate_add);
        }
        assertEquals(String.valueOf(gate.length - 1), text(page, R.id.tv_noise_gate));
        h.waitFor(() -> h.dsp.register(3096) == gate[gate.length - 1]);

        // Bluetooth volume 30 is shown as stored, with no offset.
        assertEquals("30", text(page, R.id.tv_vol_bt));
        int[][] bars = {{R.id.seekbar_vol_usb, R.id.tv_vol_usb, 3607},
                {R.id.seekbar_vol_bt, R.id.tv_vol_bt, 3595}, {R.id.seekbar_vol_opt, R.id.tv_vol_opt, 3619}};
        for (int[] bar : bars) {
            int level = step(page.findViewById(bar[0]));
            assertEquals(String.valueOf(level), text(page, bar[1]));
            // Each bar writes its level without the phase flag, as encodeLevel(false, level).
            h.waitFor(() -> h.dsp.register(bar[2]) == DspValueCodec.encodeLevel(false, level));
        }
    }

    /** A change made on the unit, once the app has it. */
    private void deviceSets(int addr, int value) {
        // Setting the register alone is not enough. The wait makes sure btService has read the
        // value before the page is opened.
        h.dsp.setRegister(addr, value);
        h.waitFor(() -> h.btService.readValue(addr) == value);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        h.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Moves a bar one key step to the right, as the user does; returns the new level. */
    private int step(SeekBar bar) {
        // onKeyDown moves the bar by its key increment, as an arrow key would. The assert fails if
        // the bar was already at its maximum.
        int before = bar.getProgress();
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        h.idle();
        assertTrue(bar.getProgress() > before);
        return bar.getProgress();
    }
}
