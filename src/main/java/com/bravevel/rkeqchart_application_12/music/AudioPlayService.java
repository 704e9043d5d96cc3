/*
 * Keeps a playlist of Uris and one MediaPlayer that is reset and prepared again for every track.
 * The prepared flag records whether the player holds a loaded file, so pause, resume and isPlaying
 * never act on a player that failed to load. currentIndex records the row last asked for, even
 * when loading failed, and next and previous step from it. Callers reach this instance through the
 * binder's getService.
 */
package com.bravevel.rkeqchart_application_12.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.bravevel.rkeqchart_application_12.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's own music files (content Uris) with MediaPlayer, one after another. Bound by
 * MainActivity and driven by MusicPlayerFragment. A file that cannot be opened is logged and
 * nothing plays until the next choice. When a file ends, the next one plays and the track-change
 * hook runs, so the music page can show it.
 */
public class AudioPlayService extends Service {

    public class AudioServiceBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    private IBinder binder = new AudioServiceBinder();
    private MediaPlayer player;
    private List<Uri> playlist = new ArrayList<>();
    private int currentIndex = -1;
    private boolean prepared;
    private Runnable trackChangeHook;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // next moves to the following row and wraps from the last to the first, so
                // playback keeps cycling through the list.
                next();
                if (trackChangeHook != null) {
                    trackChangeHook.run();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /** Runs on the main thread after a file that played to its end has moved on to the next. */
    public void setTrackChangeHook(Runnable hook) {
        trackChangeHook = hook;
    }

    /** Replaces the list and stops what was playing. */
    public void setPlaylist(List<Uri> uris) {
        player.reset();
        prepared = false;
        // The list is kept by reference, not copied, so later changes the caller makes to it
        // change what plays.
        playlist = uris;
        currentIndex = -1;
    }

    public void play(int index) {
        if (index < 0 || index >= playlist.size()) {
            return;
        }
        currentIndex = index;
        player.reset();
        prepared = false;
        try {
            player.setDataSource(this, playlist.get(index));
            // prepare loads synchronously, so the file is opened on the calling thread before
            // start.
            player.prepare();
            prepared = true;
            player.start();
        } catch (Exception e) {
            // Reached on failure with prepared still false and currentIndex on the failed row, so
            // a later resume retries that row.
            AppLog.debug("AudioPlayService", "play " + playlist.get(index) + ": " + e);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /** Continues the current file, or starts the current (first) one. */
    public void resume() {
        if (prepared) {
            player.start();
        } else {
            // With no row chosen yet, currentIndex is -1 and this plays row 0; an empty list does
            // nothing.
            play(Math.max(currentIndex, 0));
        }
    }

    public void next() {
        if (!playlist.isEmpty()) {
            play((currentIndex + 1) % playlist.size());
        }
    }

    public void previous() {
        if (!playlist.isEmpty()) {
            // From row 0 or -1 this wraps to the last row: with 5 rows, previous from row 0 plays
            // 5 - 1 = 4.
            play((currentIndex > 0 ? currentIndex : playlist.size()) - 1);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** The list row last played, or -1. */
    public int getCurrentIndex() {
        return currentIndex;
    }
}
