/*
 * Touch gestures drive the knob, the EQ chart, the setup buttons and the delay view; each test
 * then checks the registers h.dsp receives and the text shown. drag sends one down, one move and
 * one up. hold keeps a button down while the main looper's clock runs, so its repeat steps fire.
 * Chart coordinates come from private fields, read by reflection after frame draws the chart into
 * a bitmap. The last test stops the harness and starts a new one to check a saved delay position.
 */
package com.bravevel.rkeqchart_application_12;

import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.freqAddresses;
import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.gainAddresses;
import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.highFreqAddresses;
import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.lowRateAddresses;
import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.lowFreqAddresses;
import static com.bravevel.rkeqchart_application_12.dsp.DspAddresses.qAddresses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_12.chart.ChannelCurve;
import com.bravevel.rkeqchart_application_12.chart.ChartMath;
import com.bravevel.rkeqchart_application_12.chart.FilterTracer;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.dsp.EqConstants;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.view.DelayView;
import com.bravevel.rkeqchart_application_1212.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** The volume knob, the EQ chart and setup stepping, the delay view's saved position. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ViewsTest {
    /**
     * h is made inside each test rather than at construction, so the delay test can replace it
     * after a restart. tearDown skips a harness that was never made.
     */
    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /** Touches v at (x0, y0), moves to (x1, y1) and lifts. */
    private void drag(View v, float x0, float y0, float x1, float y1) {
        // The three events share one down time and are 20 ms apart. The move and the up both sit
        // at the end point, and each event is recycled after dispatch.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] at = {{x0, y0}, {x1, y1}, {x1, y1}};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], at[i][0], at[i][1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        h.idle();
    }

    @Test
    public void knobWritesVolumeOfTheSelectedTab() {
        h = new AppHarness(true);
        h.dsp.setRegister(DspAddresses.INPUT_TYPE_ADDRESSES[2], 22);
        h.dsp.setRegister(DspAddresses.INPUT_GAIN_ADDRESSES[2], 0x8000 | 50);
        h.startConnected();
        View knob = h.view(R.id.knob);
        TextView shown = h.view(R.id.tv_knob_value);
        ViewGroup tabs = h.view(R.id.tab_view_vol);
        float cx = knob.getWidth() / 2f;
        // The height check makes sure layout has sized the knob; a width of 0 would put cx, and
        // the drag, at the left edge.
        assertTrue(knob.getHeight() > 0);
        // straight up is half a turn: 33 of 66, stored +40
        drag(knob, cx, 0, cx, 0);
        // KnobView's move handler turns a point straight above the centre into 180 degrees,
        // halfway from 45 to 315. That is 33 of the 66 steps, stored as 33 + 40 = 73.
        h.waitFor(() -> h.dsp.register(DspAddresses.VOLUME_ADDRESSES[0]) == 73);
        assertEquals("33", shown.getText().toString());

        tabs.getChildAt(1).performClick();
        h.idle();
        // Tab 1 shows channel 2's stored 0x8000 | 50 as 10, which is 50 less 40, with the flag
        // left out.
        assertEquals("10", shown.getText().toString());
        drag(knob, cx, 0, cx, 0); // 30 of 60 to channel 2 (type 22), phase flag kept
        // Half of 60 is 30, stored as 70 with 0x8000 kept. Neither the other input's gain nor the
        // main volume changes.
        h.waitFor(() -> h.dsp.register(DspAddresses.INPUT_GAIN_ADDRESSES[2]) == (0x8000 | 70));
        assertEquals(0, h.dsp.register(DspAddresses.INPUT_GAIN_ADDRESSES[1]));
        assertEquals(73, h.dsp.register(DspAddresses.VOLUME_ADDRESSES[0]));

        tabs.getChildAt(0).performClick();
        h.idle();
        // Back on tab 0 the knob reads 33 again, so each tab keeps its own value.
        assertEquals("33", shown.getText().toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Draws a frame as the chart's render thread does (Robolectric gives its surface no canvas). */
    private static void frame(View chart) throws Exception {
        // drawChart is private; invoking it with a canvas on a bitmap the size of the view runs
        // one frame.
        Method draw = chart.getClass().getDeclaredMethod("drawChart", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(chart, new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void chartDragsWriteBandAndFilter() throws Exception {
        h = new AppHarness(true);
        h.dsp.setRegister(lowRateAddresses[0], DspValueCodec.LOW_FILTER_CODES[4]); // Butterworth 24 dB/oct
        h.dsp.setRegister(highFreqAddresses[0], DspValueCodec.encodeFreq(200)); // the H filter, off
        h.startConnected();
        h.click(R.id.btn_page_eq);
        RuntimeEnvironment.setQualifiers("+land");
        // a turn changes orientation and screen size, which MainActivity handles itself
        h.controller.configurationChange(h.app.getResources().getConfiguration(),
                h.app.getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
        h.poll();
        View chart = h.view(R.id.chartview);
        // A frame is drawn before the tracers' positions are read.
        frame(chart);
        ChannelCurve[] bands = field(chart, "tracers");
        FilterTracer[] filters = field(chart, "filterTracers");
        // The plot area the test assumes starts 50 px from the left and 25 px above the bottom,
        // and is 50 px shorter than the view. Tracer points are measured from its bottom left,
        // with y going up.
        float left = 50, bottom = chart.getHeight() - 25, plotH = chart.getHeight() - 50;

        // band 1 is selected: drag it from its point to 100 Hz, +10 dB
        float x100 = ChartMath.freqToPoint(100);
        // The finger goes from band 1's point to 100 Hz at three quarters of the plot height. With
        // 0 dB at half height (checked at 500 Hz below), that is +10 dB, stored as 300.
        drag(chart, left + bands[0].getX(), bottom - bands[0].getY(), left + x100, bottom - plotH * 3 / 4);
        h.waitFor(() -> h.dsp.register(gainAddresses[0]) == 300
                && h.dsp.register(freqAddresses[0]) == DspValueCodec.encodeFreq(100));
        View row = h.view(R.id.layout_track_peq_1);
        assertEquals("10.0dB", text(row, R.id.tv_ch_gain));
        assertEquals("100Hz", text(row, R.id.tv_ch_freq));

        // the L filter (low-pass, at 20 kHz): select it in the setup row, drag it to 1 kHz
        h.view(R.id.layout_track_filter_l).findViewById(R.id.tv_param_freq).performClick();
        h.idle();
        // The filter is moved along x to 1 kHz; only its frequency register is checked.
        drag(chart, left + filters[0].getX(), bottom - filters[0].getY(), left + ChartMath.freqToPoint(1000), 0);
        h.waitFor(() -> h.dsp.register(lowFreqAddresses[0]) == DspValueCodec.encodeFreq(1000));

        // the drawn curve: the band's +10 dB at 100 Hz, the filter's slope past 1 kHz
        frame(chart);
        float[] curve = field(chart, "curveValues");
        // curveValues holds one height per plot pixel across x, so a frequency's rounded point
        // picks its entry. +10 dB sits three quarters up, within 2 px.
        assertEquals(plotH * 3 / 4, curve[Math.round(x100)], 2);
        // At 500 Hz, between the band and the filter, the curve is back near 0 dB (half height),
        // within a fortieth of the plot.
        assertEquals(plotH / 2, curve[Math.round(ChartMath.freqToPoint(500))], plotH / 40);
        // Two octaves past the 24 dB/oct filter at 1 kHz, the curve is below a quarter of the
        // height.
        assertTrue(curve[Math.round(ChartMath.freqToPoint(4000))] < plotH / 4);

        // dragged below the H filter's 200 Hz, the L filter stops on it
        h.view(R.id.layout_track_filter_l).findViewById(R.id.tv_param_freq).performClick();
        h.idle();
        drag(chart, left + filters[0].getX(), bottom - filters[0].getY(), left + ChartMath.freqToPoint(150), 0);
        // The first wait only sees the write land. The value must then be the H filter's 200 Hz,
        // not 150 Hz.
        h.waitFor(() -> h.dsp.register(lowFreqAddresses[0]) != DspValueCodec.encodeFreq(1000));
        assertEquals(DspValueCodec.encodeFreq(200), h.dsp.register(lowFreqAddresses[0]));
    }

    /** Holds the button down for ms of clock time and lets it go. */
    private void hold(int id, long ms) {
        View b = h.view(id);
        long t = SystemClock.uptimeMillis();
        // The down at (5, 5) lands inside the button. idleFor advances the main looper's clock by
        // ms and runs the callbacks that fall due; the up carries time t + ms. With ms 0 only the
        // immediate step happens.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
        h.idle();
    }

    @Test
    public void setupStepsSelectedValueWithinRange() {
        h = new AppHarness(true);
        // Band offset 4 is row peq_2.
        int band = 4; // band 2 of channel 1
        int f1k = DspValueCodec.encodeFreq(1000);
        // Gain 398 is two steps short of the 400 cap (20.0 dB), so the four steps of a 650 ms hold
        // end on 400.
        h.dsp.setRegister(gainAddresses[0] + band, 398);
        h.dsp.setRegister(lowFreqAddresses[0], f1k);
        // The H filter starts 2 below the L filter's encoded 1 kHz, so the hold reaches it and
        // must stop there.
        h.dsp.setRegister(highFreqAddresses[0], f1k - 2);
        h.startConnected();
        h.click(R.id.btn_page_eq);
        View row = h.view(R.id.layout_track_peq_2);
        int freq = h.dsp.register(freqAddresses[0] + band);

        // frequency: a step at once, one after 400 ms, then every 100 ms while held
        row.findViewById(R.id.tv_ch_freq).performClick();
        assertTrue(row.findViewById(R.id.tv_ch_freq).isSelected());
        // A 650 ms hold gives steps at 0, 400, 500 and 600 ms, four in all, which the wait checks
        // as freq + 4.
        hold(R.id.btn_peq_add, 650);
        h.waitFor(() -> h.dsp.register(freqAddresses[0] + band) == freq + 4);
        assertEquals("71.0Hz", text(row, R.id.tv_ch_freq)); // 63 Hz + 4 steps
        assertEquals("71.0Hz", text(h.activity.findViewById(R.id.layout_eq), R.id.tv_peq_params));

        // gain stops at +20 dB
        row.findViewById(R.id.tv_ch_gain).performClick();
        assertTrue(row.findViewById(R.id.tv_ch_gain).isSelected());
        hold(R.id.btn_peq_add, 650);
        h.waitFor(() -> h.dsp.register(gainAddresses[0] + band) == 400);
        assertEquals("20.0dB", text(h.activity.findViewById(R.id.layout_eq), R.id.tv_peq_params));

        // Q: one tap of sub is one step down
        row.findViewById(R.id.tv_ch_q).performClick();
        // A 0 ms hold is one tap: only the immediate step, one below the default Q index.
        hold(R.id.btn_peq_sub, 0);
        h.waitFor(() -> h.dsp.register(qAddresses[0] + band) == EqConstants.defaultQIndex - 1);
        assertEquals("1.20", text(row, R.id.tv_ch_q));

        // the H filter steps up to the L filter's frequency and no further
        h.view(R.id.layout_track_filter_h).findViewById(R.id.tv_param_freq).performClick();
        hold(R.id.btn_peq_add, 650);
        h.waitFor(() -> h.dsp.register(highFreqAddresses[0]) == f1k);
        // The poll lets any further repeat land; the H filter still equals the L filter, and
        // neither has moved past 1 kHz.
        h.poll();
        assertEquals(f1k, h.dsp.register(highFreqAddresses[0]));
        assertEquals(f1k, h.dsp.register(lowFreqAddresses[0]));
    }

    @Test
    public void delayPositionKeptAcrossRestart() {
        h = new AppHarness(true);
        h.startConnected();
        h.click(R.id.btn_page_general);
        h.click(R.id.tv_delay_move);
        h.poll();
        DelayView delay = h.view(R.id.delay_view);
        // The tracer position is measured inside the padding, so the drag adds the padding to it.
        // It moves the tracer to half its x and 20 px down.
        float x = delay.getDelayTracerX(), y = delay.getDelayTracerY();
        assertTrue(x > 0 && y > 0);
        float left = delay.getPaddingLeft(), top = delay.getPaddingTop();
        drag(delay, left + x, top + y, left + x / 2, top + y + 20);

        h.stop(); // the app closes, and starts again
        ShadowBluetoothDevice.reset(); // a new process opens a new socket (Robolectric keeps one)
        h = new AppHarness(true);
        h.startConnected();
        h.click(R.id.btn_page_general);
        h.poll();
        DelayView again = h.view(R.id.delay_view);
        // The new harness shows the tracer where it was dropped, so the position was saved and
        // read back at start.
        assertEquals(x / 2, again.getDelayTracerX(), 0.01);
        assertEquals(y + 20, again.getDelayTracerY(), 0.01);
    }
}
