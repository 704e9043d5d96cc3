/*
 * Drives the music page from one of two sources chosen by input. For input 2 the rows are
 * localNames, loaded from MediaStore, and play controls go straight to the bound AudioPlayService;
 * for any other input the rows are usbNames filled in by the host, and controls become listener
 * calls. Every setter stores its value and calls update, which rebuilds every label, the progress
 * bar and the list from the stored fields, so setter order does not matter and nothing is drawn
 * before onCreateView sets root.
 */
package com.bravevel.rkeqchart_application_12.player;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.music.AudioPlayService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The music page. With input 2 it lists the phone's own music and plays it through
 * AudioPlayService. With any other input it shows the DSP's USB player: the folder list (list
 * mode 0) or one folder's tracks (list mode 1), filled row by row as MainActivity reports them,
 * and its controls go to MusicPlayerListener. Values set before the view exists are kept and
 * shown when it is built.
 */
public class MusicPlayerFragment extends Fragment {

    private MusicPlayerListener listener;
    private AudioPlayService audioService;
    private View root;
    private ListView listView;
    private RowAdapter adapter = new RowAdapter();

    /**
     * Starts at 2, so the page shows the phone's music until setInput says otherwise.
     */
    private int input = 2;
    private boolean connected;
    private boolean usbConnected;
    /**
     * Kept only on this page: the random button flips it and isRandomMode reports it, with no
     * listener call.
     */
    private boolean randomMode;
    /**
     * Only stored and read back through getListMode; the list heading shown comes from listTitle.
     */
    private int listMode;
    private String listTitle = "";
    /**
     * Highlighted USB row; for input 2 the highlight comes from the service instead (see
     * playingRow()).
     */
    private int playingRow = -1;
    private int repeatMode;
    private int playState;
    private int playTime;
    private int totalTime;
    private int playPosition;
    private int playLength;
    private int trackCurrent;
    private int trackTotal;
    private int folderIndex;
    private int trackIndex;
    private String folderTitle = "";
    private String trackTitle = "";
    private String trackIndexText = "";

    /** USB rows: names and the index each row reports when tapped. */
    private List<String> usbNames = new ArrayList<>();
    /**
     * Kept parallel to usbNames: row i shows usbNames[i] and reports usbIds[i] when tapped or
     * touched.
     */
    private List<Integer> usbIds = new ArrayList<>();
    private List<String> localNames = new ArrayList<>();
    /**
     * Parallel to localNames; this list object is handed to AudioPlayService as its playlist, so
     * row i plays localUris[i].
     */
    private List<Uri> localUris = new ArrayList<>();
    /**
     * Set when loadLocalMusic runs before the fragment has an activity; onCreateView then runs the
     * load.
     */
    private boolean localMusicPending;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_input_phone) {
                // The input buttons only ask for a switch; the page's input field changes only
                // when setInput is called.
                listener.onInputChanged(2);
            } else if (id == R.id.btn_input_usb) {
                listener.onInputChanged(7);
            } else if (id == R.id.btn_refresh) {
                listener.onRefreshRequested();
            } else if (id == R.id.btn_folder_list) {
                listener.onFolderListRequested();
            } else if (id == R.id.btn_repeat) {
                // Steps to the next repeat mode and wraps at the array length: with 3 modes, mode
                // 2 steps to (2 + 1) % 3 = 0. The stored mode changes only through setRepeatMode.
                listener.onRepeatModeChanged((repeatMode + 1) % v.getResources().getStringArray(R.array.music_repeat_modes).length);
            } else if (id == R.id.btn_random) {
                randomMode = !randomMode;
            } else if (id == R.id.btn_stop) {
                // Stop goes to the listener for either input, though update hides this button for
                // the phone's music.
                listener.onPlayerCommand(5);
            } else if (input != 2) {
                // Play state 2 is playing, so the play/pause button pauses then and plays otherwise.
                listener.onPlayerCommand(id == R.id.btn_prev ? 3 : id == R.id.btn_next ? 4 : playState == 2 ? 1 : 0);
            } else if (audioService != null) {
                // For the phone's music the service is called directly; with no service bound the
                // tap only refreshes the page.
                if (id == R.id.btn_prev) {
                    audioService.previous();
                } else if (id == R.id.btn_next) {
                    audioService.next();
                } else if (audioService.isPlaying()) {
                    audioService.pause();
                } else {
                    audioService.resume();
                }
            }
            // Refreshes after every button, since the service gives no callback for a pause or
            // play started here.
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_musicplayer, container, false);
        // Every button shares one click listener, which tells them apart by view id.
        int[] buttons = {R.id.btn_input_phone, R.id.btn_input_usb, R.id.btn_prev, R.id.btn_play_pause, R.id.btn_stop,
                R.id.btn_next, R.id.btn_repeat, R.id.btn_random, R.id.btn_refresh, R.id.btn_folder_list};
        for (int id : buttons) {
            root.findViewById(id).setOnClickListener(clickListener);
        }
        listView = (ListView) root.findViewById(R.id.lv_play_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (input != 2) {
                    // Reports the row's stored id, not its position: a folder index in list mode
                    // 0, a track index in mode 1.
                    listener.onPlayListItemSelected(usbIds.get(position));
                } else if (audioService != null) {
                    // The row position is the playlist index, because both local lists are filled
                    // together in one cursor pass.
                    audioService.play(position);
                    update();
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press is reported, with the row id under the finger, or -1 when
                // pointToPosition finds no row there.
                if (event.getAction() == MotionEvent.ACTION_DOWN && input != 2) {
                    int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    listener.onPlayListItemTouch(position < 0 ? -1 : usbIds.get(position));
                }
                // Returning false lets the ListView still handle the touch, so scrolling and item
                // clicks keep working.
                return false;
            }
        });
        // Completes a load that was asked for before the activity existed.
        if (localMusicPending) {
            loadLocalMusic();
        }
        update();
        return root;
    }

    public void setListener(MusicPlayerListener listener) {
        this.listener = listener;
    }

    public void setAudioService(AudioPlayService service) {
        audioService = service;
        // Gives the service the current local list, which also resets its player and stops any
        // playback.
        audioService.setPlaylist(localUris);
        // The hook refreshes the title, button label and highlight after the service moves to the
        // next file on its own.
        audioService.setTrackChangeHook(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
        update();
    }

    /** Lists the phone's music files (MediaStore) for input 2 and hands them to AudioPlayService. */
    public void loadLocalMusic() {
        // Without an activity there is no ContentResolver to query, so the load is deferred to
        // onCreateView.
        if (getActivity() == null) {
            localMusicPending = true;
            return;
        }
        localMusicPending = false;
        // New lists rather than clear(), so the list the service currently holds stays intact
        // until setPlaylist replaces it.
        localNames = new ArrayList<>();
        localUris = new ArrayList<>();
        // Keeps only rows flagged as music, sorted by title; column 0 is _ID and column 1 is
        // TITLE, matching the getLong(0) and getString(1) reads below.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // A null cursor leaves both lists empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                localUris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                localNames.add(cursor.getString(1));
            }
            cursor.close();
        }
        if (audioService != null) {
            // Setting the list resets the player, so a reload stops local playback.
            audioService.setPlaylist(localUris);
        }
        update();
    }

    /** Starts (or continues) the phone's music; the DSP hears it over Bluetooth audio. */
    public void startBluetoothPlayer() {
        if (audioService != null) {
            audioService.resume();
        }
        update();
    }

    public void stopBluetoothPlayer() {
        if (audioService != null) {
            audioService.pause();
        }
        update();
    }

    /** The DSP input number: 2 shows the phone's music, any other the USB player. */
    public void setInput(int input) {
        this.input = input;
        update();
    }

    /** Input switching is offered only while the DSP is connected. */
    public void setConnected(boolean connected) {
        this.connected = connected;
        update();
    }

    public void setUsbConnected(boolean usbConnected) {
        this.usbConnected = usbConnected;
        update();
    }

    /** mode 0 is the folder list, 1 a folder's track list; title heads the list. */
    public void setListMode(int mode, String title) {
        listMode = mode;
        listTitle = title;
        update();
    }

    public int getListMode() {
        return listMode;
    }

    public void clearItems() {
        usbNames.clear();
        usbIds.clear();
        update();
    }

    /** Adds a folder row; a tap on it reports folderIndex. */
    public void addFolderItem(int folderIndex, String name) {
        usbNames.add(name);
        usbIds.add(folderIndex);
        update();
    }

    /** Sets the track row at row (an existing row is replaced); a tap on it reports trackIndex. */
    public void addTrackItem(int row, int trackIndex, String name) {
        // A row inside the list is overwritten and any other is appended at the end, not at row:
        // with 3 rows, row 7 lands at index 3.
        if (row < usbNames.size()) {
            usbNames.set(row, name);
            usbIds.set(row, trackIndex);
        } else {
            usbNames.add(name);
            usbIds.add(trackIndex);
        }
        update();
    }

    /** Highlights the playing row of the USB list. */
    public void setPlayingItem(int row) {
        playingRow = row;
        update();
    }

    public void clearSelection() {
        playingRow = -1;
        update();
    }

    public void scrollToItem(int row) {
        // Ignored before the view exists; unlike the setters, the row is not stored for later.
        if (listView != null) {
            listView.setSelection(row);
        }
    }

    public boolean isRandomMode() {
        return randomMode;
    }

    /** Index into music_repeat_modes; the repeat button steps to the next one. */
    public void setRepeatMode(int mode) {
        repeatMode = mode;
        update();
    }

    /** current is 1-based. */
    public void setTrackNumber(int current, int total) {
        trackCurrent = current;
        trackTotal = total;
        update();
    }

    /** Seconds played of the current track. */
    public void setPlayTime(int seconds) {
        playTime = seconds;
        update();
    }

    /** Length of the current track in seconds. */
    public void setTotalTime(int seconds) {
        totalTime = seconds;
        update();
    }

    /** Position on the progress bar, in the unit of setPlayLength. */
    public void setPlayPosition(int position) {
        playPosition = position;
        update();
    }

    public void setPlayLength(int length) {
        playLength = length;
        update();
    }

    public int getPlayLength() {
        return playLength;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
        update();
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
        update();
    }

    public void setFolderTitle(String title) {
        folderTitle = title;
        update();
    }

    public void setTrackTitle(String title) {
        trackTitle = title;
        update();
    }

    public void setTrackIndexText(String text) {
        trackIndexText = text;
        update();
    }

    /** The DSP's play state; 2 is playing. */
    public void setPlayState(int state) {
        playState = state;
        update();
    }

    /** Clears the shown track, times and play state; the lists stay. */
    public void resetPlayer() {
        // Play state 0 is not 2, so the play/pause button goes back to showing Play for the USB
        // player.
        playState = 0;
        playTime = 0;
        totalTime = 0;
        playPosition = 0;
        playLength = 0;
        trackCurrent = 0;
        trackTotal = 0;
        folderIndex = 0;
        trackIndex = 0;
        folderTitle = "";
        trackTitle = "";
        trackIndexText = "";
        update();
    }

    private List<String> rows() {
        return input == 2 ? localNames : usbNames;
    }

    private int playingRow() {
        if (input != 2) {
            return playingRow;
        }
        // For input 2 the highlight is the service's current row: -1 with no service bound or
        // nothing played yet.
        return audioService == null ? -1 : audioService.getCurrentIndex();
    }

    private void update() {
        if (root == null) {
            return;
        }
        Resources res = root.getResources();
        boolean local = input == 2;
        // USB state, USB info, stop and USB controls are hidden for the phone's music and shown
        // for any other input.
        for (int id : new int[]{R.id.tv_usb_state, R.id.layout_usb_info, R.id.btn_stop, R.id.layout_usb_controls}) {
            root.findViewById(id).setVisibility(local ? View.GONE : View.VISIBLE);
        }
        // Each input button is enabled only while connected and while its input is not already the
        // current one.
        root.findViewById(R.id.btn_input_phone).setEnabled(connected && !local);
        root.findViewById(R.id.btn_input_usb).setEnabled(connected && input != 7);
        setText(R.id.tv_usb_state, res.getString(usbConnected ? R.string.music_usb_present : R.string.music_usb_absent));
        int row = playingRow();
        // Guards the index, so -1 or a row beyond localNames shows an empty title.
        String localTitle = row >= 0 && row < localNames.size() ? localNames.get(row) : "";
        setText(R.id.tv_track_title, local ? localTitle : trackTitle);
        setText(R.id.tv_folder_title, folderTitle);
        // Shows the track number only when a total is known: 3 of 12 shows "3 / 12", and a total
        // of 0 shows nothing.
        setText(R.id.tv_track_number, trackTotal > 0 ? trackCurrent + " / " + trackTotal : "");
        setText(R.id.tv_folder_number, res.getString(R.string.music_folder_track, folderIndex, trackIndex));
        setText(R.id.tv_track_index, trackIndexText);
        setText(R.id.tv_play_time, formatTime(playTime) + " / " + formatTime(totalTime));
        ProgressBar positionBar = (ProgressBar) root.findViewById(R.id.pb_play_position);
        // setProgress is clamped to the max, so the max goes first; with a length of 0 the bar
        // stays empty.
        positionBar.setMax(playLength);
        positionBar.setProgress(playPosition);
        // Playing comes from the service for the phone's music and from play state 2 for the USB
        // player.
        boolean playing = local ? audioService != null && audioService.isPlaying() : playState == 2;
        setText(R.id.btn_play_pause, res.getString(playing ? R.string.music_pause : R.string.music_play));
        String[] repeatModes = res.getStringArray(R.array.music_repeat_modes);
        // A repeat mode outside the array shows a blank label instead of throwing.
        setText(R.id.btn_repeat, repeatMode >= 0 && repeatMode < repeatModes.length ? repeatModes[repeatMode] : "");
        ((ToggleButton) root.findViewById(R.id.btn_random)).setChecked(randomMode);
        setText(R.id.tv_list_title, local ? res.getString(R.string.music_phone_list) : listTitle);
        // Redraws the list last, after the fields the rows read are set.
        adapter.notifyDataSetChanged();
    }

    private void setText(int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Minutes and zero-padded seconds: 125 seconds gives "2:05"; Locale.US keeps the digits ASCII.
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** One list row; the playing row is highlighted. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows().size();
        }

        @Override
        public Object getItem(int position) {
            return rows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row view when the list offers one; every row is a plain TextView from the
            // platform's simple_list_item_1 layout.
            TextView rowView = (TextView) convertView;
            if (rowView == null) {
                rowView = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            rowView.setText(rows().get(position));
            // Compares with playingRow(), so the highlight follows input the same way the rows do.
            rowView.setBackgroundColor(position == playingRow() ? parent.getResources().getColor(R.color.music_playing_row, null) : Color.TRANSPARENT);
            return rowView;
        }
    }
}
