/*
 * Runs the main activity through AppHarness(false) and checks what the user can see: the main
 * page's labels at start, each page button opening only its page, and both ways back. Back on the
 * main page asks before finishing, and the EQ page turns the screen to landscape and handles
 * rotation itself. onlyShown tests the first child of every page container, so exactly one page is
 * visible after each step.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_12.activity.MainActivity;
import com.bravevel.rkeqchart_application_1212.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The main page at start, page switching and back, the EQ page's landscape. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Index i + 1 of PAGES is the page opened by PAGE_BUTTONS[i]; index 0 is the main page.
     */
    private static final int[] PAGES = {R.id.layout_main, R.id.layout_general, R.id.layout_eq,
            R.id.layout_setting, R.id.layout_mixer, R.id.layout_musicplayer};
    private static final int[] PAGE_BUTTONS = {R.id.btn_page_general, R.id.btn_page_eq,
            R.id.btn_page_setting, R.id.btn_page_mixer, R.id.btn_page_musicplayer};

    private final AppHarness h = new AppHarness(false);

    @After
    public void tearDown() {
        h.stop();
    }

    /** The view with this id inside a page (or the title bar) container. */
    private View in(int container, int id) {
        return h.view(container).findViewById(id);
    }

    /** Only the page in this container is shown. */
    private void onlyShown(int container) {
        for (int page : PAGES) {
            // Each container's first child is the page itself, so its isShown tells whether that
            // page is visible.
            assertEquals(page == container, ((ViewGroup) h.view(page)).getChildAt(0).isShown());
        }
    }

    /** Taps a view a user can see. */
    private void tap(View v) {
        // Asserting visibility first keeps the test from tapping a view the user could not reach.
        assertTrue(v.isShown());
        v.performClick();
        h.idle();
    }

    private void backKey() {
        // A full down and up pair is sent, since back handling may act on the key release.
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        h.idle();
    }

    @Test
    public void mainPageAtStart() {
        h.start();
        for (int id : new int[] {R.id.btn_back, R.id.btn_input, R.id.btn_dev_connect}) {
            assertTrue(in(R.id.layout_titlebar, id).isShown());
        }
        // The title bar's input button starts on "Bluetooth", the second of the six inputs.
        assertEquals("Bluetooth", ((TextView) h.view(R.id.btn_input)).getText().toString());
        String[] inputs = {"AUX", "Bluetooth", "High-level", "Low-level", "Optical", "USB"};
        int[] inputIds = {R.id.tv_input_1, R.id.tv_input_2, R.id.tv_input_3, R.id.tv_input_4,
                R.id.tv_input_5, R.id.tv_input_6};
        for (int i = 0; i < 6; i++) {
            TextView input = h.view(inputIds[i]);
            assertTrue(input.isShown());
            assertEquals(inputs[i], input.getText().toString());
        }
        int[] modes = {R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3,
                R.id.layout_dsp_mode_4, R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6,
                R.id.layout_dsp_mode_7, R.id.layout_dsp_mode_8};
        for (int i = 0; i < 8; i++) {
            TextView mode = h.view(modes[i]).findViewById(R.id.tv_dsp_mode);
            assertTrue(mode.isShown());
            assertEquals("Mode " + (i + 1), mode.getText().toString());
        }
        for (int id : PAGE_BUTTONS) {
            assertTrue(h.view(id).isShown());
        }
        assertTrue(in(R.id.layout_main, R.id.knob).isShown());
        ViewGroup tabs = h.view(R.id.tab_view_vol);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Main volume", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Other volume", ((TextView) tabs.getChildAt(1)).getText().toString());
        onlyShown(R.id.layout_main);
    }

    @Test
    public void pageButtonsAndBack() {
        h.start();
        for (int i = 0; i < PAGE_BUTTONS.length; i++) {
            tap(h.view(PAGE_BUTTONS[i]));
            onlyShown(PAGES[i + 1]);
            // Even steps and the EQ page use the back key, and the rest use the title-bar button;
            // EQ needs the key because its title bar is hidden.
            if (i % 2 == 0 || PAGE_BUTTONS[i] == R.id.btn_page_eq) {
                backKey();
            } else {
                tap(in(R.id.layout_titlebar, R.id.btn_back));
            }
            onlyShown(R.id.layout_main);
        }
        // Back on the main page, key or title-bar button, asks first; OK finishes.
        backKey();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // Negative cancels and the activity keeps running; positive finishes it.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        h.idle();
        assertFalse(h.activity.isFinishing());
        tap(in(R.id.layout_titlebar, R.id.btn_back));
        exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void eqPageIsLandscape() {
        MainActivity activity = h.start();
        View titleBar = in(R.id.layout_titlebar, R.id.layout_self);
        tap(h.view(R.id.btn_page_eq));
        // Opening EQ requests landscape and hides the title bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(titleBar.isShown());
        // The device turns; the activity handles it itself and stays on the EQ page.
        RuntimeEnvironment.setQualifiers("+land");
        h.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The same instance after the configuration change shows the activity was not recreated.
        assertSame(activity, h.controller.get());
        onlyShown(R.id.layout_eq);
        // The EQ page's own back (the title bar is hidden).
        tap(in(R.id.layout_eq, R.id.btn_back));
        // Leaving EQ through its own back button requests portrait again and shows the title bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(titleBar.isShown());
        onlyShown(R.id.layout_main);
    }
}
