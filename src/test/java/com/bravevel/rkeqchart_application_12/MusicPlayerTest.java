/*
 * Drives the app through AppHarness h against h.dsp, which each test loads with registers, folders
 * and USB presence before startConnected. The USB tests go from list taps and button clicks to DSP
 * registers and track numbers, then wait for the page to show what h.dsp reports. The phone test
 * reads songs from PhoneMedia through MediaStore and plays them with Robolectric's shadow player.
 * A2DP and phone-call changes reach the app as system broadcasts sent by the test. The private
 * helpers read the play list's rows and tap them by position.
 */
package com.bravevel.rkeqchart_application_12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_12.dialog.LoadingDialog;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;
import com.bravevel.rkeqchart_application_1212.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The music page (DSP's USB drive and the phone's own music), A2DP and phone calls. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own harness and no state
     * carries over; tearDown stops it even when a test fails.
     */
    private final AppHarness h = new AppHarness(true);

    @After
    public void tearDown() {
        h.stop();
    }

    /** The phone's MediaStore as the system exposes it: three music files. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * query ignores the URI, projection, selection and order, and returns the same three rows
         * on every call. Ids 1 to 3 are the ones phoneMusicPlaysAndFollowsA2dp registers media
         * lengths for, so each row's content URI can be played.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE});
            cursor.addRow(new Object[]{1L, "Alpha"});
            cursor.addRow(new Object[]{2L, "Beta"});
            cursor.addRow(new Object[]{3L, "Gamma"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Gives null once no fragment holds the tag, which the waits below use to tell that the
     * loading dialog has closed.
     */
    private Fragment dialog(String tag) {
        return h.activity.getFragmentManager().findFragmentByTag(tag);
    }

    private ListView list() {
        return h.view(R.id.lv_play_list);
    }

    /**
     * Casts every adapter item to String, so the list's adapter must hold plain titles.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            rows.add((String) list().getAdapter().getItem(i));
        }
        return rows;
    }

    private void tap(int row) {
        // Passes no row view, so the click handler gets only the position and id, both set to row.
        list().performItemClick(null, row, row);
        h.idle();
    }

    private String text(int id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    /** Opens the music page and waits until the list shows rows (and any loading dialog is gone). */
    private void openMusicPage(List<String> expected) {
        // The wait needs both conditions at once: the expected rows, and no fragment under the
        // loading dialog's tag. An empty expected list matches a page with no rows.
        h.click(R.id.btn_page_musicplayer);
        h.waitFor(() -> rows().equals(expected) && dialog("dialog_style") == null);
    }

    @Test
    public void usbMusicBrowsesPlaysAndReloads() {
        // 7 in register 3085 is the value the app writes when the USB input is chosen (see the
        // next test), so the page starts on the drive.
        h.dsp.setRegister(3085, 7);
        h.dsp.addFolder("Rock", "R1", "R2");
        h.dsp.addFolder("Jazz", "J1", "J2");
        h.dsp.setUsbPresent(true);
        h.startConnected();
        h.click(R.id.btn_page_musicplayer);
        // The loading dialog is up right after the click, before any rows are shown.
        assertTrue(dialog("dialog_style") instanceof LoadingDialog);
        openMusicPage(List.of("Rock", "Jazz"));

        // Row 1 is Jazz: tapping a folder opens it, and tapping row 1 again plays its second
        // track.
        tap(1);
        assertEquals(List.of("J1", "J2"), rows());
        tap(1);
        h.waitFor(() -> text(R.id.tv_track_title).equals("J2") && text(R.id.btn_play_pause).equals("Pause"));
        // Tracks are counted across folders from 0 (R1 0, R2 1, J1 2, J2 3), so J2 is 3.
        assertEquals(3, h.dsp.currentTrack());
        h.click(R.id.btn_play_pause);
        // Play state 2 means playing and 3 means paused; the button shows the action it would take
        // next.
        h.waitFor(() -> h.dsp.playState() == 3 && text(R.id.btn_play_pause).equals("Play"));
        h.click(R.id.btn_play_pause);
        h.waitFor(() -> h.dsp.playState() == 2);
        // Next wraps to the first track, in the other folder: the list follows the device there.
        h.click(R.id.btn_next);
        h.waitFor(() -> rows().equals(List.of("R1", "R2")) && text(R.id.tv_track_title).equals("R1"));
        // With four tracks, next from 3 wraps to 0. Prev from 0 below wraps back to 3, J2, in the
        // Jazz folder.
        assertEquals(0, h.dsp.currentTrack());
        h.click(R.id.btn_prev);
        h.waitFor(() -> rows().equals(List.of("J1", "J2")) && text(R.id.tv_track_title).equals("J2"));

        h.click(R.id.btn_repeat);
        h.waitFor(() -> h.dsp.repeatMode() == 1);
        assertEquals("Repeat one", text(R.id.btn_repeat));

        h.click(R.id.btn_refresh);
        // The reload needs the confirm dialog's yes. The list empties at once, but the loading
        // dialog appears only after the pending fragment transaction runs.
        dialog("message_dialog").getView().findViewById(R.id.dlg_yes).performClick();
        assertTrue(rows().isEmpty());
        h.activity.getFragmentManager().executePendingTransactions();
        assertTrue(dialog("dialog_style") instanceof LoadingDialog);
        h.waitFor(() -> rows().equals(List.of("Rock", "Jazz")) && dialog("dialog_style") == null);

        // The drive goes out and comes back with another folder: the page reloads on its own.
        h.dsp.setUsbPresent(false);
        // The page must see the drive gone before the folder is added, so the reinsert is a new
        // arrival listing three folders.
        h.waitFor(() -> text(R.id.tv_usb_state).equals("No USB drive"));
        h.dsp.addFolder("Pop", "P1");
        h.dsp.setUsbPresent(true);
        h.waitFor(() -> rows().equals(List.of("Rock", "Jazz", "Pop")) && dialog("dialog_style") == null);
    }

    @Test
    public void usbInputNeedsDriveAndCachedListIsReused() {
        // Two folders of six tracks make 12 in all, the count saved below as track_max.
        h.dsp.addFolder("A", "A1", "A2", "A3", "A4", "A5", "A6");
        h.dsp.addFolder("B", "B1", "B2", "B3", "B4", "B5", "B6");
        h.startConnected();
        // No drive is present yet, so the music page opens with no rows.
        openMusicPage(List.of());
        h.click(R.id.btn_input_usb);
        assertEquals(h.app.getString(R.string.no_media), ShadowToast.getTextOfLatestToast());
        // After a poll the input register still reads 2, not the 7 that a USB choice writes
        // further down, so the refused tap did not switch the input.
        h.poll();
        assertEquals(2, h.dsp.register(3085));

        h.dsp.setUsbPresent(true);
        h.waitFor(() -> text(R.id.tv_usb_state).equals("USB drive in"));
        h.click(R.id.btn_input_usb);
        h.waitFor(() -> rows().equals(List.of("A", "B")) && dialog("dialog_style") == null
                && (int) PreferenceStore.get(h.app, "app_data", "track_max", 0) == 12);
        assertEquals(7, h.dsp.register(3085));

        // The drive goes and comes back with a new empty folder; its 12 tracks are unchanged, so
        // the next load takes the saved list (a reload would list the new folder too).
        h.dsp.setUsbPresent(false);
        h.waitFor(() -> text(R.id.tv_usb_state).equals("No USB drive"));
        h.dsp.addFolder("Empty");
        h.dsp.setUsbPresent(true);
        // Back leaves the page and clears its rows. Reopening shows the loading dialog, then the
        // saved A and B without Empty.
        h.click(R.id.btn_back);
        assertTrue(rows().isEmpty());
        h.click(R.id.btn_page_musicplayer);
        assertTrue(dialog("dialog_style") instanceof LoadingDialog);
        h.waitFor(() -> dialog("dialog_style") == null);
        assertEquals(List.of("A", "B"), rows());
    }

    @Test
    public void phoneMusicPlaysAndFollowsA2dp() {
        // Registers PhoneMedia under the MediaStore authority, so queries on it get the three
        // rows.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        for (long id = 1; id <= 3; id++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            // MediaInfo(180000, 0) gives each song a length of 180000 ms and no preparation delay.
            // The shadow player can then load them, and the 180 s idle further down plays Beta to
            // its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        h.startConnected();
        openMusicPage(List.of("Alpha", "Beta", "Gamma"));

        // Row 1 is Beta; next and prev later move through the provider's row order.
        tap(1);
        assertTrue(h.audioService.isPlaying());
        assertEquals("Beta", text(R.id.tv_track_title));
        h.click(R.id.btn_play_pause);
        assertFalse(h.audioService.isPlaying());
        h.click(R.id.btn_next);
        assertTrue(h.audioService.isPlaying());
        assertEquals("Gamma", text(R.id.tv_track_title));
        h.click(R.id.btn_prev);
        assertEquals("Beta", text(R.id.tv_track_title));
        // Beta plays to its end: the service goes on to Gamma and the page follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertTrue(h.audioService.isPlaying());
        assertEquals("Gamma", text(R.id.tv_track_title));
        h.click(R.id.btn_play_pause);
        assertFalse(h.audioService.isPlaying());

        BluetoothDevice dsp = h.adapter.getRemoteDevice(AppHarness.DSP_ADDRESS);
        // The player is paused before this loop. The connected broadcast must start it and the
        // disconnected one must stop it, since the assertion ties isPlaying to the state sent.
        for (int state : new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED}) {
            h.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, dsp));
            h.idle();
            assertEquals(state == BluetoothProfile.STATE_CONNECTED, h.audioService.isPlaying());
        }
    }

    @Test
    public void callPausesUsbPlaybackUntilItEnds() {
        h.dsp.setRegister(3085, 7);
        h.dsp.addFolder("Rock", "R1", "R2");
        h.dsp.setUsbPresent(true);
        h.startConnected();
        openMusicPage(List.of("Rock"));
        h.click(R.id.btn_play_pause);
        // State 2 in btService means the app has read back that the drive is playing.
        h.waitFor(() -> h.btService.getPlayState() == 2);

        // Ringing must pause both h.dsp and the app's own state (3); idle must bring play (2)
        // back.
        h.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        h.waitFor(() -> h.dsp.playState() == 3);
        h.waitFor(() -> h.btService.getPlayState() == 3);
        h.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        h.waitFor(() -> h.dsp.playState() == 2);
    }
}
