/*
 * Drives the EQ reset, channel gain linking and the delay view through the running app and checks
 * the register values the device ends up with. unitSets changes a register on the device and waits
 * until the app's Bluetooth service has read it back, so later taps start from the new value.
 * Dialogs are found by tag, after waiting for them to appear, and through their window's decor
 * view. JUnit creates a new instance per test, so each test gets its own AppHarness.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.dsp.EqConstants;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;
import com.bravevel.rkeqchart_application_12.view.DelayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The EQ reset, channel gain linking and the delay view, each through the app. */
@RunWith(RobolectricTestRunner.class)
public class JoinedCallsTest {
    private final AppHarness h = new AppHarness(true);

    @After
    public void tearDown() {
        h.stop();
    }

    private View dialogView(String tag) {
        // The dialog may be shown through a posted transaction, so this waits for the fragment
        // before reading its window.
        h.waitFor(() -> h.activity.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) h.activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    /** Sets a register on the unit and waits until the app has heard of it. */
    private void unitSets(int addr, int value) {
        h.dsp.setRegister(addr, value);
        // The app learns of device changes asynchronously; without this wait a tap could act on
        // the old value.
        h.waitFor(() -> h.btService.readValue(addr) == value);
    }

    /** A band changed on the unit, then the EQ page's reset, confirmed. */
    @Test
    public void eqResetEndsFlatAtDefaultFrequencies() {
        h.startConnected();
        int[] freqs = com.bravevel.rkeqchart_application_12.dsp.DspAddresses.freqAddresses;
        int[] gains = com.bravevel.rkeqchart_application_12.dsp.DspAddresses.gainAddresses;
        // Bands sit four registers apart, so +8 changes band 2's frequency (up seven codes) and
        // +12 sets band 3 to 6 dB.
        unitSets(freqs[0] + 8, h.dsp.register(freqs[0] + 8) + 7);
        unitSets(gains[0] + 12, DspValueCodec.encodeGain(6.0));
        h.click(R.id.btn_page_eq);
        h.click(R.id.btn_eq_reset);
        dialogView("message_dialog").findViewById(R.id.dlg_yes).performClick();
        // Flat at the default frequencies on the device (the 2 s delayed defaults included).
        h.waitFor(() -> {
            for (int b = 0; b < EqConstants.BAND_COUNT; b++) {
                // Each band b must read gain code 200 (0 dB) at gains[0] + 4b, and the default
                // frequency code from bandIndexes10 at freqs[0] + 4b.
                if (h.dsp.register(gains[0] + 4 * b) != DspValueCodec.encodeGain(0.0)
                        || h.dsp.register(freqs[0] + 4 * b) != DspValueCodec.encodeFreq(
                        DspValueCodec.bandFreqValues[EqConstants.bandIndexes10[b]])) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * The reset confirmed, then the app closed within its 2 s: the delayed defaults are dropped
     * (run on the destroyed page, they would throw).
     */
    @Test
    public void eqResetThenCloseDropsTheDelayedDefaults() {
        h.startConnected();
        h.click(R.id.btn_page_eq);
        h.click(R.id.btn_eq_reset);
        dialogView("message_dialog").findViewById(R.id.dlg_yes).performClick();
        // The test has no assert: it passes if idling past the 2 s delay after closing throws
        // nothing.
        h.closeApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Front pair on (the restored sync pref): the partner gets the new level with its own phase. */
    @Test
    public void gainChangeReachesPairPartnerWithItsOwnPhase() {
        // sync_front = 1 is saved before start so the app restores the front pair link from
        // preferences.
        PreferenceStore.put(h.app, "app_data", "sync_front", 1);
        h.startConnected();
        unitSets(DspAddresses.gainAddresses[0], DspValueCodec.encodeLevel(true, 0));
        unitSets(DspAddresses.gainAddresses[1], DspValueCodec.encodeLevel(false, 3));
        h.click(R.id.btn_page_general);
        raiseFrontLeftGain();
        // The partner is written after the source, so the test waits for CH1's word to change
        // before comparing both.
        h.waitFor(() -> h.dsp.register(DspAddresses.gainAddresses[1]) != DspValueCodec.encodeLevel(false, 3));
        // Both channels get level 41, and each keeps its own flag: true for CH0, false for CH1.
        assertEquals(DspValueCodec.encodeLevel(true, 41), h.dsp.register(DspAddresses.gainAddresses[0]));
        assertEquals(DspValueCodec.encodeLevel(false, 41), h.dsp.register(DspAddresses.gainAddresses[1]));
    }

    /** Channel 0's gain dialog, one step up: gain 1, stored as level 41. */
    private void raiseFrontLeftGain() {
        h.view(R.id.layout_general).findViewById(R.id.layout_track_fl).findViewById(R.id.tv_gain).performClick();
        dialogView("dialog_style").findViewById(R.id.dlg_plus).performClick();
    }

    /**
     * With the L/R link on as well as the front pair, the slot partner is written last and takes
     * the source's gain word itself, phase bit included (not the bare level).
     */
    @Test
    public void gainChangeReachesSlotPartnerAsTheSourceWord() {
        PreferenceStore.put(h.app, "app_data", "sync_front", 1);
        h.startConnected();
        unitSets(DspAddresses.gainAddresses[0], DspValueCodec.encodeLevel(true, 0));
        h.click(R.id.btn_page_general);
        h.view(R.id.layout_general).findViewById(R.id.btn_link).performClick();
        ListView links = dialogView("dialog_style").findViewById(R.id.dlg_list);
        // The first row of the link list is taken here; the second row is the one that sets
        // direction 2.
        links.performItemClick(null, 0, 0);
        h.idle();
        raiseFrontLeftGain();
        // With the slot link on, CH1 must hold CH0's whole word, flag true included, even though
        // it was not set first.
        h.waitFor(() -> h.dsp.register(DspAddresses.gainAddresses[0]) == DspValueCodec.encodeLevel(true, 41));
        h.poll();
        assertEquals(DspValueCodec.encodeLevel(true, 41), h.dsp.register(DspAddresses.gainAddresses[1]));
        // The app closes and opens again in the same process, the link still on.
        h.stop();
        h.start();
        h.click(R.id.btn_page_eq);
    }

    private void touch(DelayView v, int action, float x, float y) {
        // Down and event times are both 0, and the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Dragging the listener writes the four corner delays to channels 0..3; reset centres it. */
    @Test
    public void delayDragWritesCornerDelaysAndResetCentres() {
        h.startConnected();
        h.click(R.id.btn_page_general);
        View page = h.view(R.id.layout_general);
        page.findViewById(R.id.tv_delay_move).performClick();
        DelayView v = page.findViewById(R.id.delay_view);
        // The tracer position is set after layout, so the test waits until it is non-zero.
        h.waitFor(() -> v.getDelayTracerX() != 0);
        // Tracer coordinates exclude padding, while touch coordinates include it.
        float x = v.getPaddingLeft() + v.getDelayTracerX();
        float y = v.getPaddingTop() + v.getDelayTracerY();
        // Drag the listener into the front-left corner: the tracer stops one radius r inside.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, 0, 0);
        touch(v, MotionEvent.ACTION_UP, 0, 0);
        // A drag to (0, 0) stops the tracer one radius inside the corner, so its x then equals r.
        float r = v.getDelayTracerX();
        // w and l scale the distance left after the radius to the far corner, taking the width as
        // 1.5 and the length as 1.7 in the units of the 346 m/s speed; d is the straight-line
        // distance.
        double w = (2 * v.getCenterX() - 2 * r) * 1.5 / (2 * v.getCenterX());
        double l = (2 * v.getCenterY() - 2 * r) * 1.7 / (2 * v.getCenterY());
        double d = Math.hypot(w, l);
        // Nearer corners wait longer: the far corner (rear-right) gets 0, in microseconds at 346 m/s.
        double[] expected = {d, d - w, d - l, 0};
        h.waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                if (Math.abs(expected[i] * 1e6 / 346 - h.dsp.register(DspAddresses.delayAddresses[i])) > 2) {
                    return false;
                }
            }
            return true;
        });
        // Reset puts the tracer back at the view's centre.
        page.findViewById(R.id.btn_delay_reset).performClick();
        assertEquals(v.getCenterX(), v.getDelayTracerX(), 0.01f);
        assertEquals(v.getCenterY(), v.getDelayTracerY(), 0.01f);
    }
}
